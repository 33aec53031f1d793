package com.soldalio.dtmb.nercplayer;

import android.widget.SeekBar;

/**
 * The progress bar: its value is the bar's current position; a drag holds the refresh and seeks
 * to where it is let go.
 */
class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PlaybackControlBar bar;

    ProgressSeekListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        bar.currentPosition = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        bar.seeking = true;
        bar.cancelHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (bar.session != null) {
            if (bar.duration == 0 && bar.session.getValue("duration") != null)
                bar.duration = bar.session.getValue("duration");
            // progress is on the 0..progressMax scale
            bar.session.setValue("position", (int) ((long) seekBar.getProgress() * bar.duration / PlaybackControlBar.progressMax));
            ((PlaybackActivity) bar.context).onSeekDone();
        }
        bar.seeking = false;
        bar.duration = 0;
        bar.updateProgress();
        bar.scheduleHide();
    }
}
