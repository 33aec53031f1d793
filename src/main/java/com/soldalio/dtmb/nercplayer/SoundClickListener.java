package com.soldalio.dtmb.nercplayer;

import android.view.View;

/**
 * The sound button toggles mute on the session and in the stored setting.
 */
class SoundClickListener implements View.OnClickListener {
    final PlaybackControlBar bar;

    SoundClickListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        bar.setMute(!bar.isMuted(), true);
        bar.updateMuteState();
        bar.scheduleHide();
    }
}
