package com.soldalio.dtmb.nercplayer;

import android.view.View;

/**
 * The signal icon opens the service info popup of the service playing in place of the bar.
 */
class SignalClickListener implements View.OnClickListener {
    final PlaybackControlBar bar;

    SignalClickListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        bar.hide();
        ((PlaybackActivity) bar.context).showServiceInfo();
    }
}
