/*
 * Mode choice screen: the local button opens ProjectActivity, the remote button opens
 * RemoteControlActivity, and the checkbox writes its state into MsgUtil.IS_REMOTE_SAVE_RECORD.
 * While it exists it listens for screen off, on and unlock broadcasts and keeps the keyguard
 * hidden through MyApplication; onDestroy undoes both. The Back key is consumed, so this screen
 * cannot be left with Back.
 */
package com.example.a7invensun.aseeglasses;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.a7invensun.aseeglasses.broadcastreceiver.ScreenStatusReceiver;
import com.example.a7invensun.aseeglasses.utils.MsgUtil;

public class ChooseModeActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "ChooseModeActivity";
    private Button btnLocal;
    private Button btnRemote;
    private AppCompatCheckBox cbSaveRecord;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregisterReceiver throws for a receiver that is not registered.
     */
    private ScreenStatusReceiver screenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

//       检测屏幕状态
        screenReceiver = new ScreenStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        //屏幕灭屏广播
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        //屏幕亮屏广播
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        //屏幕解锁广播
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
//        注册广播接收器
        registerReceiver(screenReceiver, intentFilter);
        // Paired with showGuardLock in onDestroy.
        MyApplication.hideGuardLock();
        setContentView(R.layout.activity_choose_mode);

        btnLocal = findViewById(R.id.btn_local);
        btnRemote = findViewById(R.id.btn_remote);
        cbSaveRecord= findViewById(R.id.cb_save_record);
        TextView version= findViewById(R.id.tv_version);
        version.setText("Version:1.2.7.1");

        btnLocal.setOnClickListener(this);
        btnRemote.setOnClickListener(this);
        cbSaveRecord.setOnCheckedChangeListener(this);
        // Asks for the entry screen's permissions when one is missing, and ends the first launch,
        // so the lock screens that follow are lock screens.
        MyApplication.isFirstLauncher = false;
        // Checks each permission the lock screen needs. The first missing one triggers a single
        // request for the whole array, and the loop stops, so at most one dialog is raised.
        for (String permission : LockScreenActivity.PERMISSIONS_STORAGE) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, LockScreenActivity.PERMISSIONS_STORAGE, LockScreenActivity.REQUEST_EXTERNAL_STORAGE);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_local:
                startActivity(new Intent(this, ProjectActivity.class));
                break;
            case R.id.btn_remote:
                startActivity(new Intent(this, RemoteControlActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes Back, so it never finishes the activity; other keys get
            // default handling.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
        MyApplication.showGuardLock();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only this global flag is written, so any reader sees the latest checkbox state.
        MsgUtil.IS_REMOTE_SAVE_RECORD=isChecked;
    }
}
