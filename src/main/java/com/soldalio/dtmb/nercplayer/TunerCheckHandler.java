/*
 * Each message 1 runs one readiness check. When a tuner is attached or pending, a USB pass logs
 * every device and asks the bridge whether one is usable; a fallback then asks the application.
 * Success records tuner state 1 on the USB path or 2 on the fallback, and the handler relaunches;
 * on failure it schedules itself again.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.soldalio.usbtuner.Bridge;

import java.util.HashMap;

/**
 * Polls every 500 ms for a usable tuner. Once one is ready it relaunches the app's launch
 * activity and closes the insert-tuner screen.
 */
class  TunerCheckHandler extends Handler {
    final InsertTunerActivity activity;

     TunerCheckHandler(InsertTunerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // Clears any other queued checks, so only one poll chain runs even if message 1
                // was posted more than once.
                activity.handler.removeMessages(1);
                boolean isTunerReady = false;
                if (AppLibHelper.isUsbTunerAttached() || AppLibHelper.isTunerPending()) {
                    UsbManager usbManager = (UsbManager) activity.getApplicationContext().getSystemService(Context.USB_SERVICE);
                    HashMap<String, UsbDevice> devs = usbManager.getDeviceList();
                    // Logging only: the vendor id, product id and permission status of each
                    // attached device.
                    for (UsbDevice dev : devs.values()) {
                        if (dev != null)
                            Log.i("TunerActivity", String.format("vendorId: %d, productId:%d, hasPermission:%b",
                                    dev.getVendorId(), dev.getProductId(), usbManager.hasPermission(dev)));
                    }
                    // A CheckDevice result of 0 counts as ready; any other value does not.
                    isTunerReady = (Bridge.getBridge().CheckDevice(usbManager) == 0);
                    if (isTunerReady) {
                        AppLibHelper.setTunerState(1);
                    }
                }

                // The application's readiness is asked when a launch is pending, or when a tuner
                // is pending but the USB check failed. Its answer replaces the USB result.
                if (AppLibHelper.isLaunchPending() || (AppLibHelper.isTunerPending() && !isTunerReady)) {
                    SysApplication app = (SysApplication) activity.getApplication();
                    isTunerReady = app.isTunerReady();
                    if (isTunerReady)
                        AppLibHelper.setTunerState(2);
                }
                if (isTunerReady) {
                    PackageManager pm = activity.getBaseContext().getPackageManager();
                    Intent i = pm.getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                    // CLEAR_TOP removes activities above an existing instance of the launch
                    // activity instead of stacking a new one on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                    activity.finish();
                } else {
                    // poll again until a tuner becomes available
                    activity.handler.sendEmptyMessageDelayed(1, 500);
                }
                break;
            }
            default:
                // Other message codes get the default Handler behavior.
                super.handleMessage(msg);
                break;
        }
    }
}
