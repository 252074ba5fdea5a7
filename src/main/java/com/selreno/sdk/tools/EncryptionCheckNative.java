/*
 * Checks a USB HID dongle and then streams motion packets from it. checkPermit starts a USB
 * monitor with auto-connect off. When the listener reports permission result 12, it opens the
 * device, claims interface 0 and asks the dongle for its unique id. That id, or a copy cached in
 * SharedPreferences, goes to a native check, and the outcome reaches the caller's callback. The
 * connection, endpoints and flags set in that path are then used by registerMpuData, which runs a
 * reader thread, and by unregisterMpuData, which stops it.
 */
package com.selreno.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.selreno.sdk.ASeeTracker;
import com.selreno.sdk.entity.MpuData;

public class EncryptionCheckNative {
    private final String TAG = "asapp_EncryptionCheck";
    private final Context context;
    /**
     * Assigned only in registerUsb, so checkPermit must run before unregister.
     */
    private UsbMonitorManager mUsbMonitor;

    /**
     * Endpoint 0 of the claimed interface is read from and endpoint 1 is written to; both are set
     * in permissionOpen.
     */
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbDeviceConnection connection;
    private SharedPreferences spPermit;
    private OnEncryptionDogVerify onEncryptionDogVerify;//加密狗校验结果的回调

    /**
     * 加密狗校验方式构造
     *
     * @param context 应用上下文
     */
    public EncryptionCheckNative(Context context) {
        this.context = context;
        // The "hidPermit" preferences hold the last unique id read from a dongle, Base64-encoded
        // under the key "uniqueid".
        spPermit = context.getSharedPreferences("hidPermit", Context.MODE_PRIVATE);
    }
    /**
     * 开始校验
     * @param onEncryptionDogVerify 校验结果回调
     */
    public void checkPermit(OnEncryptionDogVerify onEncryptionDogVerify) {
        this.onEncryptionDogVerify = onEncryptionDogVerify;
        // The result arrives later through HidDevicesListener, not before this method returns.
        registerUsb();
    }

    /**
     * 注册USB管理器
     */
    private void registerUsb() {
        mUsbMonitor = UsbMonitorManager.getInstance(context);
        mUsbMonitor.setCallBack(new HidDevicesListener()); //监听usb的变化
        mUsbMonitor.allowAutoConnect(false);
        mUsbMonitor.register();
        mUsbMonitor.connect();
    }

    /**
     * 取消注册USB管理器
     */
    public void unregister() {
        // The receiver is unregistered only while auto-connect is still off. The callback is
        // cleared in both cases, so later results are dropped.
        if (!mUsbMonitor.getAutoConn()) {
            mUsbMonitor.unRegisterUsbReceiver();
        }

        onEncryptionDogVerify = null;
    }

    /**
     * 用于发送测试数据，与加密狗通信
     *
     * @param msg 命令指令的字符串
     */
    private void sendInOutMessage(String msg) {
        // Writes msg with a 1000 ms timeout and reads up to 64 bytes with a 100 ms timeout. The
        // reply is only logged, and no terminator is added to msg.
        byte[] inbuf = new byte[64];
        byte[] sendBuff = msg.getBytes();
        connection.bulkTransfer(outEndpoint, sendBuff, sendBuff.length, 1000 );
        int ret = connection.bulkTransfer(inEndpoint, inbuf, 64 , 100);
        Log.i(TAG, "connection ret=" + ret + ", " + new String(inbuf));
    }

    /**
     * Set to false to end the reader thread's loops.
     */
    private boolean bStartMpu;
    /**
     * True only when the last id request got a full 64-byte reply.
     */
    private boolean bConn;
    /**
     * True when the native check returned a value of 0 or more.
     */
    private boolean bCheckHid;
    private boolean bApp;
    /**
     * 校验加密狗的合法性
     */
    private void checkHidPermit() {
        byte[] uniqueid;
        byte[] sendBuff = "uniqueid\0".getBytes();
        byte[] inbuf = new byte[64];
        connection.bulkTransfer(outEndpoint, sendBuff, sendBuff.length, 100);
        int ret = connection.bulkTransfer(inEndpoint, inbuf, 64, 100);
        Log.i(TAG, "connection ret=" + ret + ", uniqueid=" + new String(inbuf));

        // Only a full 64-byte reply counts as connected and is cached. A short reply or an error
        // falls back to the cached id, so a known dongle can still pass the check with bConn
        // false, though registerMpuData then refuses.
        if( ret == 64 ) {
            bConn = true;
            uniqueid = inbuf;
            if( !saveUniqueid( uniqueid )) {
                Log.w(TAG, "checkPermit: save permit fail");
            }
        }else {
            bConn = false;
            uniqueid = getUniqueid();
            if( uniqueid == null ) {
                Log.w(TAG, "permission hid fail: not found");
                if( onEncryptionDogVerify != null ) {
                    // The raw bulkTransfer return value is passed on as the error code.
                    onEncryptionDogVerify.onGainHidError(ret);
                }
                return;
            }
        }
        char[] data=new String(uniqueid).toCharArray();
        // Needs the decoded id to have at least 33 chars; the native check then gets a NUL right
        // after the first 32.
        data[32] = '\0';
        ret = ASeeTracker.nativeCheckDeviceHidString(String.valueOf(data));

        if( ret >= 0){
            bCheckHid = true;
        }else {
            bCheckHid = false;
            Log.w(TAG, "permission hid fail: code=" + ret);
        }

        if( onEncryptionDogVerify != null ) {
            // The native result is reported whether it passed or failed.
            onEncryptionDogVerify.onVerifyCompleted(ret);
        }
    }

    /**
     * 保存uniqueid
     * @param uniqueid 唯一标识id
     * @return true：成功；反之，false
     */
    private boolean saveUniqueid(byte[] uniqueid) {
        SharedPreferences.Editor editor = spPermit.edit();
        // Encoded with the same Base64 flag that getUniqueid decodes with, so the bytes
        // round-trip.
        String tmpPermit = Base64.encodeToString( uniqueid, Base64.DEFAULT );
        editor.putString("uniqueid", tmpPermit );
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * 取出保存的uniqueid
     * @return 若查询到保存的uniqueid，则返回uniqueid，反之返回null
     */
    private byte[] getUniqueid() {
        String tmpPermit = spPermit.getString("uniqueid", "");
        // A missing key reads as the empty default and yields null.
        if( TextUtils.isEmpty( tmpPermit ) ) {
            return null;
        }

        return Base64.decode( tmpPermit, Base64.DEFAULT );
    }

    /**
     * 设置延迟时间
     * @param millis 要延迟多少毫秒
     */
    private void delayms(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the delay early, and its flag is cleared rather than restored.
            e.printStackTrace();
        }
    }

    private OnMpuDataCallback mOnMpuDataCallback;

    /**
     * HID设备连接监听
     */
    private class HidDevicesListener extends DeviceConnectProxyImpl {

        @Override
        public void onConnectSuccess(DeviceConnectListener.UsbDescription usbDescription, boolean isRestoredConnection) {
            Log.i(TAG, "permission hid onConnectSuccess");
        }

        @Override
        public void permissionOpen(UsbDevice device, int result) {
            // Any result other than 12 is ignored and no callback fires.
            if (result == 12) {
                UsbInterface intf = device.getInterface(0);
                inEndpoint = intf.getEndpoint(0);
                outEndpoint = intf.getEndpoint(1);
                connection = mUsbMonitor.mUsbManager.openDevice(device);
                connection.claimInterface(intf, true);
                // Gives the device 200 ms after claiming the interface before the id request.
                delayms(200);
                checkHidPermit();
            }
        }
    }

    /**
     * 注册DMPU数据
     */
    public int registerMpuData(OnMpuDataCallback onMpuDataCallback) {
        // Needs both a live 64-byte id reply and a passing native check.
        if( !( bConn && bCheckHid ) ) {
            Log.i(TAG, "registerMpuData fail: bConn="+bConn+", bCheckHid="+bCheckHid);
            return -1;
        }
        // Clearing the flag makes a running reader thread leave its loops; the 200 ms wait lets it
        // see false before the flag is set true again.
        if( bStartMpu ) {//停止之前已经启用的线程
            bStartMpu = false;
            mOnMpuDataCallback = null;
            delayms(200);
        }


        mOnMpuDataCallback = onMpuDataCallback;
        byte[] sendBuff = "startMPU\0".getBytes();
        bStartMpu = true;//false结束线程内的数据读取，true开始线程内的数据读取
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] inbuf = new byte[64];
                while(bStartMpu){
                    int i=0;
                    // Each read waits up to 10 ms and a packet counts as valid only when its first
                    // byte is 1. After a failed read the thread sleeps 10 ms and retries. On the
                    // 50th straight failure, about a second, it delivers an empty MpuData and
                    // exits for good.
                    while(bStartMpu){//  循环请求dmpu数据，直到获取到有效数据或请求次数为50次，不足50次时请求间隔为10ms
                        int length = connection.bulkTransfer(inEndpoint, inbuf, 64, 10);
                        if( length == -1 || inbuf[0] != 1 ) {
                            i++;
                            if( i < 50 ) {
                                delayms(10);
                                continue;
                            }
                            Log.w(TAG, "MpuData invalid: ret=" + length+"; count:"+i);
                            mOnMpuDataCallback.onMpuData(new MpuData());
                            return;
                        }else if( mOnMpuDataCallback != null ) {
                            MpuData mpuData = new MpuData(inbuf);
                            mOnMpuDataCallback.onMpuData(mpuData);
                        }
                        // After one valid packet the outer loop starts a fresh attempt with the
                        // counter back at 0.
                        break;
                    }
                }
            }
        }).start();

        // startMPU is sent 500 ms after the reader starts polling, so those early failed reads
        // count toward its 50-attempt limit.
        delayms(500);
        int length = connection.bulkTransfer(outEndpoint, sendBuff, sendBuff.length, 10);
        Log.i(TAG, "startMPU: out="+length );

        // Returns 0 whatever the startMPU write returned.
        return 0;//注册成功
    }

    /**
     * 停止DMPU数据的获取
     */
    public void unregisterMpuData() {
        // The thread flag and callback are cleared before the connection check, so the reader
        // stops even when the dongle was never verified.
        bStartMpu = false;
        mOnMpuDataCallback = null;

        if( !( bConn && bCheckHid ) ) {
            Log.i(TAG, "registerMpuData fail: bConn="+bConn+", bCheckHid="+bCheckHid);
            return;
        }

        byte[] sendBuff = "stopMPU\0".getBytes();
        byte[] inbuf = new byte[64];
        connection.bulkTransfer(outEndpoint, sendBuff, sendBuff.length, 100);
        int ret = connection.bulkTransfer(inEndpoint, inbuf, inbuf.length, 100);
        // A reply shorter than 64 bytes is only logged.
        if( ret != 64 ) {
            Log.w(TAG, "unregisterMpuData fail: ret=" + ret);
        }
    }

    /**
     * 接口回返验证结果
     */
    public interface OnEncryptionDogVerify {
        void onVerifyCompleted( int code );//验证结果
        void onGainHidError(int code);//获取加密狗信息失败
    }

    /**
     * DMPU数据回调
     */
    public interface OnMpuDataCallback {
        void onMpuData(MpuData mpuData );
    }
}
