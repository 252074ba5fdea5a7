/*
 * Base activity that reads camera and project settings, lets the subclass build its screen, then
 * creates the Tracker and starts the camera once init succeeds. onCreate takes the camera size
 * from the first SetUtil pixel entry and the mode from the launching intent's "data" extra, then
 * calls onActCreate, then initTracker. The init callback starts the camera. The camera callback
 * subscribes to images and then either calls the subclass's front-video and gamma hooks or
 * registers gaze callbacks. Toasts from any thread go through sendToast, which posts a what == 2
 * message to the main-thread handler, and that handler reuses one Toast.
 */
package com.example.a7invensun.aseeglasses;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.example.a7invensun.aseeglasses.bean.Data;
import com.example.a7invensun.aseeglasses.utils.MsgUtil;
import com.example.a7invensun.aseeglasses.utils.SetUtil;
import com.selreno.sdk.CameraCallback;
import com.selreno.sdk.OnInitCallBack;
import com.selreno.sdk.Tracker;
import com.selreno.sdk.entity.MpuData;
import com.selreno.sdk.tools.EncryptionCheckNative;

import java.io.IOException;
import java.util.List;

/**
 * app base
 * 主要封装了相机连接与TRACKER初始化
 */

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate before anything else; the callbacks below use it for toasts and
     * string lookups.
     */
    public Context mContext;


    private static final String TAG = "Asapp_Base";

    protected Tracker tracker;
    /**
     * Written here only: 1 after a camera connects, 0 when none is found or the glasses detach
     * without USB.
     */
    public int cameraConnectState;

    public List<Data.Pixel> pixelList;
    public String projectName;
    public String username;
    /**
     * Guard that lets onDetached call saveInfo at most once per activity instance.
     */
    public boolean isLauncherSave = false;
//    what == 2 时显示toast
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                Bundle data = msg.getData();
                String content = data.getString("content");
                showToast(content);
            }
        }
    };
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // A layout id of 0 skips setContentView, leaving the subclass to set its own view in
        // onActCreate.
        if (getLayout() != 0) {
            setContentView(getLayout());
        }

        // The camera size comes from element 0, so the pixel list needs at least one entry.
        pixelList= SetUtil.getInstance().getPixel().getPixelList();
        projectName=SetUtil.getInstance().getOtherMessage("projectName");
        cameraWidth=pixelList.get(0).getWidth();
        cameraHeight=pixelList.get(0).getHeight();
        testType= getIntent().getStringExtra("data");
        // Only the exact extra "newTest" sets standardMode, which later picks the image
        // subscription in onConnectSuccess.
        if(testType.equals("newTest")){
            standardMode =true;
        }
        else{
            standardMode=false;
        }
        // Subclass setup runs before initTracker, so fields it sets are already in place when the
        // tracker is created and its user key is built.
        onActCreate(savedInstanceState);
//        初始化TRACKER
        initTracker();

    }
//    注册陀螺仪数据回调
    protected void registerHardData(){
        tracker.registerMpuData(hardDataCallback);
    }
//    注销陀螺仪数据回调
    protected void unRegisterHardData(){
        tracker.unregisterMpuData();
    }
//    初始化TRACKER
    protected void initTracker(){
        // The Tracker is built only once; later calls reuse it and just call init again. A
        // constructor IOException goes to the same failure callback as SDK failures, with flag -1,
        // and returns before init.
        if(tracker==null){
            try {
                tracker=new Tracker(mContext);
                configCurrentSDKUser();
            }catch (IOException e){
                e.printStackTrace();
                initCallBack.onInitFailure(-1);
                return;
            }
        }
//        开启初始化回调
        tracker.init(initCallBack);
    }
    //  设置当前用户key
    protected void configCurrentSDKUser(){
        // Key format: projectName "P1" and username "Tom" give "P1_Tom_".
        tracker.currentUserKey(projectName + "_" + username + "_");
    }
    
    protected void startTracking(String withDemo){
        // Replaces the user key with the demo name before tracking starts, e.g. "P1_demo_".
        tracker.currentUserKey(projectName + "_" + withDemo + "_");
        tracker.startTracking(withDemo);
    }
    protected int cancelCalibration(){
        // Returns -1 when no tracker has been created; otherwise returns the SDK's own result.
        if(tracker==null){
            return -1;
        }
        return tracker.cancelCalibration();
    }
//    接口回调 初始化成功后开启相机
    private OnInitCallBack initCallBack=new OnInitCallBack() {
        @Override
        public void onInitSuccess() {

            // The gaze rate comes from the hzMode setting, the frame rate from MsgUtil.FRAME, and
            // the size from the values read in onCreate.
            int setType= SetUtil.getInstance().getSetType("hzMode");
            Log.i(TAG, "initTracker success, startCamera Fps:" + MsgUtil.FRAME + ", gaze fps:" + setType);
            tracker.startCamera(cameraCallback, cameraWidth, cameraHeight, 1, MsgUtil.FRAME, setType);
        }

        @Override
        public void onInitFailure(int flag) {
            // Posted to the handler so the toast is shown on the main thread, including when this
            // is called from the catch in initTracker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "init failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
//    陀螺仪数据回调
    EncryptionCheckNative.OnMpuDataCallback hardDataCallback=new EncryptionCheckNative.OnMpuDataCallback() {
        @Override
        public void onMpuData(MpuData mpuData) {
            onHardData(mpuData);
        }
    };
//    交给子类去实现
    protected abstract void onHardData(MpuData mpuData);
//    相机回调
    private CameraCallback cameraCallback = new CameraCallback() {

        @Override
        public void onConnectSuccess(boolean isUsb, boolean isExternalCam) {

            cameraConnectState = 1;
            // standardMode chooses between the two image subscriptions.
            if (standardMode) {
                tracker.subscribeCameraImage(17);
            } else {
                tracker.subscribeCameraImage(273);
            }
            // An external camera gets the subclass's front video and gamma setup; any other camera
            // gets gaze callbacks registered.
            if (isExternalCam) {
                openFrontVideo();
                setGamma();
            } else {
                Log.w(TAG, "onConnectSuccess: registerGazeCallback");
                registerGazeCallback();
            }
        }

        @Override
        public void onConnectFail(boolean isUsb, int errorType, boolean isExternalCam) {
            if (isExternalCam) {
                sendToast(mContext.getString(R.string.failsFrontCamera));
            } else {
                sendToast(mContext.getString(R.string.failsRearCamera));
            }
        }

        @Override
        public void onConnectNotFound() {
            sendToast(mContext.getString(R.string.notFoundCamera));
            cameraConnectState = 0;
        }

        @Override
        public void onDisconnectSuccess(boolean isUsb) {
        }

        @Override
        public void onDisconnectFail(boolean isUsb, int errorType) {

        }

        @Override
        public void onDisconnectNotFound() {
        }

        @Override
        public void onCancel() {
            sendToast("Cancel");
        }

        @Override
        public void onPermitRefuse(int errorType) {
        }

        @Override
        public void onDetached(boolean isUsb) {
            // A USB detach is ignored. Any other detach releases the tracker, marks the camera
            // disconnected, saves once and closes the activity.
            if (isUsb) {
                return;
            }
            if (tracker != null) {
                Log.e(TAG, "befor");
                int release = tracker.release();
                Log.e(TAG, "i:" + release);
            }
            cameraConnectState = 0;
            if (!isLauncherSave) {
                isLauncherSave = true;
                saveInfo();
            }
            finish();
        }

        @Override
        public void onAttached() {
        }
    };
    protected abstract void openFrontVideo();//打开前置相机
    protected abstract void setGamma();
    public abstract int getLayout();//获得布局
    public abstract void onActCreate(Bundle savedInstanceState);

    public abstract void registerGazeCallback();//注册注视回调
    protected abstract void cameraExceptionSaveInfo();//相机异常时保存数据
    protected int cameraWidth;
    protected int cameraHeight;
    protected boolean standardMode;
    protected String testType;
    public void saveInfo() {
        // Only a running recording runs the subclass save before the toast; otherwise this just
        // shows the broken-camera message.
        if (RecordActivity.currentRecordStatus == RecordActivity.RECORD_RUNNING) {
            cameraExceptionSaveInfo();
            // sendToast already goes through the handler, so this post adds one more main-thread
            // hop before the message is queued.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendToast(mContext.getString(R.string.cameraBrokenSave));
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendToast(mContext.getString(R.string.cameraBroken));
                }
            });
        }
    }
//    发送TOAST
    public void sendToast(String message) {
        // obtainMessage takes a pooled Message that already targets this handler; what == 2 is the
        // code handleMessage turns into a toast.
        Message msg = handler.obtainMessage();
        msg.what = 2;
        Bundle data = new Bundle();
        data.putString("content", message);
        msg.setData(data);
        handler.sendMessage(msg);
    }
    private Toast toast;
    /**
     * Keeps one Toast and replaces its text, so quick messages in a row update a single toast
     * instead of creating a new one each time.
     */
    private synchronized void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
            toast.setText(text);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
