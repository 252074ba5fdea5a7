package com.example.a7invensun.aseeglasses.socket;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Listens on UDP PORT. The sender of the latest packet becomes the destination for send().
 */
public abstract class UDPServer implements Runnable {
    private static final String TAG = "Asapp_UDPServer";

    private static final int PORT = 6000;
    private DatagramSocket dSocket;
    private InetAddress targetAddress;
    private int targetPort;
    private byte[] msg = new byte[1024];
    private volatile boolean life = true;

    public boolean isLife() {
        return life;
    }

    public void setLife(boolean life) {
        this.life = life;
    }

    @Override
    public void run() {
        life=true;
        DatagramPacket dPacket = new DatagramPacket(msg, msg.length);
        try {
            DatagramSocket socket = dSocket = new DatagramSocket(PORT);
            while (life) {
                try {
                    Log.w(TAG,"等待消息");
                    socket.receive(dPacket);
                    byte[] data = dPacket.getData();
                    Log.e(TAG, "data.length:"+data.length);
                    int len = getValidLength(Arrays.copyOf(data, dPacket.getLength()));
                    // dPacket wraps all of msg, so the offset is 0 and len counts from the start
                    // of the buffer, up to the first zero byte within the received length.
                    String jsonStr = new String(dPacket.getData(),dPacket.getOffset(),len,"UTF-8");
                    Log.w(TAG,"收到消息:" + jsonStr+"； length="+len);
                    this.targetAddress = dPacket.getAddress();
                    this.targetPort = dPacket.getPort();
                    Log.e(TAG,"address:"+dPacket.getAddress()+"prot:"+dPacket.getPort()+"socketAddress:"+dPacket.getSocketAddress());
                    listen(jsonStr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also forgets the reply target, so send() has no destination until another packet arrives.
     */
    public void release(){
        life=false;
        if(dSocket != null && !dSocket.isClosed()){
            dSocket.close();
            targetAddress = null;
            targetPort = -1;
            dSocket = null;
        }
    }

    protected abstract void listen(String jsonStr);

    public int getValidLength(byte[] buf) {
        int i = 0;
        if(buf != null && buf.length != 0){
            for (i=0; i<buf.length; i++) {
                if(buf[i] == 0){
                    break;
                }
            }
        }
        return i;
    }

    /**
     * Sends from a new socket on a system-chosen port, not PORT, closed after the send. The text is
     * zero-padded or cut to 1024 bytes. For example, "{}" goes out as 2 bytes and 1022 zeros, which
     * a zero-trimming receiver reads back as "{}". Without a reply target nothing is sent.
     */
    public void send(String msg){
        Log.w(TAG,"send json:"+msg);
        try (DatagramSocket dSocket = new DatagramSocket()) {
            Log.e(TAG,"InetAddress.getLocalHost():"+InetAddress.getLocalHost().toString());
            DatagramPacket dPacket = new DatagramPacket(this.msg, this.msg.length,targetAddress,targetPort);
            byte[] data = Arrays.copyOf(msg.getBytes(),1024);
            Log.e(TAG,"dSocket:"+dSocket+",,,dPacket:"+dPacket);
            dPacket.setData(data);
            dSocket.send(dPacket);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
