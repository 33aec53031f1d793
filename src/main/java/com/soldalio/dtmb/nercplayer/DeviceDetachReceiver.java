/*
 * Closes screens when the tuner goes away. USB detach is handled for a USB tuner and a Wi-Fi
 * network state change for a wireless tuner. When the tuner is then unavailable, the receiver pops
 * application.activityStack from the top: it stops a scan if one is showing and finishes each
 * activity until it reaches MainActivity, which is notified, kept and pushed back.
 */
package com.soldalio.dtmb.nercplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.soldalio.usbtuner.Bridge;

class DeviceDetachReceiver extends BroadcastReceiver {
    final SysApplication application;

    DeviceDetachReceiver(SysApplication app) {
        this.application = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        Log.i("SysApplication", "receive action:" + strAction + " intent:" + intent.toURI());
        // Any other action, or an action that does not match the configured tuner type, is
        // ignored.
        if ((UsbManager.ACTION_USB_DEVICE_DETACHED.equals(strAction) && AppLibHelper.isUsbTuner()) || (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(strAction) && AppLibHelper.isWirelessTuner())) {
            // CheckDevice returning 0 means the USB tuner is present; for other tuner types the
            // value is not used, because the wireless branch below checks the connection instead.
            boolean isTunerAvailable = AppLibHelper.isUsbTuner() ? Bridge.getBridge().CheckDevice((UsbManager) context.getSystemService(Context.USB_SERVICE)) == 0 : false;
            if (AppLibHelper.isWirelessTuner() ? !this.application.isWirelessTunerConnected() : !isTunerAvailable) {
                try {
                    // Close every activity above MainActivity, which is kept and notified
                    while (this.application.activityStack.size() != 0) {
                        Activity curActivity = (Activity) this.application.activityStack.pop();
                        if (curActivity.getLocalClassName().equals("ChannelScanActivity")) {
                            ((ChannelScanActivity) curActivity).stopScan();
                        }
                        if (curActivity.getLocalClassName().equals("MainActivity")) {
                            ((MainActivity) curActivity).onTunerDetached();
                            // Pushing MainActivity back keeps it as the top entry for later
                            // unwinding.
                            this.application.activityStack.push(curActivity);
                            return;
                        }
                        curActivity.finish();
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
