/*
 * Receives the USB permission answer that Bridge.Init requests. It records a grant in
 * mIsValidDevice and, for any answer, sets bCheckPermission so Init's polling loop ends.
 */
package com.soldalio.usbtuner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

class UsbPermissionReceiver extends BroadcastReceiver {

    final Bridge bridge;

    UsbPermissionReceiver(Bridge bridge){
        this.bridge = bridge;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This string must match ACTION_USB_PERMISSION in Bridge.
        if ("com.soldalio.USB_PERMISSION".equals(action)) {
            synchronized (this)
            {
                // A missing extra counts as a denial.
                boolean granted = intent
                        .getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    bridge.mIsValidDevice = true;
                }
                bridge.bCheckPermission = true;
            }
        }
    }
}
