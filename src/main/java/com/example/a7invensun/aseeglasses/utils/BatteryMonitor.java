package com.example.a7invensun.aseeglasses.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reports every battery change: the plugged state (-1 on battery, else the
 * BatteryManager.BATTERY_PLUGGED_* value) and the level in percent.
 */
public class BatteryMonitor {

    private final Context context;
    private BroadcastReceiver receiver;

    public BatteryMonitor(Context context) {
        this.context = context;
    }

    /**
     * @param callback receives each change
     * @param lowLevel the caller's low level in percent; the caller compares against it itself
     */
    public void start(final BatteryCallback callback, int lowLevel) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                callback.onStatus(plugged == 0 ? -1 : plugged, level * 100 / scale);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stop() {
        context.unregisterReceiver(receiver);
    }

    public interface BatteryCallback {
        void onStatus(int plugged, int level);
    }
}
