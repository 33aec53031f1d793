package com.soldalio.dtmb.nercplayer;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 1: no tuner is configured or it does not receive the stored standard, so the scan is disabled;
 * 2: the tuner is ready and the scan is enabled; 3: the tuner init failed (Bundle "session_name").
 */
class ScanPrepareHandler extends Handler {
    final ScanPrepareActivity activity;

    ScanPrepareHandler(ScanPrepareActivity act) {
        this.activity = act;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            activity.scanButton.setEnabled(false);
            break;
        case 2:
            activity.scanButton.setEnabled(true);
            break;
        case 3:
            Toast.makeText(activity, activity.getResources().getString(R.string.init_error_str)
                    + " " + msg.getData().getString("session_name"), Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    }
}
