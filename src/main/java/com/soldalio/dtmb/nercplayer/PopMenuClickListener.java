/*
 * Click handler that toggles the control bar's setup panel.
 */
package com.soldalio.dtmb.nercplayer;

import android.view.View;

/**
 * The menu button opens or closes the setup panel.
 */
class PopMenuClickListener implements View.OnClickListener {
    final PlaybackControlBar bar;

    PopMenuClickListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        // Closing goes through hideSetup, while opening only makes the container visible.
        if (bar.ctrlSetupContainer.getVisibility() == View.VISIBLE)
            bar.hideSetup();
        else
            bar.ctrlSetupContainer.setVisibility(View.VISIBLE);
        // Runs after either branch, so every click schedules the bar's hide again.
        bar.scheduleHide();
    }
}
