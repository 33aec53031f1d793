package com.soldalio.dtmb.nercplayer;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the bar go to its gesture detector.
 */
class ControlTouchListener implements View.OnTouchListener {
    final PlaybackControlBar bar;

    ControlTouchListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return bar.gestureDetector.onTouchEvent(event);
    }
}
