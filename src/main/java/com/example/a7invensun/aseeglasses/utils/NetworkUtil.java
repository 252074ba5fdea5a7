/*
 * Keeps one instance holding the application context and reads the Wi-Fi connection's address from
 * WifiManager each time it is asked.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Tells the phone's IP address.
 */
public class NetworkUtil {

    private static NetworkUtil instance;
    private final Context context;

    private NetworkUtil(Context context) {
        // Keeping the application context lets the singleton outlive the activity that created it.
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkUtil getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtil(context);
        }
        return instance;
    }

    /**
     * The Wi-Fi IPv4 address as a dotted string, or "" without Wi-Fi.
     */
    public String getIpAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return "";
        }
        // The int holds the address in little-endian byte order.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
