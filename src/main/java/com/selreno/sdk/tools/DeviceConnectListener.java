package com.selreno.sdk.tools;

import android.hardware.usb.UsbDevice;

/**
 * Listener of UsbMonitorManager: a USB device opened and its permission answer.
 */
public interface DeviceConnectListener {

    /** Result code of permissionOpen when the device may be opened. */
    int PERMISSION_GRANTED = 12;
    /** Result code of permissionOpen when the user refused the device. */
    int PERMISSION_DENIED = -1;

    /**
     * A device is ready; isRestoredConnection is true when its permission was granted earlier,
     * false when it was just granted.
     */
    void onConnectSuccess(UsbDescription usbDescription, boolean isRestoredConnection);

    /** The permission answer for a device; PERMISSION_GRANTED means it may be opened. */
    void permissionOpen(UsbDevice device, int result);

    /** Describes the device that connected; the app reads nothing from it. */
    class UsbDescription {
    }
}
