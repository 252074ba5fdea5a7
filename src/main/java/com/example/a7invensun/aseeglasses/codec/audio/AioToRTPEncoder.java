/*
 * Sends each encoded AAC access unit to the PC as one RTP packet. Config buffers are skipped.
 * Every other buffer gets a four-byte AU header and a timestamp in sample-rate ticks, and goes out
 * through one RtpUdp sender.
 */
package com.example.a7invensun.aseeglasses.codec.audio;

import android.media.MediaCodec;

import com.example.a7invensun.aseeglasses.codec.base.AioEncoderBase;
import com.example.a7invensun.aseeglasses.codec.impl.EncodedDataCallback;
import com.example.a7invensun.aseeglasses.rtp.RtpUdp;

import java.nio.ByteBuffer;

/**
 * Streams the encoded sound to the PC while it is connected: AAC in RTP (RFC 3640, AAC-hbr,
 * payload type 97, clock = sample rate) to RtpUdp.pc_ip at pc_port_audio, one access unit per
 * packet.
 */
public class AioToRTPEncoder implements EncodedDataCallback {
    private static final int PAYLOAD_TYPE = 97;

    /**
     * The port is read from RtpUdp.pc_port_audio once, when this encoder is created, so a port set
     * later does not reach it.
     */
    private final RtpUdp rtp = new RtpUdp(RtpUdp.pc_port_audio, PAYLOAD_TYPE);

    @Override
    public void onAudioEncodedCallback(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // The AudioSpecificConfig is session data (SDP "config"), not a packet of the stream.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        // au holds this access unit's bytes, as returned by RtpUdp.copy from the buffer and its
        // info.
        byte[] au = RtpUdp.copy(buffer, info);
        // AU-headers-length = 16 bits, then one AU-header: 13-bit size, 3-bit index 0.
        byte[] head = {0, 16, (byte) (au.length >> 5), (byte) (au.length << 3)};
        // Multiplying before dividing keeps precision in long arithmetic. For example, 1,500,000
        // µs at 48,000 Hz gives 72,000 ticks.
        long rtpTime = info.presentationTimeUs * AioEncoderBase.getInstance().getAudioSampleRate() / 1000000;
        rtp.send(head, au, 0, au.length, true, rtpTime);
    }
}
