/*
 * Both callbacks are no-ops, so an instance given to UsbMonitorManager.setCallBack lets connect
 * and the permission receiver call it with no effect.
 */
package com.selreno.sdk.tools;

import android.hardware.usb.UsbDevice;

/**
 * DeviceConnectListener with empty methods, so a listener overrides only what it needs.
 */
public class DeviceConnectProxyImpl implements DeviceConnectListener {

    @Override
    public void onConnectSuccess(UsbDescription usbDescription, boolean isRestoredConnection) {
    }

    @Override
    public void permissionOpen(UsbDevice device, int result) {
    }
}
