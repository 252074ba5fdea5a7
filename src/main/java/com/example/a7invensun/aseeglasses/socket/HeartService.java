/*
 * Runs a UDP echo loop on port 5001 on whatever thread calls run. Each datagram, up to 32 bytes,
 * is sent back to its sender only when the sender's host address matches the one given to the
 * constructor, and listenRecv is then called for every datagram received, matched or not. release
 * stops the loop by clearing the flag and closing the socket, which ends the blocking receive.
 */
package com.example.a7invensun.aseeglasses.socket;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public abstract class HeartService implements Runnable{

    public static final int PORT = 5001;
    private DatagramSocket dSocket;
    private InetAddress remoteAddress;

    private byte[] msg = new byte[32];

    private final String TAG = "asapp_HeartService";
    private volatile boolean life = true;

    public HeartService(InetAddress remoteAddress){
        this.remoteAddress=remoteAddress;
    }

    @Override
    public void run() {
        life=true;
        DatagramPacket dPacket = new DatagramPacket(msg, msg.length);
        dPacket.setAddress(remoteAddress);
        Log.e(TAG,"heart completed ip:" + remoteAddress);
        try {
            // The socket is kept in dSocket so that release, called on another thread, can close
            // it. Because run sets life back to true, release only stops a loop that is already
            // running. If binding fails, the SocketException ends run without looping.
            DatagramSocket socket = dSocket = new DatagramSocket(PORT);
            while (life) {
                try {
                    Log.w(TAG,"等待消息");
                    socket.receive(dPacket);
                    InetAddress address = dPacket.getAddress();
                    if(remoteAddress.getHostAddress().equals(address.getHostAddress())){
                        // 只回传来自远端地址的心跳包
                        socket.send(dPacket);
                    }
                    listenRecv();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG,"heart error:" + e.getLocalizedMessage().toString());
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void release(){
        Log.e(TAG,"heart release:");
        life=false;
        if(dSocket != null && !dSocket.isClosed()){
            dSocket.close();
            dSocket = null;
        }
    };

    public abstract void listenRecv();
}
