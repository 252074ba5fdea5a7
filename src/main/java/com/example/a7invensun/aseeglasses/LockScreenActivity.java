/*
 * Entry and lock screen of the app. On first launch (MyApplication.isFirstLauncher) it shows a
 * loading view with rotating icons and asks for storage and audio permissions. If they are
 * granted, it clears the flag after two seconds and opens ProjectActivity; if any is refused, it
 * finishes after two seconds. Otherwise, and on each new intent, it shows a lock screen with
 * project, participant, settings, IP and time, and a slide on MySockView opens ProjectActivity.
 * Close-system-dialogs broadcasts make it try to become the default home app, and EventBus
 * TimeEntity events update the clock.
 */
package com.example.a7invensun.aseeglasses;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.a7invensun.aseeglasses.bean.eventbusbean.TimeEntity;
import com.example.a7invensun.aseeglasses.callback.OnUnlockListener;
import com.example.a7invensun.aseeglasses.utils.GlobalField;
import com.example.a7invensun.aseeglasses.utils.LogUtil;
import com.example.a7invensun.aseeglasses.utils.MySockView;
import com.example.a7invensun.aseeglasses.utils.NetworkUtil;
import com.example.a7invensun.aseeglasses.utils.SetUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockScreenActivity extends AppCompatActivity implements OnUnlockListener {

    private Context mContext;
    private static final String TAG = "Asapp_LockScreenAct";

    /**
     * Message codes for the handler below: open ProjectActivity, or finish this activity.
     */
    private static final int MSG_WHAT_COUNT_DOWN = 0x01;
    private static final int MSG_WHAT_FINISH_ACTIVITY = 0x02;
    static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Also used by ChooseModeActivity, which requests the same three permissions with the same
     * request code.
     */
    static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO

    };
    //    测试名称 被试者名字 测试参数
    private TextView lockScreenTestname;
    private TextView lockScreenUsername;
    private TextView lockScreenTestmessage;
    private TextView tvTime;
//    图标划动条
    private MySockView mySockView;
    private boolean hasIMEI = false;
    ImageView pcProgress;
    ImageView glassesProgress;
    TextView connectPCText;
    TextView connectGlassesText;
//    动画
    private Animation rotate;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)//约束 API版本
    protected void onCreate(Bundle savedInstanceState) {
        // Landscape and keep-screen-on are set before super.onCreate and before any layout is
        // inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制横屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        super.onCreate(savedInstanceState);
        mContext = this;
        // Registered on every creation; onDestroy unregisters it on every path.
        registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        LogUtil.e(TAG, "onCreate:");
        Log.e(TAG, "isFirstLaunchr: " + MyApplication.isFirstLauncher);
//        第一次进入应用
        if (MyApplication.isFirstLauncher) {
//            这里就是弹出app时候的loading界面
            setContentView(R.layout.activity_main);
            initMainView();
//            判断是否有读写权限和录音权限，若无就去申请，有就直接进入下一步
            requestWritePermission();
        } else {
            setContentView(R.layout.activity_lock_screen);
            initLockView();
            initLockData();
        }
//            注册EVENTBUS
        EventBus.getDefault().register(this);
    }
    //    获取当前默认的桌面应用
    private String getHomeLauncher() {
        // Resolves the CATEGORY_HOME main intent with no flags and returns the package of the
        // resolved activity; here it is only logged by homeReceiver.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        PackageManager packageManager = getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        return resolveInfo.activityInfo.packageName; //获得设备默认的Launcher的包名
    }
//    判断本应用是不是默认桌面
    public final boolean isDefaultHome() {
        String pn = getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // MATCH_DEFAULT_ONLY limits resolution to activities that accept CATEGORY_DEFAULT; true
        // only when the resolved package is this app's own.
        ResolveInfo ri = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = ri.activityInfo.packageName; //获得设备默认的Launcher的包名
        return pn.equals(packageName);
    }
    //  设置默认应用
    private void setDefault() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Fallback chain: the platform resolver activity, then a vendor resolver, then the
        // preferred-home settings screen, then the general application settings. Each step runs
        // only if starting the previous one throws, for example when that component does not exist
        // on the device.
        try{
            intent.setComponent(
                    new ComponentName("android", "com.android.internal.app.ResolverActivity")
            );
            startActivity(intent);
        }catch (Exception e){
            try {
                intent.setComponent(
                        new ComponentName("com.huawei.android.internal.app", "com.huawei.android.internal.app.HwResolverActivity")
                );
                startActivity(intent);
            }catch (Exception e1){
                e1.printStackTrace();
                try {
                    startHuaweiSettingActOfDefLauncher();
                }catch (Exception e2){
                    e2.printStackTrace();
                    startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                }
            }
        }
    }
    //    打开默认桌面设置页面
    public void startHuaweiSettingActOfDefLauncher() {
        // Builds a home intent and a matching filter, then passes them as extras to a settings
        // activity for picking the preferred home app. The extras also carry this activity's
        // package and class as the suggested choice. The outer intent is started with
        // FLAG_ACTIVITY_NEW_TASK.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MAIN);
        intentFilter.addCategory(Intent.CATEGORY_HOME);
        Intent intent = new Intent(intentFilter.getAction(0));
        intent.addCategory(intentFilter.getCategory(0));
        Intent intent2 = new Intent();
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.setClassName("com.android.settings", "com.android.settings.Settings$PreferredSettingsActivity");
        intent2.putExtra("preferred_app_package_name", getPackageName());
        intent2.putExtra("preferred_app_class_name", this.getClass().getName());
        intent2.putExtra("is_user_confirmed", true);
        intent2.putExtra("preferred_app_intent", intent);
        intent2.putExtra("preferred_app_intent_filter", intentFilter);
        intent2.putExtra("preferred_app_label", "默认桌面设置");
        startActivity(intent2);
    }
    //    只有首次才会调用这个
    private void requestWritePermission() {
//        读写权限和录音
        int permission_write = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission_read = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission_audio = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        // If any of the three is missing, the whole array is requested and the flow continues in
        // onRequestPermissionsResult; if all are granted, judgeMode runs at once.
        if (permission_audio != PackageManager.PERMISSION_GRANTED || permission_write != PackageManager.PERMISSION_GRANTED || permission_read != PackageManager.PERMISSION_GRANTED) {
            // 没有权限，去申请，会弹出对话框
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        } else {
            judgeMode();
        }
    }
//  activity_main加载页面
    private void initMainView() {
        pcProgress = findViewById(R.id.pc_progress);
        glassesProgress = findViewById(R.id.glasses_progress);
        connectPCText = findViewById(R.id.connect_PC_text);
        connectGlassesText = findViewById(R.id.connect_Glasses_text);
        // One Animation instance drives both icons, so cancelling it in the handler stops both.
        rotate = AnimationUtils.loadAnimation(this, R.anim.clover_rotate);
        pcProgress.startAnimation(rotate);
        glassesProgress.startAnimation(rotate);
    }
//   activity_lock_screen数据
    private void initLockData() {
        // Remote mode reads everything from GlobalField. The parameter line is set only when hz,
        // resolution and fps are all present; e.g. 60, "1280x720" and 30 give "60HZ ·
        // 1280x720@30fps". Otherwise the layout's text stays.
        if (GlobalField.isRemoteMode) {
            lockScreenTestname.setText(mContext.getString(R.string.test) + GlobalField.remoteProjectName);
            if (GlobalField.remoteHz != 0 && !TextUtils.isEmpty(GlobalField.remoteResolution) && GlobalField.remoteFps != 0) {
                lockScreenTestmessage.setText(GlobalField.remoteHz + "HZ" + " · " + GlobalField.remoteResolution + "@" + GlobalField.remoteFps + "fps");
            }
            lockScreenUsername.setText(mContext.getString(R.string.participants) + GlobalField.remoteActor);
        } else {
            // Local mode shows the display names of the hz, dark and resolution settings joined
            // with "·", plus the saved project and user names.
            String settype = SetUtil.getInstance().getSetTypeName("hzMode");
            String darktype = SetUtil.getInstance().getSetTypeName("darkMode");
            String setSolution = SetUtil.getInstance().getSetTypeName("resulotion");
            String localpn = SetUtil.getInstance().getOtherMessage("projectName");
            String localactor = SetUtil.getInstance().getOtherMessage("username");
            lockScreenTestname.setText(mContext.getString(R.string.test) + localpn);
            lockScreenTestmessage.setText(settype + "·" + darktype + "·" + setSolution);
            lockScreenUsername.setText(mContext.getString(R.string.participants) + localactor);
            //获取一系列本地参数设置显示在锁屏界面上
        }
    }
    private void initLockView() {
        lockScreenTestname = findViewById(R.id.lock_screen_testname);
        lockScreenUsername = findViewById(R.id.lock_screen_username);
        lockScreenTestmessage = findViewById(R.id.lock_screen_testmessage);
        tvTime = findViewById(R.id.tv_time);
        TextView ipAddress= findViewById(R.id.tv_ip_address);
        TextView version= findViewById(R.id.tv_version);
        ipAddress.setText("IP:"+NetworkUtil.getInstance(this).getIpAddress());
        version.setText("Version:1.2.7.1");
        mySockView = findViewById(R.id.lock_screen_sockview);
        // The slider reports back through setUnlock on this activity.
        mySockView.setOnUnlockListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: ");
        LanActivityLifeCycle.setLocalLanguage(this);
        if (MyApplication.isFirstLauncher) {
            setContentView(R.layout.activity_main);
            initMainView();
            requestWritePermission();
        } else {
            setContentView(R.layout.activity_lock_screen);
            initLockView();
            initLockData();
        }
    }

    @Override
    public void setUnlock(boolean isUnlock) {
        // Only a true unlock opens ProjectActivity; this activity is not finished and stays below
        // it.
        if (isUnlock) {
            startActivity(new Intent(this, ProjectActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the hex MD5 of string + salt, with bytes taken in the platform default charset. Each
     * byte is masked with 0xff to make it non-negative and padded to two digits, e.g. 0x0a becomes
     * "0a", giving 32 lowercase characters. Null or empty input returns "", as does a missing MD5
     * provider.
     */
    public static String md5(String string, String salt) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest((string + salt).getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // Every returned result must be PERMISSION_GRANTED for the flow to continue to
                // ProjectActivity.
                boolean allgranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allgranted = false;
                    }
                }
                if (allgranted) {
                    judgeMode();
                } else {
                    // On refusal, shows a toast, then finishes after two seconds through the
                    // handler.
                    Toast.makeText(LockScreenActivity.this, getResources().getString(R.string.read_write_permission), Toast.LENGTH_SHORT).show();
                    closeActivity();
                }
                break;
        }

    }
    private void judgeMode() {
        startActivity();
    }
//    延迟开启activity
    private void startActivity() {
        // Waits 2000 ms, so the loading view stays up for two seconds before ProjectActivity
        // opens.
        handler.sendEmptyMessageDelayed(MSG_WHAT_COUNT_DOWN, 2000);
    }
//    延迟关闭activity
    private void closeActivity() {
        handler.sendEmptyMessageDelayed(MSG_WHAT_FINISH_ACTIVITY, 2000);
    }

    /**
     * Created on the main thread, so both delayed messages are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_COUNT_DOWN:
//                    首次启动时停止动画并清除首次启动标记
                    if (MyApplication.isFirstLauncher) {
                        if (rotate != null) {
                            rotate.cancel();
                        }
                        MyApplication.isFirstLauncher = false;
                    }
                    startActivity(new Intent(LockScreenActivity.this, ProjectActivity.class));
                    break;
                case MSG_WHAT_FINISH_ACTIVITY:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        LogUtil.e(TAG, "onDestroy");
        unregisterReceiver(homeReceiver);
        // On first launch, pending delayed messages are removed so a queued open or finish does
        // not fire after destruction, and the handler reference is dropped.
        if (MyApplication.isFirstLauncher){
            handler.removeCallbacksAndMessages(null);
            handler=null;
            EventBus.getDefault().unregister(this);
        }else{
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshTime(TimeEntity event) {
        Log.e(TAG, "refreshTime");
        // tvTime is found only by initLockView, so on the loading layout it is null and time
        // events are ignored.
        if (tvTime != null) {
            tvTime.setText(event.getTime());
        }
    }

    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        final String SYS_KEY = "reason";
        final String SYS_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceive");
            String action = intent.getAction();
            // On close-system-dialogs, which the system sends among other cases when Home is
            // pressed, nothing happens if this app is already the default home. Otherwise
            // setDefault runs its chooser and settings fallback chain.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                Log.i(TAG, "ACTION_CLOSE_SYSTEM_DIALOGS");
                intent.getStringExtra(SYS_KEY);
                Log.i(TAG, "SYS_KEY");
                Log.i(TAG, "home键监听");
                Log.i(TAG, "currentHome=" + getHomeLauncher());
                if (isDefaultHome()){
                    return;
                }
                setDefault();
            }
        }
    };
}
