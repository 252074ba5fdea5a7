/*
 * Holds one static listening socket on port 5020 and at most one accepted client, whose socket and
 * streams are fields shared by every method. getInstance creates the singleton and reopens the
 * listener if it is null or closed. startTCPServer then blocks on accept, reports the peer to the
 * listener, and loops reading bytes until the peer closes. Three send methods write framed
 * messages on the same output stream. Two of them send a 32-byte tag and length header followed by
 * a payload, and the third sends a 32-byte length block followed by a 24-byte timestamp and gaze
 * record. detectionConnect probes the link with a write and tears the connection down when that
 * write fails.
 */
package com.example.a7invensun.aseeglasses.socket;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.example.a7invensun.aseeglasses.utils.BinaryConvertUtil;
import com.example.a7invensun.aseeglasses.utils.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Instances come only from getInstance, since the constructor is private. The listener, the client
 * socket and its output stream are static, so they are shared with any code that reaches them
 * through the class.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TCPServer {
    private final static String TAG = "Asapp_TCPService";

    public static final int SERVER_PORT_EYE_INFO = 5020;             // 眼图端口

    private static ServerSocket eyeInfoServer;
    /**
     * Only one client is tracked: calling startTCPServer again overwrites these fields with the
     * next accepted connection.
     */
    private static Socket eyeInfoSocket;
    private OnConnectListener onConnectListener;

    private static OutputStream eyeInfoOs;
    InputStream inputStream;

    private static TCPServer INSTANCE;
    /**
     * Set true when a client is accepted and cleared only by the failure paths of the two
     * tag-framed send methods. detectionConnect checks it before probing.
     */
    private boolean isConnect = false;

    private TCPServer(){}

    /**
     * Not synchronized. Rebinds port 5020 whenever the listener is missing or closed, so a call
     * after closeService opens a new listener. A bind failure is only printed, leaving
     * eyeInfoServer null or closed, and the instance is still returned.
     */
    public static TCPServer getInstance(){
        try{
            if(INSTANCE == null){
                INSTANCE = new TCPServer();
            }
            if(eyeInfoServer == null || eyeInfoServer.isClosed()){
                eyeInfoServer = new ServerSocket(SERVER_PORT_EYE_INFO);
                Log.e(TAG, "startTCPServer");
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return INSTANCE;
    }

    /**
     * Blocks the calling thread twice: in accept, and then in read until end of stream or an
     * IOException. getInstance must have bound eyeInfoServer first. When the loop ends, the socket
     * and streams are left as they are for stopTCPServer or detectionConnect to close.
     */
    public void startTCPServer() {
        byte[] buf = new byte[4096];
        try {
            Log.e(TAG, "wait tcp connect:");
            eyeInfoSocket= eyeInfoServer.accept();
            Log.e(TAG, "startTCPServer success:" + eyeInfoSocket.getInetAddress().getHostName());
            eyeInfoOs = eyeInfoSocket.getOutputStream();
            inputStream = eyeInfoSocket.getInputStream();
            isConnect = true;
            if(this.onConnectListener != null){
                onConnectListener.onConnect(eyeInfoSocket.getInetAddress());
            }
            int len;
            // Each read reuses buf, so the length passed on stops at the first zero byte within
            // the bytes this read() returned.
            while ((len = inputStream.read(buf)) != -1) {
                // For a read of 6 bytes 'a','b',0,'c','d',0, getValidLength returns 2. A read with
                // no zero byte keeps its full count.
                len = getValidLength(Arrays.copyOf(buf, len));
                Log.e(TAG, "收到: len:" + len);
                if(onConnectListener != null){
                    // The listener receives the whole 4096-byte buffer. Only the first len bytes
                    // belong to this read, and the bytes after them may be left from earlier
                    // reads.
                    onConnectListener.receiver("update_user",buf,len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first zero byte, or the array length if there is none. For
     * {1,2,0,3} it returns 2, and for null or an empty array it returns 0.
     */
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
     * Closes the client connection but keeps the listener open, so startTCPServer can accept
     * again. Closing the socket also closes its streams. An IOException at any step skips the
     * remaining steps, and isConnect is left unchanged.
     */
    public void stopTCPServer(){
        try {
            if (eyeInfoSocket != null && !eyeInfoSocket.isClosed()) {
                eyeInfoSocket.close();
                eyeInfoSocket = null;
            }
            if(eyeInfoOs != null){
                eyeInfoOs.close();
                eyeInfoOs = null;
            }
            if(inputStream != null){
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the listener makes a thread blocked in accept throw a SocketException, which
     * startTCPServer catches and prints. The field is nulled only if close succeeds.
     */
    public void closeService(){
        if(eyeInfoServer != null && !eyeInfoServer.isClosed()){
            try {
                eyeInfoServer.close();
                eyeInfoServer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Probes the link by writing 10240 zero bytes to the client, which the peer receives as data.
     * Returns true only when the write or flush throws. eyeInfoOs must be non-null, which
     * detectionConnect checks before calling.
     */
    public Boolean isServerClose() {
        try {
            byte[] buff = new byte[1024*10];
            eyeInfoOs.write(buff);
            eyeInfoOs.flush();
        } catch (IOException se) {
            return true;
        }
        return false;
    }


    /**
     * Returns false only when a client is marked connected and the probe write fails, after the
     * output stream, input stream and socket have been closed and nulled. In every other case it
     * returns true, including when no client has been accepted.
     */
    public boolean detectionConnect() {
        if(isConnect && eyeInfoSocket != null && eyeInfoOs != null){
            if(isServerClose()){
                try {
                    if(eyeInfoOs != null){
                        eyeInfoOs.close();
                        eyeInfoOs = null;
                    }
                    if(inputStream != null){
                        inputStream.close();
                        inputStream = null;
                    }
                    if(eyeInfoSocket != null){
                        eyeInfoSocket.close();
                        eyeInfoSocket = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }else{
            return true;
        }
        return true;
    }


    /**
     * Frame layout: the tag bytes start at offset 0, the payload length as decimal text starts at
     * 16, and the payload starts at 32. Unused bytes stay zero. For a 300-byte payload, "300"
     * fills bytes 16 to 18 and 332 bytes are written. eyeinfo must be non-null, because sendByte
     * is sized before the try.
     */
    public boolean sendEyeInfo(byte[] eyeinfo) {

        byte[] sendByte=new byte[32+eyeinfo.length];
        try {
            if (eyeInfoSocket == null) {
                return false;
            }

            // Restores the stream when the field was cleared but the socket was not.
            if (eyeInfoOs == null) {
                eyeInfoOs = eyeInfoSocket.getOutputStream();
            }
            // The length goes out as text digits, not as a binary integer, so up to 16 digits fit
            // before the payload offset.
            byte[] len = String.valueOf(eyeinfo.length).getBytes();

            System.arraycopy(Constants.eye_info_tag,0,sendByte,0,Constants.eye_info_tag.length);
            System.arraycopy(len,0,sendByte,16,len.length);
            System.arraycopy(eyeinfo,0,sendByte,32,eyeinfo.length);
            eyeInfoOs.write(sendByte);
            eyeInfoOs.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "文件找不到.");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "眼图消息发送失败."+e.getMessage().toString());
            // A failed write drops the whole connection and clears isConnect, so IsLinked reports
            // false afterwards.
            try {
                if(eyeInfoSocket != null){
                    eyeInfoSocket.close();
                    eyeInfoSocket = null;
                }
                if(eyeInfoOs != null){
                    eyeInfoOs.close();
                    eyeInfoOs = null;
                }
                if(inputStream != null){
                    inputStream.close();
                    inputStream = null;

                }
                isConnect = false;
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(TAG, "IndexOutOfBoundsException:"+e.getMessage().toString());
        }catch (ArrayStoreException e){
            e.printStackTrace();
            Log.e(TAG, "ArrayStoreException:"+e.getMessage().toString());
        }catch (NullPointerException e){
            e.printStackTrace();
            Log.e(TAG, "NullPointerException:"+e.getMessage().toString());
        }
        return false;
    }

    /**
     * 工程名称发送
     */
    public boolean sendProjectInfo(byte[] projectname) {
        // Uses the same frame as sendEyeInfo(byte[]) but with the project tag. On an IOException
        // it closes the socket and output stream and clears isConnect, but leaves the inputStream
        // field set.
        byte[] sendByte=new byte[32+projectname.length];
        try {
            if (eyeInfoSocket == null) {
                return false;
            }

            if (eyeInfoOs == null) {
                eyeInfoOs = eyeInfoSocket.getOutputStream();
            }

            byte[] len = String.valueOf(projectname.length).getBytes();

            System.arraycopy(Constants.project_info_tag,0,sendByte,0,Constants.project_info_tag.length);
            System.arraycopy(len,0,sendByte,16,len.length);
            System.arraycopy(projectname,0,sendByte,32,projectname.length);
            eyeInfoOs.write(sendByte);
            eyeInfoOs.flush();
            Log.e(TAG,"send projectinfo success");
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "文件找不到.");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "工程消息发送失败."+e.getMessage().toString());
            try {

                if(eyeInfoSocket != null){
                    eyeInfoSocket.close();
                    eyeInfoSocket = null;
                }
                if(eyeInfoOs != null){
                    eyeInfoOs.close();
                    eyeInfoOs = null;
                }
                Log.e("TCP_Info","发送失败断开连接");
                isConnect = false;
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(TAG, "IndexOutOfBoundsException:"+e.getMessage().toString());
        }catch (ArrayStoreException e){
            e.printStackTrace();
            Log.e(TAG, "ArrayStoreException:"+e.getMessage().toString());
        }catch (NullPointerException e){
            e.printStackTrace();
            Log.e(TAG, "NullPointerException:"+e.getMessage().toString());
        }
        return false;
    }

    /**
     * Writes 56 bytes. The first block is 32 bytes, with leftEyeInfoLen converted by
     * BinaryConvertUtil in its first 4 bytes and zeros in the rest. It is followed by the
     * timestamp at offset 0, left x and y at 8 and 12, and right x and y at 16 and 20 of a 24-byte
     * record. Unlike the other senders, an IOException here leaves the connection and isConnect
     * unchanged.
     */
    public boolean sendEyeInfo(int leftEyeInfoLen, long timestamp, float left_eyeX, float left_eyeY, float right_eyeX, float right_eyeY) {

        try {
            if (eyeInfoSocket == null) {
                return false;
            }
            if(eyeInfoOs == null){
                eyeInfoOs = eyeInfoSocket.getOutputStream();
            }

            // If convertToByte returns fewer bytes than are copied here and below, arraycopy
            // throws IndexOutOfBoundsException, which is caught, and false is returned.
            byte[] len_byte = new byte[32];
            System.arraycopy(BinaryConvertUtil.convertToByte(leftEyeInfoLen),0,len_byte,0,4);

            byte[] eyeInfo = new byte[24];

            byte[] time_byte = BinaryConvertUtil.convertToByte(timestamp);
            byte[] leftX_byte = BinaryConvertUtil.convertToByte(left_eyeX);
            byte[] leftY_byte = BinaryConvertUtil.convertToByte(left_eyeY);
            byte[] rightX_byte = BinaryConvertUtil.convertToByte(right_eyeX);
            byte[] rightY_byte = BinaryConvertUtil.convertToByte(right_eyeY);
            System.arraycopy(time_byte,0,eyeInfo,0,8);
            System.arraycopy(leftX_byte,0,eyeInfo,8,4);
            System.arraycopy(leftY_byte,0,eyeInfo,12,4);
            System.arraycopy(rightX_byte,0,eyeInfo,16,4);
            System.arraycopy(rightY_byte,0,eyeInfo,20,4);
            eyeInfoOs.write(len_byte);
            eyeInfoOs.write(eyeInfo);
            eyeInfoOs.flush();
            return true;


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "文件找不到");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "消息发送失败"+e.getMessage().toString());
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(TAG, "IndexOutOfBoundsException:"+e.getMessage().toString());
        }catch (ArrayStoreException e){
            e.printStackTrace();
            Log.e(TAG, "ArrayStoreException:"+e.getMessage().toString());
        }catch (NullPointerException e){
            e.printStackTrace();
            Log.e(TAG, "NullPointerException:"+e.getMessage().toString());
        }
        return false;
    }


    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    /**
     * Socket.isClosed reflects only a local close, so this stays true after the peer disconnects
     * until one of the closing paths runs.
     */
    public boolean IsLinked() {
        if(eyeInfoSocket == null){
            return false;
        }
        return !eyeInfoSocket.isClosed();
    }

    /**
     * onConnect receives the peer address right after accept, and receiver is called with type
     * "update_user" on the thread running startTCPServer.
     */
    public interface OnConnectListener{
        void onConnect(InetAddress address);

        void receiver(String type, byte[] buf, int len);

        void onDisconnect();
    }
}
