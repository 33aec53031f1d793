package com.soldalio.dtmb.nercplayer;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key presses on the bar's views: the media keys play/pause and stop, every press then goes to
 * onControlKeyDown. Key releases pass on untouched.
 */
class ControlKeyListener implements View.OnKeyListener {
    final PlaybackControlBar bar;

    ControlKeyListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            bar.onPlayRequested();
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
            bar.onStopRequested();
        return bar.onControlKeyDown(v, keyCode, event);
    }
}
