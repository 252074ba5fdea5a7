package com.example.a7invensun.aseeglasses.socket;

/**
 * Heartbeat state of the PC link. false: no heartbeat came for a while, the PC is gone.
 */
public interface HeartCallback {
    void heartRecv(boolean state);
}
