package com.soldalio.dtmb.nercplayer;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Touches on the bar: a vertical drag sets the volume, a tap hides the bar.
 */
class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    final PlaybackControlBar bar;

    GestureHandler(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return bar.onTouchStart(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean handled = bar.onVolumeScroll(e1, e2, distanceX, distanceY);
        if (handled) {
            // The volume bar follows the new volume (or stays at 0 while muted).
            bar.updateMuteState();
            bar.scheduleHide();
        }
        return handled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        bar.hide();
        return true;
    }
}
