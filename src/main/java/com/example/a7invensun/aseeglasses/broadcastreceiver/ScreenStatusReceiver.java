/*
 * Opens LockScreenActivity in a new task whenever the screen-off broadcast arrives and ignores
 * every other action.
 */
package com.example.a7invensun.aseeglasses.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.a7invensun.aseeglasses.LockScreenActivity;

/**
 * Brings up the app's own lock screen when the screen goes off (the system keyguard is hidden).
 */
public class ScreenStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // A receiver's context is not an activity, so the start needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(new Intent(context, LockScreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
