package com.selreno.sdk.entity;

import java.util.Arrays;

/**
 * Stand-in for the tracker SDK's motion (MPU) sample. The dongle sends 64-byte packets; a packet
 * is valid only when its first byte is 1. The packet is kept as it came.
 */
public class MpuData {
    public boolean valid;
    public byte[] raw;

    /** An empty sample, sent when no valid packet arrived. */
    public MpuData() {
    }

    public MpuData(byte[] packet) {
        valid = packet[0] == 1;
        // The reader reuses its buffer, so the packet is copied.
        raw = Arrays.copyOf(packet, packet.length);
    }
}
