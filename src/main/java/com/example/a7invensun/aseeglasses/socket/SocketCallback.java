package com.example.a7invensun.aseeglasses.socket;

/**
 * Receives the PC's JSON commands that arrive on UDP.
 */
public interface SocketCallback {
    void onListen(String msg);
}
