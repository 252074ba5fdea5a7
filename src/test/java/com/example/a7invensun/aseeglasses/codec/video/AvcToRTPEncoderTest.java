/*
 * Sends one encoded access unit through the encoder to a loopback UDP socket that the static
 * RtpUdp destination is pointed at, then reads the datagrams back in the order they were sent. A
 * small SEI NAL must arrive whole in one packet. A 3000-byte IDR NAL must arrive as three FU-A
 * fragments, whose sequence numbers, timestamp, marker and FU bytes are checked and whose bodies
 * must rebuild the IDR payload.
 */
package com.example.a7invensun.aseeglasses.codec.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import com.example.a7invensun.aseeglasses.rtp.RtpUdp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** RFC 6184 packetisation of an encoded access unit. */
@RunWith(RobolectricTestRunner.class)
public class AvcToRTPEncoderTest {

    @Test
    public void aNalUnitLargerThanAPacketGoesInFuAFragments() throws Exception {
        try (DatagramSocket pc = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            pc.setSoTimeout(3000);
            RtpUdp.pc_ip = "127.0.0.1";
            RtpUdp.pc_port_scene_img = pc.getLocalPort();
            byte[] au = new byte[12 + 3000];
            // Layout: a start code, the SEI NAL at indices 4 to 7, a second start code, the IDR
            // header 0x65 at index 12, and the IDR body from 13 to 3011.
            System.arraycopy(new byte[]{0, 0, 0, 1, 0x06, 5, 1, (byte) 0x80, 0, 0, 0, 1, 0x65}, 0, au, 0, 13);
            for (int i = 13; i < au.length; i++) {
                // Values run from 1 to 250, so the body holds no zero byte and no start code can
                // appear inside it.
                au[i] = (byte) (i % 250 + 1);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A presentation time of 1,000,000 µs is one second, which is 90000 ticks of the 90
            // kHz RTP clock checked below.
            info.set(0, au.length, 1000000, 0);

            new AvcToRTPEncoder().dequeueH264Data(ByteBuffer.wrap(au), info, 0);

            // The small SEI goes whole, without the marker that ends the frame.
            byte[] sei = receive(pc);
            assertArrayEquals(Arrays.copyOfRange(au, 4, 8), Arrays.copyOfRange(sei, 12, sei.length));
            assertEquals(96, sei[1]);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int[] fuHeaders = {0x85, 0x05, 0x45}; // start, middle, end; type 5
            for (int i = 0; i < fuHeaders.length; i++) {
                byte[] p = receive(pc);
                // 1400 bytes minus the two FU bytes leaves at most 1398 body bytes per fragment,
                // so the 2999 body bytes need at least three packets.
                assertTrue(p.length <= 12 + 1400);
                // Each fragment's sequence number follows the SEI's by 1 + i, taken modulo 65536
                // so the check still holds when the counter wraps.
                assertEquals((((sei[2] & 0xff) << 8) + (sei[3] & 0xff) + 1 + i) & 0xffff, ((p[2] & 0xff) << 8) | (p[3] & 0xff));
                assertEquals(90000, ByteBuffer.wrap(p, 4, 4).getInt());
                assertEquals(i == 2 ? 0x80 | 96 : 96, p[1] & 0xff);
                assertEquals(0x7c, p[12] & 0xff); // F and NRI of the IDR header, type 28
                assertEquals(fuHeaders[i], p[13] & 0xff);
                body.write(p, 14, p.length - 14);
            }
            assertArrayEquals(Arrays.copyOfRange(au, 13, au.length), body.toByteArray());
        }
    }

    private static byte[] receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
