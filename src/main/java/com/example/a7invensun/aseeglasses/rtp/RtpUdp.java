package com.example.a7invensun.aseeglasses.rtp;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * One RTP stream (RFC 3550) over UDP to the PC. The PC's address and ports come with req_query
 * and are kept in the static fields; all streams send from one shared socket.
 */
public class RtpUdp {
    private static final String TAG = "Asapp_RtpUdp";
    private static final int HEADER_SIZE = 12;

    public static String pc_ip;
    public static int pc_port_eye_img;
    public static int pc_port_scene_img;
    public static int pc_port_audio;

    private static DatagramSocket socket;

    private final InetAddress address;
    private final int port;
    private final int payloadType;
    private final int ssrc;
    private int sequence;

    /**
     * A stream to pc_ip at port, with its own random SSRC and first sequence number. Nothing is
     * sent while the PC has not told its address.
     */
    public RtpUdp(int port, int payloadType) {
        InetAddress pc = null;
        try {
            if (pc_ip != null) {
                pc = InetAddress.getByName(pc_ip);
            }
        } catch (IOException e) {
            Log.e(TAG, "bad pc address: " + pc_ip);
        }
        address = pc;
        this.port = port;
        this.payloadType = payloadType;
        Random random = new Random();
        ssrc = random.nextInt();
        sequence = random.nextInt(0x10000);
    }

    /**
     * Sends one packet: the RTP header, then head (a payload header, may be empty), then length
     * bytes of data from offset. timestamp is in the stream's clock units; its low 32 bits are
     * sent.
     */
    public synchronized void send(byte[] head, byte[] data, int offset, int length, boolean marker, long timestamp) {
        if (address == null) {
            return;
        }
        byte[] packet = new byte[HEADER_SIZE + head.length + length];
        packet[0] = (byte) 0x80; // version 2, no padding, no extension, no CSRC
        packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        putInt(packet, 4, (int) timestamp);
        putInt(packet, 8, ssrc);
        System.arraycopy(head, 0, packet, HEADER_SIZE, head.length);
        System.arraycopy(data, offset, packet, HEADER_SIZE + head.length, length);
        sequence = (sequence + 1) & 0xFFFF;
        try {
            socket().send(new DatagramPacket(packet, packet.length, address, port));
        } catch (IOException e) {
            Log.e(TAG, "rtp send failed: " + e.getMessage());
        }
    }

    /** The bytes that info describes in an encoder output buffer; buffer itself is not moved. */
    public static byte[] copy(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] data = new byte[info.size];
        ByteBuffer view = buffer.duplicate();
        view.limit(info.offset + info.size);
        view.position(info.offset);
        view.get(data);
        return data;
    }

    private static synchronized DatagramSocket socket() throws IOException {
        if (socket == null) {
            socket = new DatagramSocket();
        }
        return socket;
    }

    /** Big-endian (network order). */
    private static void putInt(byte[] packet, int index, int value) {
        packet[index] = (byte) (value >> 24);
        packet[index + 1] = (byte) (value >> 16);
        packet[index + 2] = (byte) (value >> 8);
        packet[index + 3] = (byte) value;
    }
}
