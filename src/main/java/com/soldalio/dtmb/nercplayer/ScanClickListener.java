/*
 * Click handler that opens ChannelScanActivity from the scan preparation screen.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Intent;
import android.view.View;

class ScanClickListener implements View.OnClickListener {
    final ScanPrepareActivity activity;

    ScanClickListener(ScanPrepareActivity act) {
        this.activity = act;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(this.activity, ChannelScanActivity.class);
        // The preparation screen is not finished here, so it stays beneath the scan screen.
        this.activity.startActivity(intent);
    }
}
