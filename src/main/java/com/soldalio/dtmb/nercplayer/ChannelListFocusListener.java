package com.soldalio.dtmb.nercplayer;

import android.view.View;

/**
 * Moving focus to the channel list restarts the hide timer.
 */
class ChannelListFocusListener implements View.OnFocusChangeListener {
    final PlaybackControlBar bar;

    ChannelListFocusListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus)
            bar.scheduleHide();
    }
}
