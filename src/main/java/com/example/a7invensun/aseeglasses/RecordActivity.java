/*
 * Runs an eye-tracking recording screen. It shows the front camera preview, runs one- or
 * three-point calibration, records front-camera video and audio to an MP4 file while eye samples
 * go to a JSON file, saves eye images every few seconds, and answers a remote PC over UDP and TCP.
 * Camera frames arrive in imageCallback and fan out: preview frames pass through a one-thread pool
 * to the surface library, and YUV frames pass through another to AvcEncoderManager, which feeds
 * whatever encoders are registered (MP4 while recording, RTP after a PC start command). Eye
 * samples from the SDK are normalized, drawn in the gaze view and, while recording, appended as
 * JSON records. The static currentRecordStatus is read by the button handler, the SDK callbacks,
 * the Rx timers and the socket listener, and MyHandler carries work from those threads back to the
 * views; initMethod must create the handler, pools and encoder format before initView, initServer
 * and initAttribute run.
 */
package com.example.a7invensun.aseeglasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.a7invensun.aseeglasses.adapter.CalibrationScoreAdapter;
import com.example.a7invensun.aseeglasses.adapter.ShowUserAttributeAdapter;
import com.example.a7invensun.aseeglasses.bean.CalibrationScoreEntity;
import com.example.a7invensun.aseeglasses.bean.Data;
import com.example.a7invensun.aseeglasses.bean.EyeExDataPc;
import com.example.a7invensun.aseeglasses.bean.EyeToJson;
import com.example.a7invensun.aseeglasses.bean.ProjectAttr;
import com.example.a7invensun.aseeglasses.bean.ProjectInfoTree;
import com.example.a7invensun.aseeglasses.bean.UserAttr;
import com.example.a7invensun.aseeglasses.bean.UserAttrTable;
import com.example.a7invensun.aseeglasses.bean.daobean.AttributeNameEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.ContentEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.NameEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.RecordEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.UserEntity;
import com.example.a7invensun.aseeglasses.bean.eventbusbean.RecordRefreshUserAttribute;
import com.example.a7invensun.aseeglasses.bean.eventbusbean.SwitchUserEntity;
import com.example.a7invensun.aseeglasses.bean.eventbusbean.TimeEntity;
import com.example.a7invensun.aseeglasses.bean.udpbean.UDPCmdEntity;
import com.example.a7invensun.aseeglasses.codec.MediaMuxerWrapper;
import com.example.a7invensun.aseeglasses.codec.audio.AioToMP4Encoder;
import com.example.a7invensun.aseeglasses.codec.audio.AioToRTPEncoder;
import com.example.a7invensun.aseeglasses.codec.manager.AioEncoderManager;
import com.example.a7invensun.aseeglasses.codec.manager.AvcEncoderManager;
import com.example.a7invensun.aseeglasses.codec.video.AvcToMP4Encoder;
import com.example.a7invensun.aseeglasses.codec.video.AvcToRTPEncoder;
import com.example.a7invensun.aseeglasses.crash.CrashHandler;
import com.example.a7invensun.aseeglasses.fragment.AttributesFragment;
import com.example.a7invensun.aseeglasses.rtp.RtpUdp;
import com.example.a7invensun.aseeglasses.socket.HeartCallback;
import com.example.a7invensun.aseeglasses.socket.HeartService;
import com.example.a7invensun.aseeglasses.socket.SocketCallback;
import com.example.a7invensun.aseeglasses.socket.SocketManage;
import com.example.a7invensun.aseeglasses.socket.TCPServer;
import com.example.a7invensun.aseeglasses.utils.BatteryMonitor;
import com.example.a7invensun.aseeglasses.utils.BmpUtil;
import com.example.a7invensun.aseeglasses.utils.DatabaseFiletoJsonUtil;
import com.example.a7invensun.aseeglasses.utils.DrawerLayoutUtil;
import com.example.a7invensun.aseeglasses.utils.ASeeSurfaceView;
import com.example.a7invensun.aseeglasses.utils.FileUtil;
import com.example.a7invensun.aseeglasses.utils.GazeDisplayView;
import com.example.a7invensun.aseeglasses.utils.GlobalField;
import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;
import com.example.a7invensun.aseeglasses.utils.LogUtil;
import com.example.a7invensun.aseeglasses.utils.MenuBar;
import com.example.a7invensun.aseeglasses.utils.MsgUtil;
import com.example.a7invensun.aseeglasses.utils.NetworkUtil;
import com.example.a7invensun.aseeglasses.utils.RGBTraslateYUVUtils;
import com.example.a7invensun.aseeglasses.utils.SetUtil;
import com.example.a7invensun.aseeglasses.utils.TimeUtil;
import com.example.a7invensun.aseeglasses.view.EnableLinearLayout;
import com.example.a7invensun.aseeglasses.view.PlaySurfaceView;
import com.example.a7invensun.aseeglasses.view.RelativeLayoutFocus;
import com.example.a7invensun.aseeglasses.view.dialog.CustomPopWindow;
import com.example.a7invensun.aseeglasses.view.dialog.ListItemStylePop;
import com.example.a7invensun.aseeglasses.view.dialog.PointListStypePop;
import com.google.gson.Gson;
import com.selreno.sdk.EyeData;
import com.selreno.sdk.EyeDataCallback;
import com.selreno.sdk.EyeExData;
import com.selreno.sdk.ImageCallback;
import com.selreno.sdk.PointF;
import com.selreno.sdk.callback.CalibrationStatusCallback;
import com.selreno.sdk.entity.MpuData;

import invensun.surfacefill.SurfaceDisplay;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is itself the listener for view clicks and touches, crash-handler hooks, socket
 * commands, heartbeat results, the save-eye-image checkbox, the point-count popup, the attributes
 * dialog and the MP4 encoder's first-frame time, so all of those calls arrive in the methods
 * below.
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, CrashHandler.OnCrashHandler, SocketCallback,
        CompoundButton.OnCheckedChangeListener, HeartCallback, PointListStypePop.OnUpdateCalibPoint, AttributesFragment.OnDismissListener, AvcToMP4Encoder.OnFirstTimeCallBack {

    /**
     * The two record states stored in currentRecordStatus; within this class it is only ever set
     * to one of these two values.
     */
    public static final int RECORD_RUNNING = 2;
    public static final int RECORD_STOP = 4;
    /**
     * Arguments for calibrationScoreSelect: SCORE_ONE builds a one-entry score list, SCORE_THREE a
     * three-entry list.
     */
    private static final int SCORE_ONE = 1;
    private static final int SCORE_THREE = 3;

    /**
     * Shared recording state, read from the camera callback thread in onHandleYUVImage, the
     * eye-data callback, the Rx timer filter, the battery callback and the socket listener, and
     * written by record and the crash and camera-failure hooks.
     */
    public static int currentRecordStatus = RECORD_STOP;
    /**
     * Recording metadata created in initMethod; onHandleYUVImage stores the first recorded frame's
     * timestamp in it and stopRecord stores the elapsed-time text before passing it to
     * writeJsonEnd.
     */
    public static Data data;
    /**
     * Set true by onConnectListener.onConnect and false by onDisconnect.
     */
    public static boolean isRemoteConnect;
    /**
     * When true, cameraExceptionSaveInfo stores the elapsed time in data and shuts down the JSON
     * writer in standard mode.
     */
    public static boolean writeJsonRunning;

    private Context mContext;
    /**
     * Renders preview frames: initialized with the camera size and the surface in surfaceCreated,
     * fed by onHandleFrontImage through push, and released in surfaceDestroyed.
     */
    private SurfaceDisplay surfaceFilllib;
    private PlaySurfaceView playSurfaceView;
    /**
     * Created in initMethod; almost every cross-thread UI update in this class goes through it as
     * a message or posted Runnable.
     */
    private MyHandler handler;

    private RelativeLayout videoLeftDrawerLayout;
    private EnableLinearLayout videoRightDrawerLayout;
    private DrawerLayoutUtil drawerLayout;
    private FrameLayout videoFramelayout;
    private FrameLayout videoContentFrameParent;
    private TextView tvCalibration;
    private TextView tvIpAddress;
    private TextView tvShowParticipants;
    private TextView textViewHint;
    private LinearLayout llParticipants;
    private LinearLayout llShowParticipants;
    private ImageView ivShowParticipants;
    private ImageView ivPoint;
    private TextView tvPoint;
    private LinearLayout llPoint;
    private PointListStypePop pointListStypePop;
    private RelativeLayoutFocus mainView;
    private GridView rvAttrList;
    private ShowUserAttributeAdapter attributeadapter;
    private AttributesFragment attributesFragment;
    private AppCompatCheckBox mCbSaveEyeImage;
    private TextView mCreateParticipants;

    private ASeeSurfaceView mRightEyePreview;
    private ASeeSurfaceView mLeftEyePreview;
    private RelativeLayout previewContainerLeft, previewContainerRight;
    /**
     * Latest left and right eye images, replaced only when startSaveEyeImage raises
     * updateLEyeImage or updateREyeImage, and read by saveEyeImg.
     */
    private byte[] lEyeImages;
    private byte[] rEyeImages;
    private SimpleDateFormat sdf;

    private MenuBar menuBar;
    private ImageView imageViewVideoRecord;
    private RecyclerView calibrationScore;
    /**
     * Number of calibration points, 3 or 1; set by updateThreeCalib, updateOneCalib and
     * req_start_calib, and compared with the point index reported by the SDK to detect the last
     * point.
     */
    private int amount = 3;
    private CalibrationScoreAdapter calibrationScoreAdapter;

    private Disposable frameDisposable;
    /**
     * Wall-clock milliseconds when recording began; used for the folder name and, formatted, as
     * the test time in the database row.
     */
    private long startRecordTimeStamp;

    private FrameLayout dragPositionImage;
    /**
     * One-at-a-time gate for calibration points: dragPosition clears it when it launches a point
     * and refuses to launch another until onFinishCalPoint or the completion message sets it
     * again.
     */
    private boolean isAdd = true;
    /**
     * Index of the last launched calibration point; reset to 0 before a calibration so the first
     * dragPosition launches point 1.
     */
    private int currentCaliPointIndex = 0;
    /**
     * The same list instance is held by calibrationScoreAdapter, so calibrationScoreSelect refills
     * it in place instead of replacing it.
     */
    private List<CalibrationScoreEntity> scoreList = new ArrayList<>();
    /**
     * True from the start of a calibration until the completion message; while true onClick
     * refuses user, participant and point-count changes.
     */
    private boolean isStartCalibration;


    /**
     * Message codes handled by MyHandler.handleMessage; MSG_WHAT_HIDE_GAZE_RING is accepted but
     * does nothing, and MSG_WHAT_DETECTION_CONNECT re-sends itself while the TCP check reports a
     * disconnect.
     */
    private static final int MSG_WHAT_CALI_LAUNCH = 1;
    private static final int MSG_WHAT_RECORD_TIME = 3;
    private static final int MSG_WHAT_CALI_SCORE = 4;
    private static final int MSG_WHAT_TO_JSON = 5;
    private static final int MSG_WHAT_CALI_COMP = 6;
    private static final int MSG_WHAT_DISPLAY_GAZE = 7;
    private static final int MSG_WHAT_TEXTVIEW_HINT = 8;
    private static final int MSG_WHAT_HIDE_GAZE_RING = 10;
    private static final int MSG_WHAT_DETECTION_CONNECT = 304;

    /**
     * 校准失败：超时取消校准
     */
    private static final int MSG_WHAT_TIMEOUT_CALIBRATION = 13;
    /**
     * 校准失败：手动取消校准
     */
    private static final int MSG_WHAT_CANCEL_CALIBRATION = 14;
    /**
     * Opens LockScreenActivity when handled.
     */
    private static final int MSG_WHAT_LOCK = 12;

    private static final String TAG = "Asapp_appVideoTest";
    private final String RECORD_TAG = "Asapp_RECORD_TAG";

    private Disposable subscribe;
    private AvcEncoderManager videoManager;
    private AioEncoderManager audioManager;
    private AioToMP4Encoder aioToMP4Encoder;
    private AvcToMP4Encoder avcToMP4Encoder;
    private AvcToRTPEncoder rtpEncoder;
    /**
     * Path of the MP4 made by the last successful startRecord; shown as the save location after
     * recording stops and stays null until a file has been created.
     */
    private String filePathHint;
    /**
     * True from startCali until the SDK reports that point finished; cancelCalibWrap uses it to
     * choose between an SDK cancel and a local reset.
     */
    private boolean isSinglePointCaliIng;
    /**
     * 设置的环境亮度模式
     */
    private int darkMode;
    /**
     * Read from settings in initMethod and only logged in openEyeVideo.
     */
    private int hzMode;
    /**
     * Both pools have one thread and a queue of two with DiscardOldestPolicy: if a frame arrives
     * while one is being processed and two wait, the oldest waiting frame is dropped, so at most
     * three frames are held and the newest frames are kept.
     */
    private ThreadPoolExecutor poolRgbPreview;
    private ThreadPoolExecutor poolYuvRecord;
    /**
     * Whether eye images are saved during recording; true by default in standard mode and changed
     * by the checkbox, which record disables while recording so start and stop see the same value.
     */
    private boolean isSaveEyeImage;
    private Disposable timerDisposable;
    private BatteryMonitor batteryMonitor;
    /**
     * Latest motion sample from onHardData, attached unchanged to each JSON record written by the
     * eye-data callback.
     */
    private MpuData cMpuData;
    /**
     * Single thread on which MSG_WHAT_DETECTION_CONNECT runs the blocking TCP connection check,
     * off the handler's thread.
     */
    private ExecutorService detectionExecutor;
    private boolean calibrationSuccess;
    private DecimalFormat df;
    /**
     * The recording folder is rootPath/externalFileName/middleFileName, where externalFileName is
     * the project name and middleFileName is the user name plus the formatted start time.
     */
    private String externalFileName;
    private String middleFileName;
    private String rootPath;
    private File file;
    private DatabaseFiletoJsonUtil filetoJsonUtil;
    private TimeUtil timeUtil;
    /**
     * Carries the elapsed-time text to EventBus subscribers; updateHintTime re-creates it if
     * onDestroy has set it to null.
     */
    private TimeEntity timeEntity = new TimeEntity();
    /**
     * Resolution list from settings; req_start overwrites the size of its first entry with the
     * requested resolution.
     */
    private List<Data.Pixel> pixelList;
    /**
     * Reused for every gaze update so setGazeInfo does not allocate per sample.
     */
    private PointF pointF;
    private float gazeX;
    private float gazeY;
    /**
     * Gaze position drawn by the gaze view: the normalized recommended point while valid, or -200
     * on both axes, far outside the 0 to 1 range, after the eleventh invalid sample in a row.
     */
    private float gazeXUpdate;
    private float gazeYUpdate;
    private AioToRTPEncoder aioToRTPEncoder;
    /**
     * Status seen by the previous YUV frame; comparing it with currentRecordStatus lets
     * onHandleYUVImage act once per start and once per stop.
     */
    private int lastRecordState = RECORD_STOP;
    /**
     * Remembers whether the gaze view was visible when the left drawer opened, so closing the
     * drawer shows it again only in that case.
     */
    private boolean caliVisible = false;
    /**
     * State code sent in rsp_start: 0 once the camera connects, 1002 when it reports any other
     * non-zero state.
     */
    int initCode;

    /**
     * While true the front preview is skipped and eye images are drawn into the two previews
     * instead; openEyeVideo sets it and closeEyeVideo clears it.
     */
    private boolean leftDrawerOpen;
    /**
     * Set in onPause and cleared in onResume; onHandleFrontImage drops preview frames while it is
     * true.
     */
    private boolean onPause;

    PlaySurfaceView.OnSurfaceCreated listener = new PlaySurfaceView.OnSurfaceCreated() {
        // The surface library is initialized with the camera size current when the surface is
        // created, then isSurfaceValid lets the preview pool start pushing frames.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceFilllib.init(cameraWidth, cameraHeight, holder.getSurface());
            isSurfaceValid = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The flag is cleared before release so a preview task still queued in poolRgbPreview
            // sees it false and does not push into a released surface.
            isSurfaceValid = false;
            if (surfaceFilllib != null) {
                surfaceFilllib.release();
            }
        }
    };

    /**
     * Dispatches every camera image by type: front preview and YUV frames are handed on at once,
     * eye images are latched for saving and drawn only while the left drawer is open.
     */
    private ImageCallback imageCallback = new ImageCallback() {
        @Override
        @SuppressLint("CheckResult")
        public void onImage(int type, byte[] image, int width, int height, long timeStamp) {
            if (type == 10) {
                //前视摄像头预览图像
                onHandleFrontImage(image, width, height, timeStamp);
            } else if (type == 12) {
                //前视摄像头YUV图像，用于录制
                onHandleYUVImage(image, width, height, timeStamp);
            }
            //1：左眼图像，2：右眼图像
            if (type != 1 && type != 2) {
                return;
            }
            // Each save request latches exactly one image per eye, and clearing the flag keeps
            // later frames from replacing it before it is written; the size stored here from the
            // left eye is used for both eyes when saving.
            if (updateLEyeImage && type == 1) {
                lEyeImages = image;
                eyeWidth = width;
                eyeHeight = height;
                updateLEyeImage = false;
            }
            if (updateREyeImage && type == 2) {
                rEyeImages = image;
                updateREyeImage = false;
            }
            // Eye previews exist only while the left drawer is open, so frames are not drawn
            // otherwise.
            if (!leftDrawerOpen) {
                return;
            }
            if (type == 1) {
                // The parent check skips drawing once closeEyeVideo has removed the view from its
                // container.
                if (mLeftEyePreview != null && mLeftEyePreview.getParent() != null) {
                    mLeftEyePreview.onImage(image, width, height);
                }
            } else if (mRightEyePreview != null && mRightEyePreview.getParent() != null) {
                mRightEyePreview.onImage(image, width, height);
            }
        }
    };

    RxEyeSaveParams leftRxLocal;
    RxEyeSaveParams rightRxLocal;
    private boolean updateLEyeImage;
    private boolean updateREyeImage;
    private String hint;


    /**
     * Static handler holding the activity through a WeakReference so queued messages do not keep
     * it reachable; messages that arrive after the activity is gone or finishing are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<RecordActivity> weakReference;

        public MyHandler(RecordActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RecordActivity activity = weakReference == null ? null : weakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_CALI_LAUNCH:
                    //校准开始
                    int pointIndex = msg.getData().getInt("pointIndex");
                    float pointX = msg.getData().getFloat("pointX");
                    float pointY = msg.getData().getFloat("pointY");
                    activity.startCali(pointIndex, pointX, pointY);
                    break;
                case MSG_WHAT_CALI_SCORE:
                    //校准返回的分数
                    int index = msg.getData().getInt("index");
                    int state = msg.getData().getInt("state");
                    activity.changeScoreImageStyle(index, state);
                    break;

                // Resets the calibration controls and hides the drag marker, then takes
                // calibrationSuccess from the bundle; when it is true the record button reappears
                // and the gaze view is turned on.
                case MSG_WHAT_CALI_COMP:
                    //校准完成
                    activity.isAdd = true;
                    activity.isStartCalibration = false;
                    activity.tvCalibration.setEnabled(true);
                    activity.dragPositionImage.setVisibility(View.GONE);
                    activity.calibrationSuccess = msg.getData().getBoolean("calibrationSuccess");
                    activity.tvCalibration.setText(activity.getResources().getString(R.string.calibration));
                    if (activity.calibrationSuccess) {
                        activity.imageViewVideoRecord.setVisibility(View.VISIBLE);
                        activity.imageViewVideoRecord.setImageResource(R.drawable.record_start);
                        sendEmptyMessage(MSG_WHAT_DISPLAY_GAZE);
                    }

                    break;
                case MSG_WHAT_RECORD_TIME:
                    //录制时间
                    activity.updateHintTime(msg.getData().getLong("second"));
                    break;
                case MSG_WHAT_DISPLAY_GAZE:
                    //点评分中绿点的显示
                    activity.displayGazePoint();
                    break;
                case MSG_WHAT_TEXTVIEW_HINT:
                    //底部提示语
                    String content = msg.getData().getString("content");
                    activity.textViewHint.setText(content);
                    break;
                case MSG_WHAT_HIDE_GAZE_RING:
                    break;
                // Asks the SDK to cancel and logs the code it returns.
                case MSG_WHAT_TIMEOUT_CALIBRATION:
                    //校准超时
                    Log.e(TAG, "calibration time out: " + activity.tracker.cancelCalibration());
                    break;
                case MSG_WHAT_CANCEL_CALIBRATION:
                    activity.tracker.cancelCalibration();
                    break;
                case MSG_WHAT_LOCK:
                    activity.startActivity(new Intent(activity, LockScreenActivity.class));
                    break;
                // The connection check can block, so it runs on detectionExecutor; each time it
                // reports a disconnect the message is queued again 500 ms later, so checking
                // repeats until it returns false.
                case MSG_WHAT_DETECTION_CONNECT:
                    activity.detectionExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean disconnect = TCPServer.getInstance().detectionConnect();
                            if (disconnect) {
                                sendEmptyMessageDelayed(MSG_WHAT_DETECTION_CONNECT, 500);
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Loads the current user's attributes into the grid and starts battery monitoring. It needs
     * rvAttrList, so it runs after initView.
     */
    private void initAttribute() {
        List<NameEntity> list = GreenDaoUtil.getInstance().queryFromNameTable(username, projectName);
        // The list instance is already held by no adapter yet; initAttribute creates the adapter
        // over it, and later user switches clear and refill this same list before notifying the
        // adapter.
        userAttributeList.addAll(list);
        attributeadapter = new ShowUserAttributeAdapter(mContext, userAttributeList);
        rvAttrList.setAdapter(attributeadapter);

        batteryMonitor = new BatteryMonitor(this);
        batteryMonitor.start(new BatteryMonitor.BatteryCallback() {
            @Override
            public void onStatus(int plugged, int level) {
                //电量过低时停止录制
                if (currentRecordStatus == RECORD_RUNNING && plugged == -1 && level < 5) {
                    // With status RUNNING, record takes its stop branch, so recording ends when
                    // the device is unplugged (plugged -1) and the level drops below 5, for
                    // example at level 4.
                    record(null);
                }
            }
        }, 5);
    }

    @Override
    public void onActCreate(Bundle savedInstanceState) {
        // initMethod must run first. It sets username, the handler, the thread pools and the
        // encoder managers that initView and initAttribute use. The TCP and UDP servers start only
        // in standard mode.
        mContext = this;
        // A translucent window format and the keep-screen-on flag are set before any views or
        // surfaces are created.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initMethod();
        initView();
        if (standardMode) {
            initServer();
        }
        initAttribute();

    }

    /**
     * The TCP listener is registered before either server starts, so connect and disconnect events
     * from the first client reach onConnectListener.
     */
    private void initServer() {
        SocketManage.getInstance().setTcpListener(onConnectListener);
        SocketManage.getInstance().startUDPServer(this);
        SocketManage.getInstance().startTCPServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag lets onHandleFrontImage resume pushing preview frames.
        onPause = false;
        Log.i(TAG, "onResume: ");
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so preview frames stop being pushed as early as possible.
        onPause = true;
        super.onPause();
        Log.i(TAG, "onPause: ");
    }

    /**
     * Reads the saved settings, creates the handler, JSON writer, timer helper and Data object,
     * makes sure the project has at least one user row, registers the crash hooks and prepares
     * both frame pools and the video encoder format. The encoder format must be set here because
     * encoders are registered later and the first registered one starts encoding.
     */
    private void initMethod() {

        externalFileName = projectName;
        detectionExecutor = Executors.newSingleThreadExecutor();
        darkMode = SetUtil.getInstance().getSetType("darkMode");
        Data pixel = SetUtil.getInstance().getPixel();
        // The frame rate from settings becomes the global encoder rate; req_start replaces it with
        // MsgUtil.REMOTE_FRAME.
        MsgUtil.FRAME = pixel.getVideo_fps();
        pixelList = pixel.getPixelList();
        Log.e(TAG, "pixewidth:" + cameraWidth + "   height:" + cameraHeight + "   ,videoFps:" + pixel.getVideo_fps());
        handler = new MyHandler(this);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        filetoJsonUtil = new DatabaseFiletoJsonUtil(mContext);
        filetoJsonUtil.setEnvironment(false);
        timeUtil = new TimeUtil();
        data = new Data();
        username = SetUtil.getInstance().getOtherMessage("username");
        Log.e(TAG, "username:" + username);
        List<UserEntity> userTable = GreenDaoUtil.getInstance().queryFromUserTable(projectName);
        // A project with no users gets the saved user name as its first user row, so later queries
        // for the current user find a match.
        if (userTable.size() == 0) {
            UserEntity userEntity = new UserEntity();
            userEntity.setExperiment_name(projectName);
            userEntity.setName(username);
            GreenDaoUtil.getInstance().insertToUserTable(userEntity);
        }
        GlobalField.userName = username;
        // From here on the application's crash handler calls writeJsonUncompletedCrash,
        // recordUncompletedCrash and saveSqlite on this activity.
        MyApplication.getCrashHandler().setOnCrashHandler(this);

        df = new DecimalFormat("#.00");

        hzMode = SetUtil.getInstance().getSetType("hzMode");
        // Preview and recording each get their own pool, so a slow encoder cannot delay preview
        // rendering and the reverse.
        poolRgbPreview = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(2));
        poolRgbPreview.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
        poolYuvRecord = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(2));
        poolYuvRecord.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
        videoManager = AvcEncoderManager.getInstance();
        // Uses the camera size and the frame rate set just above.
        videoManager.setFormat(cameraWidth, cameraHeight, MsgUtil.FRAME);
        audioManager = AioEncoderManager.getInstance();

    }

    /**
     * Binds the views, registers this object on EventBus (unregistered in onDestroy), sizes the
     * left drawer, wires listeners and chooses the storage root and visible controls for the
     * current mode.
     */
    private void initView() {
        EventBus.getDefault().register(this);
        drawerLayout = findViewById(R.id.video_test_drawer);
        mainView = findViewById(R.id.main_view);
        rvAttrList = findViewById(R.id.rv_attr_list);
        mCreateParticipants = findViewById(R.id.create_participants);
        tvShowParticipants = findViewById(R.id.tv_show_participants);

        mCbSaveEyeImage = findViewById(R.id.cb_save_eye_image);
        mCbSaveEyeImage.setOnCheckedChangeListener(this);

        gazeDisplayView = findViewById(R.id.gaze_view);

        tvIpAddress = findViewById(R.id.tv_ip_address);
        // Shows the device's IP address, which a PC needs to reach the servers.
        tvIpAddress.setText(NetworkUtil.getInstance(this).getIpAddress());
        drawerLayout.setScanScroll(false);
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        videoLeftDrawerLayout = findViewById(R.id.video_left_drawer_layout);
        videoRightDrawerLayout = findViewById(R.id.video_right_drawer_layout);
        videoRightDrawerLayout.setClick(true);
        videoContentFrameParent = findViewById(R.id.video_content_frame_parent);
        videoFramelayout = findViewById(R.id.video_contain_surface);

        dragPositionImage = findViewById(R.id.drag_position_image);
        tvPoint = findViewById(R.id.tv_point);
        tvCalibration = findViewById(R.id.tv_calibration);
        tvCalibration.setText(getResources().getString(R.string.calibration));
        previewContainerLeft = findViewById(R.id.video_previewContainerLeft);
        previewContainerRight = findViewById(R.id.video_previewContainerRight);
        //获取屏幕尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // The left drawer is sized to the full screen, so the eye previews cover the whole display
        // when it opens.
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) videoLeftDrawerLayout.getLayoutParams();
        layoutParams.height = screenHeight;
        layoutParams.width = screenWidth;
        videoLeftDrawerLayout.setLayoutParams(layoutParams);

        menuBar = new MenuBar(mContext);
        menuBar.initEvent(drawerLayout);

        calibrationScore = findViewById(R.id.calibration_score);

        imageViewVideoRecord = findViewById(R.id.video_record);
        ivShowParticipants = findViewById(R.id.iv_show_participants);
        ivPoint = findViewById(R.id.iv_point);
        llShowParticipants = findViewById(R.id.ll_show_participants);
        llParticipants = findViewById(R.id.ll_participants);
        llPoint = findViewById(R.id.ll_point);
        textViewHint = findViewById(R.id.tv_hint);

        // Must run after drawerLayout and videoLeftDrawerLayout are bound, since it registers the
        // drawer listener on them.
        openLayout();

        // The initial score row has three entries, matching the default amount of 3.
        initRecyclerView(calibrationScore, 3);

        videoContentFrameParent.setOnTouchListener(this);
        mCreateParticipants.setOnClickListener(this);
        dragPositionImage.setOnClickListener(this);
        tvCalibration.setOnClickListener(this);
        tvShowParticipants.setOnClickListener(this);
        tvPoint.setOnClickListener(this);
        ivShowParticipants.setOnClickListener(this);
        ivPoint.setOnClickListener(this);
        imageViewVideoRecord.setImageResource(R.drawable.record_start);
        tvShowParticipants.setText(subUsername(username));

        // The surface view is only created here; openFrontVideo attaches it to videoFramelayout
        // once the tracker is ready.
        surfaceFilllib = new SurfaceDisplay();
        playSurfaceView = new PlaySurfaceView(this);
        playSurfaceView.setSurfaceListener(listener);
        // Standard mode saves eye images by default and stores under one root; quick mode hides
        // the participant controls and the checkbox and stores under another root, and several
        // eye-data and gaze paths return early in that mode.
        if (standardMode) {
            isSaveEyeImage = true;
            rootPath = "SiB_project";
        } else {
            mCbSaveEyeImage.setEnabled(false);
            mCbSaveEyeImage.setVisibility(View.GONE);
            llParticipants.setVisibility(View.GONE);
            rvAttrList.setVisibility(View.GONE);
            rootPath = "SiB_quick_start";
        }
    }

    /**
     * Formats a millisecond timestamp with sdf, for example the record start time stored as the
     * test time.
     */
    private String transformTime(long time) {
        return sdf.format(new Date(time));
    }

    /**
     * 录制点击事件
     *
     * @param view
     */
    public void record(View view) {
        // Toggles recording: a stopped recorder starts after its checks pass, a running one stops
        // and writes its database row.
        Log.e(TAG, "录制点击事件");
        if (currentRecordStatus == RECORD_STOP) {
            // Recording needs a connected camera (state 1) and a user name that is a single path
            // segment.
            if (cameraConnectState != 1) {
                sendToast(mContext.getString(R.string.connectCamera));
                return;
            }
            if (!isSingleFileName(String.valueOf(username))) {
                sendToast(mContext.getString(R.string.createFailure));
                return;
            }
            // The button stays unclickable until the third timer tick, about three seconds after
            // start, so a quick second tap cannot stop a recording that has just begun.
            imageViewVideoRecord.setClickable(false);
            hint = TimeUtil.secondToTime(0);
            // Drops queued hints, calibration and gaze messages so nothing from before overwrites
            // the recording display.
            handler.removeCallbacksAndMessages(null);
            mCbSaveEyeImage.setEnabled(false);
            startRecordTimeStamp = System.currentTimeMillis();
            // The formatted start time is stored globally and becomes part of the folder name,
            // giving folders such as name_time for each recording.
            String localTestStartTs = filetoJsonUtil.getTimeFormatAndSave(startRecordTimeStamp);
            GlobalField.localTestStartTs = localTestStartTs;
            middleFileName = username + "_" + localTestStartTs;
            Log.e(TAG, "record: 开始");

            handler.removeCallbacksAndMessages(null);
            imageViewVideoRecord.setImageResource(R.drawable.record_stop);
            // Encoders are registered before the status becomes RUNNING. The YUV thread therefore
            // sees the transition only when the encoders can accept frames, and it records the
            // first-frame timestamp at that point. If no file could be made, recording does not
            // start and the button is as before.
            if (!startRecord()) {
                // On failure the button image and the checkbox are put back as they were before
                // the tap.
                imageViewVideoRecord.setImageResource(R.drawable.record_start);
                imageViewVideoRecord.setClickable(true);
                mCbSaveEyeImage.setEnabled(standardMode);
                return;
            }
            if (standardMode) {
                startSaveEyeImage();
            }

            // Set only after the encoders are registered and image saving has started.
            currentRecordStatus = RECORD_RUNNING;

            // Motion data starts with the recording so each JSON record can carry it; the stop
            // branch unregisters it first.
            registerHardData();
            timerLoop();
        } else if (currentRecordStatus == RECORD_RUNNING) {
            unRegisterHardData();
            // Changing the status before stopRecord makes the eye-data callback stop appending
            // JSON bodies and the YUV thread see the stop before the JSON end is written.
            currentRecordStatus = RECORD_STOP;
            // Subscribers receive the final elapsed time; the posted Runnable then clears it.
            EventBus.getDefault().post(timeEntity);
            Log.e(TAG, "record: 暂停");
            //停止timerTask
            timerTerminal();
            if (standardMode) {
                mCbSaveEyeImage.setEnabled(true);
            }
            stopRecord();
            // Uses the same isSaveEyeImage value as start, since the checkbox was disabled while
            // recording.
            stopSaveEyeImage();
            String middleName = externalFileName + "/" + middleFileName;
            Log.e(TAG, "stopRecord: " + middleName);
            // Posted so the button reset runs after any messages already queued on the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    timeEntity.setTime("");
                    imageViewVideoRecord.setImageResource(R.drawable.record_start);
                    imageViewVideoRecord.setClickable(true);
                }
            });
            // Stores the elapsed time held in hint when recording stopped.
            saveSqlite(middleName);
        }
    }

    /**
     * Rejects names containing '/' or the platform separator, so a name such as "a/b" cannot
     * create nested folders inside the recording root.
     */
    private static boolean isSingleFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    private void saveSqlite(String middleName) {
        RecordEntity recordTable = new RecordEntity();
        // The stored path is rootPath/externalFileName/middleFileName, the same folder that
        // startRecord creates.
        recordTable.setSavePath(rootPath + "/" + middleName);
        // The video time is the last elapsed-time text, and the test time is the start formatted
        // as date and time.
        recordTable.setVideoTime(hint);
        recordTable.setTestTime(transformTime(startRecordTimeStamp));
        recordTable.setUserName(username);
        recordTable.setExperiement_name_key(projectName);
        GreenDaoUtil.getInstance().insertToRecordTable(recordTable);
    }

    /**
     * 开始录制
     */
    private boolean startRecord() {

        // Clears the crash flags left by an earlier interrupted recording.
        isLauncherSave = false;
        jsonCrash = false;
        // The MP4 takes the folder's name, so each recording folder holds one video named after
        // it.
        String videoFileName = middleFileName + ".mp4";
        textViewHint.setText("");
        file = null;
        try {
            // Creates rootPath/externalFileName/middleFileName/<middleFileName>.mp4. If this
            // throws, the exception is logged, a toast is shown only for missing permission or
            // missing free space, and false is returned.
            file = FileUtil.createFile(this, false, rootPath + "/" + externalFileName + "/" + middleFileName, videoFileName, 1074000000L);
            filePathHint = file.getPath();
            // One muxer is shared by the audio and video encoders, so both tracks end up in the
            // same MP4 file.
            MediaMuxerWrapper mediaMuxerWrapper = new MediaMuxerWrapper(file);
            aioToMP4Encoder = new AioToMP4Encoder(mediaMuxerWrapper);
            avcToMP4Encoder = new AvcToMP4Encoder(mediaMuxerWrapper);

            // Once registered, the managers report a job count above zero and putFrameToEncoder
            // starts passing YUV frames to the video encoder.
            audioManager.register(aioToMP4Encoder);
            videoManager.register(avcToMP4Encoder);
            if (standardMode) {
                // Only standard mode writes the JSON head; onEyeData then appends body records
                // while recording and stopRecord writes the end.
                filetoJsonUtil.writeJsonHead(username, rootPath);
            }
            return true;
        } catch (FileUtil.NoExternalStoragePermissionException e) {
            e.printStackTrace();
            sendToast(mContext.getString(R.string.permissionDenied));
        } catch (FileUtil.NoExternalStorageMountedException e) {
            e.printStackTrace();
        } catch (FileUtil.DirHasNoFreeSpaceException e) {
            e.printStackTrace();
            sendToast(mContext.getString(R.string.createFailure));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Stops a running recording as the record button does, on the main thread.
     */
    private void postStopRecording() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The status is checked again when the Runnable runs, because it may have changed
                // between posting and running.
                if (currentRecordStatus == RECORD_RUNNING) {
                    record(null);
                }
            }
        });
    }

    /**
     * 结束录制
     */
    private void stopRecord() {
        // Returns early if no MP4 encoder was ever created.
        if (aioToMP4Encoder == null) {
            return;
        }
        // Unregistering stops frames reaching the MP4 encoders; the media scan and broadcast then
        // make the new file visible to media apps.
        audioManager.unRegister(aioToMP4Encoder);
        videoManager.unRegister(avcToMP4Encoder);
        if (file != null) {
            MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            mContext.sendBroadcast(intent);
        }
        //时长赋值，此代码一定要在writeJsonEnd()前面，否则导致时长为00:00:00
        data.setHint(hint);
        if (standardMode) {
            filetoJsonUtil.writeJsonEnd(data);
        }
    }


    /**
     * Formats the elapsed seconds, shows them in a larger font and posts them on EventBus; a tick
     * arriving after the stop leaves the display unchanged.
     */
    private void updateHintTime(long second) {
        if (currentRecordStatus == RECORD_RUNNING) {
            hint = TimeUtil.secondToTime(second);
            textViewHint.setTextSize(25);
            textViewHint.setText(hint);
            if (timeEntity == null) {
                timeEntity = new TimeEntity();
            }
            timeEntity.setTime(hint);
            EventBus.getDefault().post(timeEntity);

        }
    }


    private void timerLoop() {
        // interval(1, 1) emits 0 after one second, 1 after two and so on, and accept shows value +
        // 1, so the display reads one second at the first tick. Ticks are dropped while not
        // recording, and of the two observeOn calls the last one decides the thread, so accept
        // runs on the main thread.
        timerDisposable = Observable
                .interval(1, 1, TimeUnit.SECONDS)
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        if (currentRecordStatus == RECORD_RUNNING) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Tick 2 arrives about three seconds after start; record disabled the
                        // button until then.
                        if (aLong == 2) {
                            imageViewVideoRecord.setClickable(true);
                        }
                        updateHintTime(aLong + 1);
                    }
                });
    }

    /**
     * Ends the elapsed-time ticks; safe to call when no timer was started because of the null
     * check.
     */
    private void timerTerminal() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
    }

    /**
     * Sends the text as a message so callers on SDK or socket threads can update the hint; the
     * text appears when the handler processes it.
     */
    private void updateHintToUser(String content) {
        Message message = handler.obtainMessage();
        message.what = MSG_WHAT_TEXTVIEW_HINT;
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Written by the surface callbacks and read in poolRgbPreview tasks, which push frames only
     * while it is true.
     */
    private boolean isSurfaceValid = false;

    /**
     * retrieves preview pushed by the front camera and renders it on the surface
     *
     * @param image     image data
     * @param width     image width
     * @param height    image height
     * @param timeStamp camera timestamp
     */
    public void onHandleFrontImage(byte[] image, int width, int height, long timeStamp) {
        // Preview frames are dropped while the activity is paused or the eye preview drawer covers
        // the screen.
        if (onPause || leftDrawerOpen) {
            return;
        }
        // The image array is captured by the task; with DiscardOldestPolicy a backlog loses its
        // oldest frames first.
        poolRgbPreview.execute(new Runnable() {
            @Override
            public void run() {
                //渲染时,放入前视摄像头数据
                if (isSurfaceValid) {
                    surfaceFilllib.push(image);
                }
            }
        });
    }

    private void onHandleYUVImage(byte[] image, int width, int height, long timeStamp) {
        // The status is read once so the transition check and the stored state use the same value
        // even if another thread changes it meanwhile.
        int recordStatus = currentRecordStatus;
        if (recordStatus != lastRecordState) {
            lastRecordState = recordStatus;
            // On a STOP to RUNNING change the first frame seen after it stores its camera
            // timestamp as the recording's first-frame time; on a change back to STOP the save
            // path is shown. lastRecordState starts as STOP, so nothing is shown when the app
            // opens.
            if (lastRecordState == RECORD_RUNNING) {
                data.setFirst_frame_tsp(timeStamp);
            } else {
                LogUtil.e(RECORD_TAG, "-------------------shut down     " + Thread.currentThread().getName());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No path is shown until some recording has created a file.
                        if (filePathHint == null) {
                            return;
                        }
                        textViewHint.setTextSize(15);
                        textViewHint.setText(mContext.getString(R.string.savePath) + "：" + filePathHint);
                    }
                });
            }
        }
        // Every YUV frame is queued regardless of status; putFrameToEncoder drops it unless an MP4
        // or RTP encoder is registered, so streaming to a PC works without recording.
        poolYuvRecord.execute(new Runnable() {
            @Override
            public void run() {
                putFrameToEncoder(image, width, height, timeStamp);
            }
        });
    }

    private void putFrameToEncoder(byte[] image, int width, int height, long timeStamp) {
        // A job count of zero means no encoder is registered, and the frame is discarded.
        if (videoManager != null && videoManager.getJobCount() > 0) {
            videoManager.enqueueYUVToBuffer(image, width, height, timeStamp);
        }
    }


    private void initRecyclerView(RecyclerView rv, int status) {
        // calibrationScoreSelect refills the same scoreList instance. The adapter created on the
        // first call keeps that reference, so later calls only need notifyDataSetChanged.
        scoreList = calibrationScoreSelect(status);
        if (calibrationScoreAdapter == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rv.setLayoutManager(linearLayoutManager);
            calibrationScoreAdapter = new CalibrationScoreAdapter(mContext, scoreList);
            rv.setAdapter(calibrationScoreAdapter);
        } else {
            calibrationScoreAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refills scoreList in place: SCORE_THREE gives entries 1, 2 and 3, SCORE_ONE gives entry 1,
     * each with state 0; any other value leaves the list unchanged.
     */
    private List<CalibrationScoreEntity> calibrationScoreSelect(int status) {
        switch (status) {
            case SCORE_THREE:
                scoreList.clear();
                for (int i = 1; i < 4; i++) {
                    CalibrationScoreEntity entity = new CalibrationScoreEntity(i, 0);
                    scoreList.add(entity);
                }
                break;
            case SCORE_ONE:
                scoreList.clear();
                CalibrationScoreEntity entity = new CalibrationScoreEntity(1, 0);
                scoreList.add(entity);
                break;
            default:
                break;
        }
        return scoreList;
    }

    /**
     * 设置回调，获取眼动数据
     */
    @Override
    public void registerGazeCallback() {
        // Does nothing until the tracker exists.
        if (isTrackerNull()) {
            return;
        }

        // Tracking is started with the saved user's calibration, if the SDK knows that user,
        // before the gaze callback is set.
        startTrackingWithExistUserInfo();
        // The camera size passed here is the frame size the SDK reports gaze coordinates against.
        tracker.setEyeGazeCallback(cameraWidth, cameraHeight, new EyeDataCallback() {

            EyeToJson eyeToJson = new EyeToJson();

            @Override
            public void onEyeData(EyeData eyeData) {
                // Quick mode ignores eye data entirely: no gaze display and no JSON.
                if (!standardMode) {
                    return;
                }
                //转换为左上角
                getSdkPixel(eyeData);
                // getSdkPixel changed eyeData in place, so the gaze view and the JSON both receive
                // the normalized recommended point.
                if (gazeDisplayView.getVisibility() == View.VISIBLE) {
                    setGazeInfo(eyeData);
                }
                // One EyeToJson object is refilled by setEyeData for every sample and passed to
                // writeJsonBody.
                if (currentRecordStatus == RECORD_RUNNING) {
                    setEyeData(eyeData);
                    filetoJsonUtil.writeJsonBody(eyeToJson);
                }
            }

            // Horizontal gaze origin of each eye, or 0 when the SDK marks that eye's pupil
            // distance invalid.
            float cLPD;
            float cRPD;

            /**
             * 保存json数据
             * @param eyeData
             */
            private void setEyeData(EyeData eyeData) {
                float x = eyeData.getLeftGaze().getGazePoint().getX();
                float y = eyeData.getLeftGaze().getGazePoint().getY();
                float rX = eyeData.getRightGaze().getGazePoint().getX();
                float rY = eyeData.getRightGaze().getGazePoint().getY();
                //为了统一识别数据，归一化
                float normalizeX = x / cameraWidth + 0.5f;
                // For example an x of 0 with a width of 1280 becomes 0.5, and -640 becomes 0.
                float normalizeY = y / cameraHeight + 0.5f;
                float rnormalizeX = rX / cameraWidth + 0.5f;
                float rnormalizeY = rY / cameraHeight + 0.5f;
                // These setters change the sample itself, so the left and right points read back
                // below are already normalized.
                eyeData.getLeftGaze().getGazePoint().setX(normalizeX);
                eyeData.getLeftGaze().getGazePoint().setY(normalizeY);
                eyeData.getRightGaze().getGazePoint().setX(rnormalizeX);
                eyeData.getRightGaze().getGazePoint().setY(rnormalizeY);


                // The most recent motion sample is attached; it is whatever onHardData stored
                // last.
                eyeToJson.setMpuData(cMpuData);
                eyeToJson.setTimestmp(eyeData.getTimestamp());
                eyeToJson.setRecomValid(eyeData.getRecomGaze().gazePointIsValid());
                eyeToJson.setRecomPoint(eyeData.getRecomGaze().getGazePoint());
                eyeToJson.setGazePoint0(eyeData.getLeftGaze().getGazePoint());
                eyeToJson.setGazePoint1(eyeData.getRightGaze().getGazePoint());

                // The low part of the code is 4 when both eyes are valid, 1 for left only, 2 for
                // right only, and 16 times the recommend value is added; both valid with recommend
                // 1 gives 4 + 16 = 20.
                if (eyeData.getLeftGaze().gazePointIsValid() && eyeData.getRightGaze().gazePointIsValid()) {
                    eyeToJson.setGazeValid(4 + 16 * eyeData.getRecommend());
                } else {
                    if (eyeData.getLeftGaze().gazePointIsValid()) {
                        eyeToJson.setGazeValid(1 + 16 * eyeData.getRecommend());
                    } else if (eyeData.getRightGaze().gazePointIsValid()) {
                        eyeToJson.setGazeValid(2 + 16 * eyeData.getRecommend());
                        // With only the right eye valid its point is copied into slot 0, so slot 0
                        // holds the valid eye's point.
                        eyeToJson.setGazePoint0(eyeData.getRightGaze().getGazePoint());
                    }
                }
                eyeToJson.setPupilCenter0(eyeData.getLeftPupil().getPupilCenter());
                eyeToJson.setPupilCenter1(eyeData.getRightPupil().getPupilCenter());
                // Radius is half the diameter in millimetres, for example 4 mm gives 2.
                eyeToJson.setPupilRadius0(eyeData.getLeftPupil().getPupilDiameterMM() / 2);
                eyeToJson.setPupilRadius1(eyeData.getRightPupil().getPupilDiameterMM() / 2);
                eyeToJson.setlPupilDiameter(eyeData.getLeftPupil().getPupilDiameter());
                eyeToJson.setlPupilDiameterMM(eyeData.getLeftPupil().getPupilDiameterMM());
                eyeToJson.setrPupilDiameter(eyeData.getRightPupil().getPupilDiameter());
                eyeToJson.setrPupilDiameterMM(eyeData.getRightPupil().getPupilDiameterMM());
                if (eyeData.getLeftPupil().pupilDistanceIsValid()) {
                    cLPD = eyeData.getLeftGaze().getGazeOrigin().getX();
                } else {
                    cLPD = 0;
                }
                if (eyeData.getRightPupil().pupilDistanceIsValid()) {
                    cRPD = eyeData.getRightGaze().getGazeOrigin().getX();
                } else {
                    cRPD = 0;
                }

                eyeToJson.setlPupilCenterX(cLPD);
                eyeToJson.setrPupilCenterX(cRPD);

                // Eye validity is 4 when both pupil centres are valid; otherwise it falls back to
                // gaze validity, 1 for the left eye and 2 for the right, in which case the right
                // pupil's centre and radius replace slot 0, and 0 when neither is valid.
                if (eyeData.getLeftPupil().pupilCenterIsValid() && eyeData.getRightPupil().pupilCenterIsValid()) {
                    eyeToJson.setEyeValid(4);
                } else if (eyeData.getLeftGaze().gazePointIsValid()) {
                    eyeToJson.setEyeValid(1);
                } else if (eyeData.getRightGaze().gazePointIsValid()) {
                    eyeToJson.setEyeValid(2);
                    eyeToJson.setPupilCenter0(eyeData.getRightPupil().getPupilCenter());
                    eyeToJson.setPupilRadius0(eyeData.getRightPupil().getPupilDiameterMM() / 2);
                } else {
                    eyeToJson.setEyeValid(0);
                }

                EyeExData leftExData = eyeData.getLeftExData();
                EyeExData rightExData = eyeData.getRightExData();
                // The SDK's extra per-eye values are copied into EyeExDataPc objects for the JSON
                // record.
                eyeToJson.setLeftExData(new EyeExDataPc(leftExData.getEyeDataExBitMask(), leftExData.getBlink(),
                        leftExData.getOpenness(), leftExData.getEyelidUp(),
                        leftExData.getEyelidDown()));
                eyeToJson.setRightExData(new EyeExDataPc(rightExData.getEyeDataExBitMask(), rightExData.getBlink(),
                        rightExData.getOpenness(), rightExData.getEyelidUp(),
                        rightExData.getEyelidDown()));
                eyeToJson.setGazeVectorLeft(eyeData.getLeftGaze().getGazeDirection());
                eyeToJson.setGazeVectorRight(eyeData.getRightGaze().getGazeDirection());
            }
        });
    }

    /**
     * Number of failed points in the current calibration, reset when one starts; it picks the
     * score and the gaze dot colour after completeCali.
     */
    int calibrationFailedNum;

    /**
     * Sets the image callback, so frames start flowing, and attaches the preview surface view
     * once; the parent check keeps a second call from adding it again, and the add is posted to
     * the handler so the view change runs on its thread.
     */
    @Override
    public void openFrontVideo() {
        //前视摄像头渲染
        if (isTrackerNull()) {
            return;
        }

        tracker.setImageCallback(imageCallback);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (playSurfaceView.getParent() == null) {
            playSurfaceView.setLayoutParams(params);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    videoFramelayout.addView(playSurfaceView);
                }
            });
        }
    }

    /**
     * 加载眼图预览
     */
    private void openEyeVideo() {
        // Setting the flag first makes imageCallback start drawing eye frames and
        // onHandleFrontImage stop pushing preview frames.
        leftDrawerOpen = true;
        // Previews are made lazily and reused while they exist; closeEyeVideo nulls them, so each
        // opening after a close creates new ones.
        if (mLeftEyePreview == null) {
            mLeftEyePreview = new ASeeSurfaceView(this);
        }
        if (mRightEyePreview == null) {
            mRightEyePreview = new ASeeSurfaceView(this);
        }

        RelativeLayout.LayoutParams relativeLayoutParamsLeft = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayoutParamsLeft.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout.LayoutParams relativeLayoutParamsRight = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayoutParamsRight.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Only views without a parent are added, so a repeated open does not add the same view
        // twice.
        if (mLeftEyePreview.getParent() == null) {
            mLeftEyePreview.setLayoutParams(relativeLayoutParamsLeft);
            previewContainerLeft.addView(mLeftEyePreview);
        }
        if (mRightEyePreview.getParent() == null) {
            mRightEyePreview.setLayoutParams(relativeLayoutParamsRight);
            previewContainerRight.addView(mRightEyePreview);
        }

        Log.w(TAG, "hzMode:" + hzMode);
        if (isTrackerNull()) {
            return;
        }
        // The callback is set again so eye images keep arriving to the new previews.
        tracker.setImageCallback(imageCallback);
    }

    private void closeEyeVideo() {
        // The flag is cleared before the references are dropped, so imageCallback stops drawing
        // into these views. The views are closed and removed, so the next opening does not stack
        // new previews over old ones.
        leftDrawerOpen = false;
        if (mLeftEyePreview != null) {
            mLeftEyePreview.close();
            // Both previews are created and nulled together in this class, so the left check
            // covers the right one.
            mRightEyePreview.close();
            previewContainerLeft.removeView(mLeftEyePreview);
            previewContainerRight.removeView(mRightEyePreview);
        }
        mLeftEyePreview = null;
        mRightEyePreview = null;
    }

    /**
     * Consecutive invalid recommended gaze samples; any valid sample sets it back to 0.
     */
    private int inValidCount;

    /**
     * Moves the gaze dot to the recommended point and, while an RTP encoder exists, sends the
     * sample as JSON over TCP. Invalid samples are absorbed so a short dropout does not hide the
     * dot.
     */
    private void setGazeInfo(EyeData eyeData) {

        if (eyeData.getRecomGaze().gazePointIsValid()) {
            inValidCount = 0;

            gazeXUpdate = eyeData.getRecomGaze().getGazePoint().getX();
            gazeYUpdate = eyeData.getRecomGaze().getGazePoint().getY();
            if (rtpEncoder != null) {
                // The sample is serialized after getSdkPixel, so the PC receives normalized
                // coordinates.
                String eyeDataJson = gson.toJson(eyeData,EyeData.class);
                SocketManage.getInstance().sendTCPEyeInfo(eyeDataJson.getBytes());
            }
        } else {
            //连续10次无效后，只隐藏一次注视点
            if (inValidCount < 10) {
                // Counts 0 to 9 are only incremented, reaching 10; at 10 the dot is hidden once
                // and the count becomes 11; above 10 nothing happens, so the dot is hidden on the
                // eleventh invalid sample in a row.
                inValidCount++;
                return;
            } else if (inValidCount > 10) {
                return;
            } else {
                gazeXUpdate = -200f;
                gazeYUpdate = -200f;

                //send invalid data to PC
                eyeData.getRecomGaze().getGazePoint().setX(0);
                // The PC receives 0, 0, 0 for a hidden gaze point.
                eyeData.getRecomGaze().getGazePoint().setY(0);
                eyeData.getRecomGaze().getGazePoint().setZ(0);

                if (rtpEncoder != null) {
                    String eyeDataJson = gson.toJson(eyeData,EyeData.class);
                    SocketManage.getInstance().sendTCPEyeInfo(eyeDataJson.getBytes());
                }

                inValidCount++;
            }
        }
        if (pointF == null) {
            pointF = new PointF();
        }

        pointF.x = gazeXUpdate;
        pointF.y = gazeYUpdate;
        // The reused point object is handed to the gaze view with the new coordinates.
        gazeDisplayView.setGazeLocal(pointF);
    }


    /**
     * 点评分中绿点的显示
     */
    private void displayGazePoint() {
        // Quick mode never shows the gaze view.
        if (!standardMode) {
            return;
        }
        if (gazeDisplayView.getVisibility() == View.GONE) {
            gazeDisplayView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * RGB24转YUV420
     *
     * @param image  byte[]
     * @param width  int
     * @param height int
     */
    public byte[] javaRgbToYuv420(byte[] image, int width, int height) {
        // Two steps: the packed RGB24 bytes are unpacked into int pixels, then those pixels are
        // converted to YCbCr 4:2:0 bytes.
        final int[] pixels = RGBTraslateYUVUtils.rgb24ToPixel(image, width, height);
        return RGBTraslateYUVUtils.rgb2YCbCr420(pixels, width, height);
    }

    /**
     * Registers the listener that links the left drawer to the eye previews: opening it shows the
     * eye previews and hides the gaze view, remembering whether it was visible; closing it removes
     * the previews and restores the gaze view.
     */
    private void openLayout() {
        if (drawerLayout.isDrawerOpen(videoLeftDrawerLayout)) {
            drawerLayout.openDrawer(videoLeftDrawerLayout);
        } else {
            drawerLayout.closeDrawer(videoLeftDrawerLayout);
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerView.getId() == R.id.video_left_drawer_layout) {
                    // 左边菜单打开，开启眼动pattern
                    openEyeVideo();
                    // caliVisible is set inside the posted Runnable, together with hiding the
                    // view.
                    if (gazeDisplayView.getVisibility() == View.VISIBLE) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                caliVisible = true;
                                gazeDisplayView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        caliVisible = false;
                    }
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView.getId() == R.id.video_left_drawer_layout) {
                    //左边菜单关闭，关闭眼动pattern
                    closeEyeVideo();
                    // Restores the dot through the same message as after calibration; in quick
                    // mode that message does nothing.
                    if (caliVisible) {
                        handler.sendEmptyMessage(MSG_WHAT_DISPLAY_GAZE);
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_participants:
                // Creating, switching or recalibrating is refused while recording or calibrating,
                // with a toast for each case.
                if (currentRecordStatus == RECORD_RUNNING) {
                    Toast.makeText(mContext, getResources().getString(R.string.runningNotAllow), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isStartCalibration) {
                    Toast.makeText(mContext, getResources().getString(R.string.calibrateNotAllow), Toast.LENGTH_SHORT).show();
                    return;
                }

                attributesFragment = new AttributesFragment();
                attributesFragment.setDismissListener(this);
                attributesFragment.show(getSupportFragmentManager(), "attributes");
                break;

            case R.id.tv_show_participants:
            case R.id.iv_show_participants:
                if (currentRecordStatus == RECORD_RUNNING) {
                    Toast.makeText(mContext, getResources().getString(R.string.runningNotAllow), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isStartCalibration) {
                    Toast.makeText(mContext, getResources().getString(R.string.calibrateNotAllow), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The popup is built once, with the width of the participant row at the first tap,
                // and reused afterwards.
                if (listItemPop == null) {
                    CustomPopWindow.Builder popWindowBuilder = new CustomPopWindow.Builder<ListItemStylePop>(this)
                            //显示的布局
                            .setContentView(R.layout.pop_username_view)
                            //设置宽度，PX为单位
                            .setWidth(llShowParticipants.getWidth())
                            .putParams("projectname", projectName)
                            .putParams("userName", username);
                    listItemPop = new ListItemStylePop(popWindowBuilder);
                }
                listItemPop.showAsDropDown(llShowParticipants, 0, 0, 0);
                break;
            case R.id.iv_point:
            case R.id.tv_point:
                if (currentRecordStatus == RECORD_RUNNING) {
                    Toast.makeText(mContext, getResources().getString(R.string.runningNotAllow), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isStartCalibration) {
                    Toast.makeText(mContext, getResources().getString(R.string.calibrateNotAllow), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (pointListStypePop == null) {
                    CustomPopWindow.Builder popWindowBuilder = new CustomPopWindow.Builder<PointListStypePop>(this)
                            //显示的布局
                            .setContentView(R.layout.pop_point_item)
                            //设置宽度，PX为单位
                            .setWidth(llPoint.getWidth());
                    pointListStypePop = new PointListStypePop(popWindowBuilder);
                    pointListStypePop.setOnUpdateListener(this);
                }

                // The label is compared literally with "1 point", the text set by updateOneCalib
                // and req_start_calib, so the popup opens with the current choice.
                if (tvPoint.getText().toString().equals("1 point")) {
                    pointListStypePop.showAsDropDown(tvPoint, 0, 0, 0, 1);
                } else {
                    pointListStypePop.showAsDropDown(tvPoint, 0, 0, 0, 3);
                }
                break;

            case R.id.drag_position_image:
                // imageX and imageY are the marker's centre from the last two-finger drag, or 0
                // before any drag.
                dragPosition(imageX, imageY);
                break;

            case R.id.tv_calibration:
                // The calibration button works as a toggle: cancel while calibrating, start
                // otherwise, refused while recording.
                if (currentRecordStatus == RECORD_RUNNING) {
                    Toast.makeText(mContext, getResources().getString(R.string.runningNotAllow), Toast.LENGTH_SHORT).show();
                } else if (isStartCalibration) {
                    cancelCalibWrap();
                    tvCalibration.setText(getResources().getString(R.string.calibration));
                } else {
                    if (cameraConnectState == 1) {
                        textViewHint.setText("");
                        tvCalibration.setText(getResources().getString(R.string.cancle));
                        // The record button is hidden until calibration completes or is cancelled,
                        // when the completion message shows it again.
                        calibrationSuccess = false;
                        isStartCalibration = true;
                        calibrationFailedNum = 0;
                        // The score starts at 10 and is lowered in onFinishCalPoint according to
                        // the failed points.
                        score = 10;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageViewVideoRecord.setVisibility(View.GONE);
                            }
                        });
                        int startCode = tracker.startCalibration(amount, username);
                        if (startCode != 0) {
                            sendToast(mContext.getString(R.string.startCaliFailed) + startCode);
                            return;
                        }
                        // The default calibration spans the camera frame centred on the origin;
                        // for 1280 by 720 that is x from -640 to 640 and y from -360 to 360.
                        int defaultCali = tracker.setDefaultCalibration(-cameraWidth / 2, cameraWidth / 2, -cameraHeight / 2, cameraHeight / 2);
                        if (defaultCali != 0) {
                            sendToast(mContext.getString(R.string.startCaliFailed) + defaultCali);
                            return;
                        }

                        // Reached only when both SDK calls returned 0.
                        prepareCali();
                    } else {
                        sendToast(mContext.getString(R.string.connectCamera));
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * 校准前的提示与界面准备
     */
    private void prepareCali() {
        textViewHint.setTextSize(20);
        // The start text is sent as a message while the clear below runs at once, so on the
        // handler's thread the text is cleared first and the start text then appears.
        updateHintToUser(mContext.getString(R.string.startCali));
        textViewHint.setText("");
        // In control mode the PC supplies point positions, so the drag marker stays hidden.
        if (isControlMode) {
            dragPositionImage.setVisibility(View.GONE);
        } else {
            dragPositionImage.setVisibility(View.VISIBLE);
        }

        // The next dragPosition increments this to 1 and launches the first point.
        currentCaliPointIndex = 0;
        // This message case does nothing in MyHandler.
        handler.sendEmptyMessageDelayed(MSG_WHAT_HIDE_GAZE_RING, 0);
        showAmount();
    }

    /**
     * Rebuilds the score row for the current amount, resetting every entry's state to 0; an amount
     * other than 1 or 3 leaves it unchanged.
     */
    private void showAmount() {
        if (amount == 3) {
            if (calibrationScore != null) {
                initRecyclerView(calibrationScore, 3);
            }
        }

        if (amount == 1) {
            if (calibrationScore != null) {
                initRecyclerView(calibrationScore, 1);
            }
        }
    }

    /**
     * Starts tracking only when the SDK already holds calibration for the current user.
     */
    private void startTrackingWithExistUserInfo() {
        if (tracker.userExist(username)) {
            startTracking(username);
        }
    }

    /**
     * The new value takes effect at the next recording start and stop, since the checkbox is
     * disabled while recording.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isSaveEyeImage = isChecked;
    }

    /**
     * A failed heartbeat is handled exactly like a TCP disconnect.
     */
    @Override
    public void heartRecv(boolean state) {
        if (!state) {
            onConnectListener.onDisconnect();
        }
    }

    /**
     * Called by the point popup; switching the point count discards the previous calibration
     * result and clears the score row and hint.
     */
    @Override
    public void updateThreeCalib() {
        amount = 3;
        calibrationSuccess = false;
        currentCaliPointIndex = 0;
        initRecyclerView(calibrationScore, amount);
        textViewHint.setText("");
        tvPoint.setText("3 points");
    }

    @Override
    public void updateOneCalib() {
        amount = 1;
        calibrationSuccess = false;
        currentCaliPointIndex = 0;
        initRecyclerView(calibrationScore, amount);
        textViewHint.setText("");
        tvPoint.setText("1 point");
    }

    /**
     * The name chosen in the attributes dialog becomes the current user: saved in settings and
     * globally, tracking restarted with it, the label shortened by subUsername and the attribute
     * grid reloaded.
     */
    @Override
    public void onDismiss(String name) {
        SetUtil.getInstance().save("username", name);
        GlobalField.userName = name;
        username = name;
        startTracking(name);
        tvShowParticipants.setText(subUsername(name));
        userAttributeList.clear();
        List<NameEntity> list = GreenDaoUtil.getInstance().queryFromNameTable(name, projectName);
        userAttributeList.addAll(list);
        attributeadapter.notifyDataSetChanged();
        // The score row is reset as well, since a new user has no results shown yet.
        showAmount();
        if (attributesFragment != null) {
            attributesFragment.dismiss();
        }
    }


    /**
     * 单点校准
     *
     * @param pointIndex
     * @param pointX     x位置，主要是获取到x/viewWidth,主要track传入的是像素点
     * @param pointY     y
     */
    private int startCali(int pointIndex, float pointX, float pointY) {
        // Set before the SDK call so a cancel during this point goes to the SDK.
        isSinglePointCaliIng = true;
        // The fraction is turned into pixels around the frame centre; 0.75 across a width of 1280
        // gives 320.
        PointF sdkPixel = toSdkPixel(pointX, pointY);
        Log.i(TAG, "startCali: pointX:" + sdkPixel.x + "， pointY:" + sdkPixel.y);
        return tracker.calibrationPoint(pointIndex, sdkPixel.x, sdkPixel.y, new CalibrationStatusCallback() {
            @Override
            public void onCalProcess(int index, int count) {
            }

            @Override
            public void onFinishCalPoint(int index, int code) {
                // Cleared here, so cancelCalibWrap asks the SDK to cancel only while a point is in
                // progress.
                isSinglePointCaliIng = false;
                // code 0 means the point succeeded, -2 that calibration was cancelled, and any
                // other value that the point failed.
                Log.e(TAG, "校准完成 code=" + code);
                // In control mode the PC is told each point's result code.
                if (isControlMode) {
                    UDPCmdEntity entity = new UDPCmdEntity();
                    UDPCmdEntity.Arguments arguments = new UDPCmdEntity.Arguments();
                    entity.setMsg_type("notify");
                    entity.setMsg_id("asyn_single_point");
                    arguments.setState(String.valueOf(code));
                    entity.setArguments(arguments);
                    SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                }
                if (code == 0) {
                    // A per-point hint is shown for every point except the last, whose result is
                    // replaced by the completion text below.
                    if (index != amount) {
                        updateHintToUser(index + " " + getString(R.string.pointCalibrationFinish));
                        isAdd = true;
                    }
                    sendCalibrationState(index, 1);

                } else if (code == -2) {
                    Log.e(TAG, "cancel calibration");
                    // A cancel ends calibration through the completion message, hides the marker,
                    // resets the score row and resumes tracking for the current user.
                    Message message = handler.obtainMessage();
                    message.what = MSG_WHAT_CALI_COMP;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("calibrationSuccess", true);
                    message.setData(bundle);
                    handler.sendMessage(message);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dragPositionImage.setVisibility(View.GONE);
                            showAmount();
                        }
                    });
                    startTracking(username);
                    textViewHint.setText("");

                } else {
                    if (index != amount) {
                        updateHintToUser(index + " " + getString(R.string.point_calibration_failed));
                    }
                    // The point's score icon is marked failed and the failure is counted for the
                    // final score.
                    sendCalibrationState(index, -1);
                    isAdd = true;
                    calibrationFailedNum++;
                }
                // After the last point, unless it was cancelled, the SDK computes the calibration.
                // With three points, 0, 1 or 2 failures give scores 10, 7 and 4 with green, orange
                // and red dots; with one point, 0 or 1 failures give 10 or 4; any other count
                // leaves score as it was.
                if (index == amount && code != -2) {
                    calibrationSuccess = false;
                    isAdd = true;
                    updateHintToUser(getString(R.string.computeWaiting));
                    int calibResult = tracker.completeCali();
                    if (calibResult == 0) {
                        Log.e(TAG, "calibration score 计算成功");
                        updateHintToUser(getString(R.string.calibrationSuccess));
                        calibrationSuccess = true;
                        Log.e(TAG, "calibrationFailedNum:" + calibrationFailedNum);
                        if (amount == 3 && standardMode) {
                            if (calibrationFailedNum == 0) {
                                score = 10;
                                gazeDisplayView.setPaintColor(getResources().getColor(R.color.green));
                            } else if (calibrationFailedNum == 1) {
                                gazeDisplayView.setPaintColor(getResources().getColor(R.color.orange));
                                score = 7;
                            } else if (calibrationFailedNum == 2) {
                                gazeDisplayView.setPaintColor(getResources().getColor(R.color.colorRed));
                                score = 4;
                            }
                        } else if (amount == 1 && standardMode) {
                            if (calibrationFailedNum == 0) {
                                score = 10;
                                gazeDisplayView.setPaintColor(getResources().getColor(R.color.green));
                            } else if (calibrationFailedNum == 1) {
                                gazeDisplayView.setPaintColor(getResources().getColor(R.color.colorRed));
                                score = 4;
                            }
                        }
                    } else {
                        Log.e(TAG, "校准失败：" + calibResult);
                        updateHintToUser(getString(R.string.calculateFailed));
                        // On a failed computation tracking resumes with the user's earlier
                        // calibration, if the SDK has one.
                        startTrackingWithExistUserInfo();
                    }

                    // The PC receives the completion code and the same score for both eyes.
                    if (isControlMode) {
                        UDPCmdEntity entity = new UDPCmdEntity();
                        UDPCmdEntity.Arguments arguments = new UDPCmdEntity.Arguments();
                        entity.setMsg_type("notify");
                        entity.setMsg_id("asyn_calib_completed");
                        arguments.setState(calibResult + "");
                        arguments.setLeft_score(String.valueOf(score));
                        arguments.setRight_score(String.valueOf(score));
                        entity.setArguments(arguments);
                        SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                    }
                    if (gazeDisplayView.getVisibility() == View.GONE) {
                        handler.sendEmptyMessage(MSG_WHAT_DISPLAY_GAZE);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageViewVideoRecord.setVisibility(View.VISIBLE);
                        }
                    });
                    // The completion message re-enables the calibration button, hides the marker
                    // and shows the record button.
                    Message message = handler.obtainMessage();
                    message.what = MSG_WHAT_CALI_COMP;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("calibrationSuccess", true);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Sent through the handler so the adapter is changed on the handler's thread.
     */
    private void sendCalibrationState(int index, int state) {
        Message message = handler.obtainMessage();
        message.what = MSG_WHAT_CALI_SCORE;
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putInt("state", state);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * index is 1-based as reported by the SDK, so point 3 updates list entry 2; the list must hold
     * at least index entries.
     */
    private void changeScoreImageStyle(int index, int state) {

        scoreList.get(index - 1).setCalibrationState(state);
        calibrationScoreAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The SDK is released and all encoder jobs cleared before the views and servers are torn
        // down.
        releaseSDK();
        videoManager.clearAll();
        audioManager.clearAll();

        if (currentRecordStatus == RECORD_RUNNING) {
            Log.e(TAG, "onDestroy videoWriter = null");
        }
        EventBus.getDefault().unregister(this);
        // Stops the low-battery check started in initAttribute.
        batteryMonitor.stop();
        // The saved-image parameter objects are recycled only when both have been created.
        if (leftRxLocal != null && rightRxLocal != null) {
            leftRxLocal.recycle();
            rightRxLocal.recycle();
        }
        if (mLeftEyePreview != null) {
            mLeftEyePreview.close();
        }
        if (mRightEyePreview != null) {
            mRightEyePreview.close();
        }
        // Subscribers are told the elapsed time is empty when the activity is destroyed
        // mid-recording.
        if (currentRecordStatus == RECORD_RUNNING) {
            timeEntity.setTime("");
            EventBus.getDefault().post(timeEntity);
            timeEntity = null;
        }
        // Pending messages are dropped and shutdownNow discards queued frames, so no frame tasks
        // run after destroy; a wait for the camera ends.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the thread waiting for the camera in req_start, which then
        // returns without replying.
        poolRgbPreview.shutdownNow();
        poolYuvRecord.shutdownNow();
        executorService.shutdownNow();
        // Only standard mode started the servers, so only standard mode stops them.
        if (standardMode) {
            SocketManage.getInstance().stopUDPService();
            SocketManage.getInstance().stopUDPHeartServer();
            SocketManage.getInstance().stopTCPServer();
            SocketManage.getInstance().closeTcpServer();
        }
        super.onDestroy();
    }

    /**
     * Back and Home are consumed with a toast while recording or in control mode; otherwise the
     * default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            if (currentRecordStatus == RECORD_RUNNING) {
                Toast.makeText(mContext, getResources().getString(R.string.recordingNoAllow), Toast.LENGTH_SHORT).show();
                return true;
            } else if (isControlMode) {
                Toast.makeText(mContext, getResources().getString(R.string.control_not_exist), Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    int lastX, lastY;
    private int pointerCount;

    /**
     * Only two-finger moves drag the calibration marker; every event is consumed by returning
     * true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount = event.getPointerCount();
                if (pointerCount == 2) {
                    float x0 = event.getX(0);
                    float y0 = event.getY(0);
                    float x1 = event.getX(1);
                    float y1 = event.getY(1);
                    float offsetX = x0 - x1;
                    // (x0 - x1) + x1 equals x0, so the drag follows the first pointer; for x0 300
                    // and x1 100 it gives 200 + 100 = 300.
                    lastX = (int) (offsetX + x1);
                    float offsetY = y0 - y1;
                    lastY = (int) (offsetY + y1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                pointerCount = event.getPointerCount();
                if ((pointerCount == 2)) {
                    float x0 = event.getX(0);
                    float y0 = event.getY(0);
                    float x1 = event.getX(1);
                    float y1 = event.getY(1);
                    float offsetX = x0 - x1;
                    int moveX = (int) (offsetX + x1) - lastX;
                    float offsetY = y0 - y1;
                    int moveY = (int) (offsetY + y1) - lastY;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragPositionImage
                            .getLayoutParams();
                    // The marker is kept inside the container: a left margin of 10 moved by -30
                    // gives -20, which is raised to 0, and an edge past the width is pulled back
                    // so the whole marker stays visible.
                    int left = params.leftMargin + moveX;
                    int top = params.topMargin + moveY;
                    int bottom = top + dragPositionImage.getHeight();
                    int right = left + dragPositionImage.getWidth();
                    if (left < 0) {
                        left = 0;
                        right = videoContentFrameParent.getWidth() - dragPositionImage.getWidth();
                    }
                    if (top < 0) {
                        top = 0;
                        bottom = videoContentFrameParent.getHeight() - dragPositionImage.getHeight();
                    }

                    if (right > videoContentFrameParent.getWidth()) {
                        right = videoContentFrameParent.getWidth();
                        left = right - dragPositionImage.getWidth();
                    }
                    if (bottom > videoContentFrameParent.getHeight()) {
                        bottom = videoContentFrameParent.getHeight();
                        top = bottom - dragPositionImage.getHeight();
                    }
                    // drag_position_image
                    params.leftMargin = left;
                    params.topMargin = top;
                    params.bottomMargin = bottom;
                    params.rightMargin = right;
                    dragPositionImage.setLayoutParams(params);
                    // getX without an index reads the first pointer, matching the position stored
                    // at pointer-down.
                    lastX = (int) event.getX();
                    lastY = (int) event.getY();

                    dragPositionImage.postInvalidate();
                    // The centre of the marker in container coordinates is what dragPosition later
                    // sends as the calibration point.
                    imageX = left + (dragPositionImage.getWidth() / 2);
                    imageY = top + (dragPositionImage.getHeight() / 2);

                }
                break;

            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Marker centre from the last drag, used by the marker's click handler.
     */
    float imageX;
    float imageY;

    /**
     * Launches the next calibration point at the given container position as a fraction of the
     * container size; for example a centre at 640 in a container 1280 wide becomes 0.5. It does
     * nothing unless calibrating and the previous point has finished, and once all points are
     * launched it only shows the completion hint.
     */
    private void dragPosition(float viewX, float viewY) {

        if (isStartCalibration) {
            if (isAdd == false) {
                return;
            }
            isAdd = false;
            ++currentCaliPointIndex;
            if (currentCaliPointIndex <= amount) {
                Message message = handler.obtainMessage();
                message.what = MSG_WHAT_CALI_LAUNCH;
                Bundle bundle = new Bundle();
                bundle.putInt("pointIndex", currentCaliPointIndex);
                bundle.putFloat("pointX", viewX / videoContentFrameParent.getWidth());
                bundle.putFloat("pointY", viewY / videoContentFrameParent.getHeight());
                message.setData(bundle);
                handler.sendMessage(message);
                updateHintToUser(currentCaliPointIndex + " " + mContext.getString(R.string.pointStartCalibration));
            } else {
                updateHintToUser(mContext.getString(R.string.completeCalibration));
                isAdd = true;
            }
        }

    }

    private GazeDisplayView gazeDisplayView;

    /**
     * Crash hook: marks recording stopped and the JSON as crashed, stores the elapsed time, and in
     * standard mode stops the JSON writer at once.
     */
    @Override
    public void writeJsonUncompletedCrash() {
        currentRecordStatus = RECORD_STOP;
        jsonCrash = true;
        LogUtil.e(TAG, "writeJsonUncompletedCrash");
        data.setHint(hint);
        if (standardMode) {
            filetoJsonUtil.shutdownNow();
        }
    }

    @Override
    public void recordUncompletedCrash() {
        currentRecordStatus = RECORD_STOP;
        Log.e(TAG, "recordUncompletedCrash videoWriter = null");
    }

    /**
     * Crash hook that marks recording stopped and writes the database row for the current folder.
     */
    @Override
    public void saveSqlite() {
        currentRecordStatus = RECORD_STOP;
        String middleName = externalFileName + "/" + middleFileName;
        saveSqlite(middleName);
    }


    /**
     * Applies darkMode, read from settings or set by translateEnvironment, to the SDK once the
     * tracker exists.
     */
    @Override
    protected void setGamma() {
        if (isTrackerNull()) {
            return;
        }
        Log.e(TAG, "darkMode:" + darkMode);
        tracker.setEnviromentMode(darkMode);

    }

    /**
     * Only stores the sample; the eye-data callback reads it for each JSON record.
     */
    @Override
    protected void onHardData(MpuData mpuData) {
        cMpuData = mpuData;
    }

    /**
     * Camera-failure hook: stops the JSON writer if it is running, marks recording stopped, clears
     * the elapsed time, stops the timer, encoders and image saving, shows the save path and writes
     * the database row.
     */
    @Override
    protected void cameraExceptionSaveInfo() {
        if (writeJsonRunning) {
            data.setHint(hint);
            if (standardMode) {
                filetoJsonUtil.shutdownNow();
            }
        }
        Log.e(TAG, "cameraExceptionSaveInfo videoWriter = null");
        currentRecordStatus = RECORD_STOP;
        if (timeEntity != null) {
            timeEntity.setTime("");
            EventBus.getDefault().post(timeEntity);
        }
        Log.e(TAG, "record: 暂停");
        imageViewVideoRecord.setImageResource(R.drawable.record_start);
        timerTerminal();
        stopRecord();
        stopSaveEyeImage();
        textViewHint.setTextSize(15);
        textViewHint.setText(mContext.getString(R.string.savePath) + "：" + filePathHint);
        String middleName = externalFileName + "/" + middleFileName;
        saveSqlite(middleName);
    }

    /**
     * Every UDP command from the PC is handled in listenHandle on the thread that delivers it.
     */
    @Override
    public void onListen(String msg) {
        listenHandle(msg);
    }

    /**
     * Shared for commands, replies, eye data sent over TCP and the project tree.
     */
    Gson gson = new Gson();
    /**
     * True after req_start with ctrl_mode 401: the PC drives calibration points, the marker is
     * hidden, the back key is blocked and the right drawer is not clickable.
     */
    private boolean isControlMode = false;


    /**
     * Runs the wait for the camera result after req_start, off the listener thread.
     */
    public ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Parses the command JSON and switches on msg_id; each request answers with msg_type "cmd" and
     * a matching rsp_ id whose state is 0 on success or an error code.
     */
    private void listenHandle(String msg) {
        Log.e(TAG, "收到PC端消息:" + msg);
        UDPCmdEntity receiverEntity = gson.fromJson(msg, UDPCmdEntity.class);
        String msgId = receiverEntity.getMsg_id();
        UDPCmdEntity entity = new UDPCmdEntity();
        entity.setMsg_type("cmd");
        UDPCmdEntity.Arguments arguments = new UDPCmdEntity.Arguments();
        int state = 0;
        switch (msgId) {
            case "req_query":
                // The PC's address and ports are stored in RtpUdp's static fields; the reply
                // carries this device's eye-data TCP port and heartbeat port with state 401.
                RtpUdp.pc_ip = receiverEntity.getArguments().getPc_ip();
                RtpUdp.pc_port_eye_img = Integer.valueOf(receiverEntity.getArguments().getPc_port_eye_img());
                RtpUdp.pc_port_scene_img = Integer.valueOf(receiverEntity.getArguments().getPc_port_scene_img());
                RtpUdp.pc_port_audio = Integer.valueOf(receiverEntity.getArguments().getPc_port_scene_audio());
                Log.e(TAG, "req_query ip:" + RtpUdp.pc_ip + " , eye_img_port:" + RtpUdp.pc_port_eye_img + " ,scene_img_port:" + RtpUdp.pc_port_scene_img + ", audioPort:" + RtpUdp.pc_port_audio);
                entity.setMsg_id("rsp_query");
                arguments.setState(String.valueOf(401));
                arguments.setMobile_port_eye_data(TCPServer.SERVER_PORT_EYE_INFO + "");
                arguments.setMobile_port_heartbeat(String.valueOf(HeartService.PORT));
                entity.setArguments(arguments);
                SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                break;
            case "req_start":
                Log.e(TAG, "init sdk , start camera");
                UDPCmdEntity.Arguments startArguments = receiverEntity.getArguments();
                String ctrl_mode = startArguments.getCtrl_mode();
                // New RTP encoders are made on every req_start; the audio one is registered before
                // the tracker state is checked, the video one once the video format is known.
                rtpEncoder = new AvcToRTPEncoder();
                // New RTP encoders are made for each req_start; the audio one is registered at
                // once so audio streaming starts even when the tracker is already running.
                aioToRTPEncoder = new AioToRTPEncoder();
                audioManager.register(aioToRTPEncoder);

                // ctrl_mode 401 selects control mode and locks the screen; any other value selects
                // detection mode with the drawer clickable.
                if (Integer.valueOf(ctrl_mode) == 401) {
                    isControlMode = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoRightDrawerLayout.setClick(false);
                            Toast.makeText(mContext, getResources().getString(R.string.conn_contrl_toast), Toast.LENGTH_LONG).show();
                            startActivity(new Intent(RecordActivity.this, LockScreenActivity.class));
                        }
                    });

                } else {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoRightDrawerLayout.setClick(true);
                            Toast.makeText(mContext, getResources().getString(R.string.conn_detection_toast), Toast.LENGTH_LONG).show();
                        }
                    });
                    isControlMode = false;
                }

                //tracker已启动时直接回复成功
                if (tracker.getCurrentState() == 4
                        || tracker.getCurrentState() == 8
                        || tracker.getCurrentState() == 6
                        || tracker.getCurrentState() == 7) {
                    Log.e(TAG, "camera open success");
                    // The video RTP encoder is registered against the format already set, and
                    // success is reported without changing the resolution.
                    videoManager.register(rtpEncoder);
                    entity.setMsg_id("rsp_start");
                    arguments.setState(String.valueOf(0));
                    entity.setArguments(arguments);
                    SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));

                    return;
                }
                // Otherwise the requested resolution replaces the camera size and frame rate; for
                // example code "203" gives 800 by 600 at 30 frames.
                String resolution = startArguments.getResolution();
                String environment = startArguments.getEnvironment();
                Size size = translateResolution(resolution);
                pixelList.get(0).setWidth(size.getWidth());
                pixelList.get(0).setHeight(size.getHeight());
                cameraWidth = size.getWidth();
                cameraHeight = size.getHeight();
                MsgUtil.FRAME = MsgUtil.REMOTE_FRAME;
                // The first listener starts the encoder, so its format is set before.
                videoManager.setFormat(cameraWidth, cameraHeight, MsgUtil.FRAME);
                videoManager.register(rtpEncoder);
                // After initTracker the answer waits for cameraConnectState to leave 0.
                initTracker();
                initCode = 0;
                if (initCode != 0) {
                    entity.setMsg_id("rsp_start");
                    arguments.setState(initCode + "");
                    entity.setArguments(arguments);
                    SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                    return;
                }

                // The wait polls every 100 ms; state 1 gives reply code 0 and any other non-zero
                // state gives 1002.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        //等待摄像头连接结果
                        while (true) {
                            if (cameraConnectState != 0) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                            Log.e(TAG, "init sdking");
                        }
                        if (cameraConnectState == 1) {
                            initCode = 0;
                        } else {
                            initCode = 1002;
                        }
                        entity.setMsg_id("rsp_start");
                        arguments.setState(initCode + "");
                        entity.setArguments(arguments);
                        SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                    }
                });

                break;
            case "req_stop":
                // detectionNoPerform answers 2002 and ends the command when the camera is not
                // connected.
                if (detectionNoPerform("rsp_stop", entity, arguments))
                    return;
                isControlMode = false;
                // Unregisters the RTP encoders, so video and audio streaming and the TCP eye-data
                // sends stop.
                closeRTPChannel();

                // The RTP channel closes first, then a running recording is stopped as the record
                // button does, on the main thread.
                postStopRecording();

                // The stop reply is sent at once; the recording stop is only queued on the
                // handler.
                Log.e(TAG, "release  sdk");
                entity.setMsg_id("rsp_stop");
                arguments.setState("0");

                entity.setArguments(arguments);
                SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                break;
            case "req_start_calib":
                if (detectionNoPerform("rsp_start_calib", entity, arguments))
                    return;
                // points is kept as a string and parsed when needed; 1 selects one-point
                // calibration, any other value shows three points in the label.
                points = receiverEntity.getArguments().getPoints();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvCalibration.setText(getResources().getString(R.string.cancle));
                        if (Integer.valueOf(points) == 1) {
                            tvPoint.setText("1 point");
                        } else {
                            tvPoint.setText("3 points");
                        }
                    }
                });
                isStartCalibration = true;
                currentPoint = 0;
                calibrationSuccess = false;
                calibrationFailedNum = 0;
                // A running recording is stopped as the record button does, before prepareCali.
                postStopRecording();
                // The PC's point count replaces the local choice before the SDK starts the
                // calibration.
                amount = Integer.valueOf(points);
                // calibration
                int startCode = tracker.startCalibration(amount, username);
                if (startCode != 0) {
                    sendToast(mContext.getString(R.string.startCaliFailed) + startCode);
                    return;
                }
                int defaultCali = tracker.setDefaultCalibration(-cameraWidth / 2, cameraWidth / 2, -cameraHeight / 2, cameraHeight / 2);
                if (defaultCali != 0) {
                    sendToast(mContext.getString(R.string.startCaliFailed) + defaultCali);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // prepareCali touches views, so it is posted to the handler.
                            prepareCali();
                        }
                    });
                }

                entity.setMsg_id("rsp_start_calib");
                arguments.setState("0");
                entity.setArguments(arguments);
                SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                break;
            case "req_set_single_point":

                // Single points are accepted only in tracker states 8, 6 or 7; otherwise the
                // reply's state is the current tracker state.
                if (tracker.getCurrentState() != 8
                        && tracker.getCurrentState() != 6
                        && tracker.getCurrentState() != 7) {
                    entity.setMsg_id("rsp_set_single_point");
                    arguments.setState(tracker.getCurrentState() + "");
                    entity.setArguments(arguments);
                    SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                    return;
                }
                String x = receiverEntity.getArguments().getX();
                String y = receiverEntity.getArguments().getY();


                // The PC's fractions are scaled by the gaze view size, and dragPosition divides by
                // the container size, so the fraction sent to the SDK equals the PC's only when
                // both views are the same size.
                dragPosition(Float.valueOf(x) * gazeDisplayView.getWidth(), Float.valueOf(y) * gazeDisplayView.getHeight());
                entity.setMsg_id("rsp_set_single_point");
                arguments.setState(String.valueOf(0));
                entity.setArguments(arguments);
                SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                break;
            case "req_set_user_info":
                // Answered with success and no other action.
                entity.setMsg_id("rsp_set_user_info");
                arguments.setState("0");
                entity.setArguments(arguments);
                SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                break;
            case "req_cancel_calib":
                if (detectionNoPerform("rsp_cancel_calib", entity, arguments))
                    return;

                // The label is reset on the handler's thread, then the cancel runs on this thread
                // and its result code is the reply's state.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvCalibration.setText(getResources().getString(R.string.calibration));
                    }
                });

                int cancelCali = cancelCalibWrap();
                Log.e(TAG, "cancel calibration : " + cancelCali);
                entity.setMsg_id("rsp_cancel_calib");
                arguments.setState(cancelCali + "");
                entity.setArguments(arguments);
                SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                //配置用户
                configCurrentSDKUser();
                break;
            case "req_set_parameter":
                if (detectionNoPerform("rsp_set_parameter", entity, arguments))
                    return;
                environment = receiverEntity.getArguments().getEnvironment();
                // 301, 302 and 303 map to darkMode 1, 2 and 3, which setGamma applies.
                translateEnvironment(environment);
                // setGamma passes the new darkMode to the SDK; an unrecognised code leaves the
                // earlier mode in place.
                setGamma();
                entity.setMsg_id("rsp_set_parameter");
                arguments.setState("0");
                entity.setArguments(arguments);
                SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                break;
            case "req_start_record":
                // The reply's state 0 means the request was queued; record still checks the camera
                // and user name when it runs. 4002 means a recording was already running.
                if (currentRecordStatus == RECORD_STOP) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            record(null);
                        }
                    });
                } else {
                    state = 4002;
                }

                entity.setMsg_id("rsp_start_record");

                arguments.setState(String.valueOf(state));
                entity.setArguments(arguments);
                SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                break;
            case "req_stop_record":
                // 4003 means no recording was running; otherwise the stop is queued and 0
                // returned.
                if (currentRecordStatus == RECORD_RUNNING) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            record(null);
                        }
                    });
                } else {
                    state = 4003;
                }

                entity.setMsg_id("rsp_stop_record");
                arguments.setState(String.valueOf(state));

                entity.setArguments(arguments);
                SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
                break;
            default:
                break;
        }
    }

    /**
     * During an active point the SDK is asked to cancel and its code returned; otherwise tracking
     * resumes for the current user and the completion message ends calibration locally, returning
     * 0. The score row and hint are reset either way.
     */
    private int cancelCalibWrap() {
        int result = 0;
        if (isSinglePointCaliIng) {
            result = cancelCalibration();
        } else {
            startTracking(username);
            Message message = handler.obtainMessage();
            message.what = MSG_WHAT_CALI_COMP;
            Bundle bundle = new Bundle();
            bundle.putBoolean("calibrationSuccess", true);
            message.setData(bundle);
            handler.sendMessage(message);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                textViewHint.setText("");
                showAmount();
            }
        });
        return result;
    }

    /**
     * 释放sdk资源
     */
    public void releaseSDK() {
        // The tracker is nulled so that isTrackerNull guards later calls.
        if (tracker != null) {
            tracker.release();
            tracker = null;
        }
    }

    /**
     * Maps 301, 302 and 303 to darkMode 1, 2 and 3; any other code leaves darkMode unchanged.
     */
    private void translateEnvironment(String environment) {
        switch (environment) {
            case "301":
                darkMode = 1;
                break;
            case "302":
                darkMode = 2;
                break;
            case "303":
                darkMode = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Each RTP encoder is unregistered only when its manager has jobs and the encoder exists;
     * nulling rtpEncoder also stops setGazeInfo sending eye data over TCP.
     */
    private void closeRTPChannel() {
        if (videoManager != null && videoManager.getJobCount() > 0 && rtpEncoder != null) {
            videoManager.unRegister(rtpEncoder);
            rtpEncoder = null;
        }

        if (audioManager != null && audioManager.getJobCount() > 0 && aioToRTPEncoder != null) {
            audioManager.unRegister(aioToRTPEncoder);
            aioToRTPEncoder = null;
        }
    }

    /**
     * Sends the given response id with state 2002 and returns true when the camera is not
     * connected; callers return at once in that case.
     */
    private boolean detectionNoPerform(String msgId, UDPCmdEntity entity, UDPCmdEntity.Arguments arguments) {
        if (cameraConnectState != 1) {
            entity.setMsg_id(msgId);
            arguments.setState("2002");
            entity.setArguments(arguments);
            SocketManage.getInstance().sendUDPCmd(gson.toJson(entity));
            return true;
        }
        return false;
    }

    /**
     * Defaults to 1280 by 720. 201 gives 1280 by 960 at 15 frames, 202 gives 1280 by 720 at 30 and
     * 203 gives 800 by 600 at 30; each known code also records the fps and resolution text
     * globally, while an unknown code keeps the current REMOTE_FRAME.
     */
    private Size translateResolution(String resolution) {
        int width = 1280;
        int height = 720;

        switch (resolution) {
            case "201":
                height = 960;
                MsgUtil.REMOTE_FRAME = 15;
                GlobalField.remoteFps = MsgUtil.REMOTE_FRAME;
                GlobalField.remoteResolution = "1280" + " * " + height;
                break;
            case "202":
                height = 720;
                MsgUtil.REMOTE_FRAME = 30;
                GlobalField.remoteFps = MsgUtil.REMOTE_FRAME;
                GlobalField.remoteResolution = "1280" + " * " + height;
                break;
            case "203":
                width = 800;
                height = 600;
                MsgUtil.REMOTE_FRAME = 30;
                GlobalField.remoteFps = MsgUtil.REMOTE_FRAME;
                GlobalField.remoteResolution = "800" + " * " + height;
                break;
        }
        // The gaze rate is recorded for every code, known or not.
        GlobalField.remoteHz = MsgUtil.REMOTE_GAZE_FRAME;
        return new Size(width, height);
    }

    /**
     * Makes the PC's user current: saved in settings and globally, tracking restarted with it, its
     * attribute rows deleted and rewritten from the table's key and value pairs, and a user row
     * inserted. It runs on the thread that received the TCP data.
     */
    private void translateGreenBean(UserAttrTable table) {
        username = table.getUsername();
        GlobalField.userName = username;
        SetUtil.getInstance().save("username", username);
        startTracking(username);
        GreenDaoUtil.getInstance().deleteFromNameTableByUser(projectName, username);
        List<UserAttr> user_attrs = table.getUser_attrs();
        for (int i = 0; i < user_attrs.size(); i++) {
            NameEntity nameTable = new NameEntity();
            nameTable.setName(username);
            nameTable.setExperiment_name(projectName);
            nameTable.setAttribute_name(user_attrs.get(i).getKey());
            nameTable.setContent(user_attrs.get(i).getValue());
            GreenDaoUtil.getInstance().chooseInsertToNameTable(nameTable);
        }
        UserEntity userEntity = new UserEntity();
        userEntity.setName(username);
        userEntity.setExperiment_name(projectName);
        GreenDaoUtil.getInstance().insertToUserTable(userEntity);
    }

    /**
     * Builds the snapshot sent to the PC on connect: every user of the project with is_current set
     * to 1 for the current one and its attributes, every attribute name with its values, the
     * score, and a resolution text such as 1280*720@30fps.
     */
    private ProjectInfoTree getProjectInfoTree() {
        List<UserEntity> userTable = GreenDaoUtil.getInstance().queryFromUserTable(projectName);
        ArrayList<UserAttrTable> user_list = new ArrayList<>();
        for (int i = 0; i < userTable.size(); i++) {
            UserAttrTable userAttrTable = new UserAttrTable();
            List<UserAttr> user_attrs = new ArrayList<>();
            userAttrTable.setUsername(userTable.get(i).getName());
            if (userTable.get(i).getName().equals(username)) {
                userAttrTable.setIs_current(1);
            } else {
                userAttrTable.setIs_current(0);
            }

            List<NameEntity> nameEntities = userTable.get(i).getContentEntity();
            for (int j = 0; j < nameEntities.size(); j++) {
                UserAttr userAttr = new UserAttr();
                userAttr.setKey((nameEntities.get(j).getAttribute_name()));
                userAttr.setValue(nameEntities.get(j).getContent());
                user_attrs.add(userAttr);
            }

            userAttrTable.setUser_attrs(user_attrs);
            user_list.add(userAttrTable);
        }
        List<AttributeNameEntity> attributeNameTable = GreenDaoUtil.getInstance().queryFromAttrNameTable();
        List<ProjectAttr> project_attrs = new ArrayList<>();
        for (int i = 0; i < attributeNameTable.size(); i++) {
            ProjectAttr projectAttr = new ProjectAttr();
            projectAttr.setAttr_name(attributeNameTable.get(i).getAttribute_name());
            List<ContentEntity> contentEntity = attributeNameTable.get(i).getContentEntity();
            ArrayList<String> attr_values = new ArrayList<>();
            for (int j = 0; j < contentEntity.size(); j++) {
                attr_values.add(contentEntity.get(j).getContent());
            }
            projectAttr.setAttr_value(attr_values);
            project_attrs.add(projectAttr);
        }
        ProjectInfoTree projectInfoTree = new ProjectInfoTree();
        projectInfoTree.setProject_name(projectName);
        projectInfoTree.setUsers(user_list);
        projectInfoTree.setProject_attrs(project_attrs);
        projectInfoTree.setScore_level(String.valueOf(score));
        projectInfoTree.setResolution(cameraWidth + "*" + cameraHeight + "@" + MsgUtil.FRAME + "fps");

        // While recording the remote state is -1 and the elapsed time is included; otherwise the
        // tracker's current state is sent.
        if (currentRecordStatus == RECORD_RUNNING) {
            projectInfoTree.setRemote_state(String.valueOf(-1));
            projectInfoTree.setRecord_time(hint);
        } else {
            projectInfoTree.setRemote_state(String.valueOf(tracker.getCurrentState()));
        }
        return projectInfoTree;
    }


    /**
     * Calibration score reported to the PC: 10, 7 or 4 depending on failed points; reset to 10
     * when a calibration starts from the button.
     */
    int score = 10;

    TCPServer.OnConnectListener onConnectListener = new TCPServer.OnConnectListener() {

        // Stops streaming and the heartbeat and restarts the TCP server so a PC can connect again.
        // A PC disconnecting in control mode while the tracker is in state 6 brings the drag
        // marker back so the user can finish calibration by hand.
        @Override
        public void onDisconnect() {
            Log.e("Asapp_TCPService", "tcp onDisconnect");
            isRemoteConnect = false;

            closeRTPChannel();
            SocketManage.getInstance().stopTCPServer();
            SocketManage.getInstance().stopUDPHeartServer();
            SocketManage.getInstance().startTCPServer();

            if (tracker.getCurrentState() == 6 && isControlMode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dragPositionImage.setVisibility(View.VISIBLE);
                    }
                });
            }
            isControlMode = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Disconnect", Toast.LENGTH_SHORT).show();
                    videoRightDrawerLayout.setClick(true);
                }
            });
        }

        @Override
        public void onConnect(InetAddress address) {
            isRemoteConnect = true;
            Log.e(TAG, "tcp onConnect");
            ProjectInfoTree projectInfoTree = getProjectInfoTree();
            String projectTree = gson.toJson(projectInfoTree);
            Log.e(TAG, "project tree:" + projectTree);
            SocketManage.getInstance().sendProjectInfo(projectTree.getBytes());

            Log.e(TAG, "heart start:");
            SocketManage.getInstance().startUDPHeartServer(RecordActivity.this, address);
        }

        @Override
        public void receiver(String type, byte[] data, int available) {
            if (type.equals("update_user")) {
                try {
                    String str = new String(data, 0, available, "UTF-8");
                    Log.e(TAG, "TCP 收到 data:" + str);
                    UserAttrTable table = gson.fromJson(str, UserAttrTable.class);
                    if (table == null) return;
                    updateUser(table);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.e(TAG, "TCP 收到:" + e.getMessage());
                }
            }
        }
    };

    /**
     * The database is updated on the calling thread and the label and attribute grid are refreshed
     * through the handler.
     */
    void updateUser(UserAttrTable userAttrTable) {
        translateGreenBean(userAttrTable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                SetUtil.getInstance().save("username", username);
                tvShowParticipants.setText(username);
                userAttributeList.clear();
                List<NameEntity> list = GreenDaoUtil.getInstance().queryFromNameTable(username, projectName);
                userAttributeList.addAll(list);
                attributeadapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Starts the repeating connection check handled by MSG_WHAT_DETECTION_CONNECT.
     */
    private void sendHeartDetection() {
        handler.sendEmptyMessage(MSG_WHAT_DETECTION_CONNECT);
    }


    private int currentPoint;
    private String points;
    /**
     * Set by writeJsonUncompletedCrash and cleared when a new recording starts.
     */
    private boolean jsonCrash = false;
    private List<NameEntity> userAttributeList = new ArrayList<>();

    ListItemStylePop listItemPop;

    /**
     * Saves one image per eye every four seconds while recording. Ticks at 0, 4, 8 seconds raise
     * both update flags, the one-second delay gives imageCallback time to latch fresh images, so
     * saves happen at about 1, 5 and 9 seconds; after the delay the work runs on RxJava's
     * computation scheduler.
     */
    private void startSaveEyeImage() {
        if (!isSaveEyeImage) {
            return;
        }
        subscribe = Observable.interval(0, 4, TimeUnit.SECONDS)
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        //请求更新左右眼图
                        updateLEyeImage = true;
                        // The filter is used only for this side effect and always passes the tick.
                        updateREyeImage = true;
                        return true;
                    }
                })
                .delay(1, TimeUnit.SECONDS)
                .flatMap(new Function<Long, ObservableSource<RxEyeSaveParams>>() {
                    // Both files of one tick share one timestamp name, then the left and right
                    // parameter objects are emitted in turn.
                    @Override
                    public ObservableSource<RxEyeSaveParams> apply(Long aLong) throws Exception {
                        long s = System.currentTimeMillis();
                        currentTsName = filetoJsonUtil.getTimeSSFormatAndSave(s);
                        return Observable.just(
                                setLLocalParams(), setRLocalParams()
                        );
                    }
                }).map(new Function<RxEyeSaveParams, Boolean>() {
                    @Override
                    public Boolean apply(RxEyeSaveParams params) throws Exception {
                        return saveEyeImg(params);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean saved) throws Exception {
                        if (!saved) {
                            Log.e(TAG, "保存眼图" + (saved ? "成功" : "失败"));
                        }
                    }
                });
    }

    /**
     * Returns false when that eye has no latched image yet or writing fails; both eyes are written
     * with the size latched from the left eye.
     */
    private Boolean saveEyeImg(RxEyeSaveParams params) {
        try {
            if (params.isLeft()) {
                if (lEyeImages == null) {
                    return false;
                }
                BmpUtil.saveImage(lEyeImages, eyeWidth, eyeHeight, params.getFile());
            } else {
                if (rEyeImages == null) {
                    return false;
                }
                BmpUtil.saveImage(rEyeImages, eyeWidth, eyeHeight, params.getFile());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The same flag as startSaveEyeImage decides whether there is a subscription to dispose.
     */
    private void stopSaveEyeImage() {
        if (!isSaveEyeImage) {
            return;
        }
        if (subscribe != null) {
            subscribe.dispose();
        }
    }

    private String currentTsName;
    private int eyeHeight;
    private int eyeWidth;

    /**
     * Creates the left image file under the recording folder's images/left, named with the tick's
     * timestamp. Any creation error is logged and leaves the file null, and the same parameter
     * object is reused for every tick.
     */
    private RxEyeSaveParams setLLocalParams() {
        File leftImage = null;
        try {
            leftImage = FileUtil.createFile(this, false,
                    rootPath + "/" + externalFileName + "/" + middleFileName + "/images/left",
                    currentTsName + ".bmp", 1074000000L);
        } catch (FileUtil.NoExternalStoragePermissionException e) {
            e.printStackTrace();
        } catch (FileUtil.NoExternalStorageMountedException e) {
            e.printStackTrace();
        } catch (FileUtil.DirHasNoFreeSpaceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (leftRxLocal == null) {
            leftRxLocal = new RxEyeSaveParams(leftImage, true);
        } else {
            leftRxLocal.setParams(leftImage, true);
        }
        return leftRxLocal;
    }

    /**
     * Same as setLLocalParams for the right eye, under images/right.
     */
    private RxEyeSaveParams setRLocalParams() {
        File rightImage = null;
        try {
            rightImage = FileUtil.createFile(this, false,
                    rootPath + "/" + externalFileName + "/" + middleFileName + "/images/right",
                    currentTsName + ".bmp", 1074000000L);
        } catch (FileUtil.NoExternalStoragePermissionException e) {
            e.printStackTrace();
        } catch (FileUtil.NoExternalStorageMountedException e) {
            e.printStackTrace();
        } catch (FileUtil.DirHasNoFreeSpaceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (rightRxLocal == null) {
            rightRxLocal = new RxEyeSaveParams(rightImage, false);
        } else {
            rightRxLocal.setParams(rightImage, false);
        }
        return rightRxLocal;
    }


    /**
     * sdk对象是否为null
     *
     * @return
     */
    private boolean isTrackerNull() {
        // Every SDK entry point that checks this returns early once releaseSDK has nulled the
        // tracker.
        if (tracker == null) {
            return true;
        }
        return false;
    }


    /**
     * Attributes added through EventBus are stored under the current project.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddAttribute(NameEntity nameTable) {
        nameTable.setExperiment_name(projectName);
        GreenDaoUtil.getInstance().chooseInsertToNameTable(nameTable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAttribute(RecordRefreshUserAttribute recordRefreshUserAttribute) {
    }

    /**
     * A user switch posted on EventBus updates settings, tracking, the label and the attribute
     * grid like onDismiss, without resetting the score row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchUser(SwitchUserEntity switchUserEntity) {
        username = switchUserEntity.getUsername();
        GlobalField.userName = username;
        SetUtil.getInstance().save("username", username);
        startTracking(username);
        tvShowParticipants.setText(subUsername(username));
        userAttributeList.clear();
        List<NameEntity> list = GreenDaoUtil.getInstance().queryFromNameTable(switchUserEntity.getUsername(), projectName);
        userAttributeList.addAll(list);
        attributeadapter.notifyDataSetChanged();
    }

    /**
     * Names longer than 8 characters keep their first 6 followed by "...": "participant1" becomes
     * "partic...", while an 8-character name is shown whole.
     */
    private String subUsername(String name) {
        if (name.length() > 8) {
            return name.substring(0, 6) + "...";
        }
        return name;
    }

    /**
     * 归一化坐标转换为以中心为原点的像素坐标
     *
     * @param pointX
     * @param pointY
     * @return
     */
    private PointF toSdkPixel(float pointX, float pointY) {
        // For y 0.5 with a height of 720 the result is 0, the frame centre.
        float percentageWidthPx = (pointX - 0.5f) * cameraWidth;
        float percentageHeightPx = (pointY - 0.5f) * cameraHeight;
        return new PointF(percentageWidthPx, percentageHeightPx);
    }

    /**
     * Converts the recommended gaze point in place from centred pixels to 0 to 1 fractions; an
     * invalid point is set to -0.5 on both axes.
     */
    private void getSdkPixel(EyeData eyeData) {
        if (eyeData.getRecomGaze().gazePointIsValid()) {
            //转换为左上角
            float x = eyeData.getRecomGaze().getGazePoint().getX();
            float y = eyeData.getRecomGaze().getGazePoint().getY();
            // The inverse of toSdkPixel. With a width of 1280, -320 gives 0.25.
            float newX = x / cameraWidth + 0.5f;
            float newY = y / cameraHeight + 0.5f;
            eyeData.getRecomGaze().getGazePoint().setX(newX);
            eyeData.getRecomGaze().getGazePoint().setY(newY);
        } else {
            eyeData.getRecomGaze().getGazePoint().setX(-0.5f);
            eyeData.getRecomGaze().getGazePoint().setY(-0.5f);
        }
    }


    @Override
    public int getLayout() {
        return R.layout.activity_video_new;
    }


    /**
     * Required by AvcToMP4Encoder.OnFirstTimeCallBack; the first-frame time is not used here.
     */
    @Override
    public void onFirstTime(long currentPTime) {

    }
}
