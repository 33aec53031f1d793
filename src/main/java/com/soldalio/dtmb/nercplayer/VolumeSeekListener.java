package com.soldalio.dtmb.nercplayer;

import android.widget.SeekBar;

/**
 * The volume bar sets the stream volume; the bar stays up while it is dragged.
 */
class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PlaybackControlBar bar;

    VolumeSeekListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser)
            bar.setVolume(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        bar.cancelHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        bar.scheduleHide();
    }
}
