/*
 * Forwards every click on its view to the scan activity's onScanButtonClick.
 */
package com.soldalio.dtmb.nercplayer;

import android.view.View;

class ChannelScanClickListener implements View.OnClickListener {
    final ChannelScanActivity activity;

    ChannelScanClickListener(ChannelScanActivity act) {
        this.activity = act;
    }

    @Override
    public void onClick(View v) {
        this.activity.onScanButtonClick();
    }
}
