/*
 * Finds the first attached USB device whose first interface is HID and reports it through a
 * DeviceConnectListener. A device that already has permission is reported at once as a restored
 * connection. Otherwise a permission request goes out and the answer returns as a broadcast to
 * usbReceiver. register must have run for that broadcast, and for attach events, to arrive; with
 * autoConn set, every attach broadcast runs connect again. The single instance keeps only the
 * application context, so it can outlive the activity that first asked for it.
 */
package com.selreno.sdk.tools;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * Watches the USB HID device (the dongle) over Android's UsbManager: finds it, asks for its
 * permission and reports it to the listener; with auto-connect on, an attached device is
 * connected. One per process.
 */
public class UsbMonitorManager {
    private static final String TAG = "Asapp_UsbMonitor";
    /** Action of the PendingIntent that carries the user's permission answer. */
    private static final String ACTION_USB_PERMISSION = "com.selreno.sdk.tools.USB_PERMISSION";

    /**
     * Created lazily under the class lock in getInstance. The context passed on later calls is
     * ignored.
     */
    private static UsbMonitorManager instance;

    private final Context context;
    UsbManager mUsbManager;
    private DeviceConnectListener listener;
    private boolean autoConn;
    /**
     * Guards register and unRegisterUsbReceiver, so repeated calls neither register the receiver
     * twice nor unregister a receiver that is not registered, which throws
     * IllegalArgumentException.
     */
    private boolean registered;

    private UsbMonitorManager(Context context) {
        // The application context is used for both registerReceiver and unregisterReceiver, so the
        // two calls always pair up on the same context.
        this.context = context.getApplicationContext();
        mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    public static synchronized UsbMonitorManager getInstance(Context context) {
        if (instance == null) {
            instance = new UsbMonitorManager(context);
        }
        return instance;
    }

    /**
     * Must be set before connect runs or a permission answer arrives, because open and the
     * receiver call the listener directly.
     */
    public void setCallBack(DeviceConnectListener listener) {
        this.listener = listener;
    }

    /** With auto-connect on, an attached device is connected at once. */
    public void allowAutoConnect(boolean autoConn) {
        this.autoConn = autoConn;
    }

    public boolean getAutoConn() {
        return autoConn;
    }

    /** Starts listening for attach and permission answers. */
    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(usbReceiver, filter);
        registered = true;
    }

    public void unRegisterUsbReceiver() {
        if (!registered) {
            return;
        }
        context.unregisterReceiver(usbReceiver);
        registered = false;
    }

    /**
     * Connects the first attached HID device: opened at once when its permission is granted,
     * otherwise the permission is requested and the answer arrives in the receiver.
     */
    public void connect() {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            // Devices with no interfaces are skipped before getInterface(0) would go out of range.
            // Only the first interface's class is compared with HID.
            if (device.getInterfaceCount() == 0
                    || device.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_HID) {
                continue;
            }
            if (mUsbManager.hasPermission(device)) {
                open(device, true);
            } else {
                // setPackage restricts the permission broadcast to this app, and the receiver
                // recognises it by ACTION_USB_PERMISSION.
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                mUsbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, 0));
            }
            // The method returns after the first HID device whatever its permission, so a second
            // HID device is never tried in the same call. When no device matches, only a log line
            // results.
            return;
        }
        Log.i(TAG, "connect: no HID device attached");
    }

    private void open(UsbDevice device, boolean isRestoredConnection) {
        // A granted device always gets permissionOpen with PERMISSION_GRANTED, then
        // onConnectSuccess, in that order.
        listener.permissionOpen(device, DeviceConnectListener.PERMISSION_GRANTED);
        listener.onConnectSuccess(new DeviceConnectListener.UsbDescription(), isRestoredConnection);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a permission answer, this extra holds the device the request was made for.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // A missing EXTRA_PERMISSION_GRANTED counts as refused and is reported as
                // PERMISSION_DENIED.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open(device, false);
                } else {
                    listener.permissionOpen(device, DeviceConnectListener.PERMISSION_DENIED);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && autoConn) {
                connect();
            }
        }
    };
}
