package com.soldalio.dtmb.nercplayer;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the channel list area restarts the hide timer and passes on.
 */
class ListBarTouchListener implements View.OnTouchListener {
    final PlaybackControlBar bar;

    ListBarTouchListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        bar.scheduleHide();
        return false;
    }
}
