package com.soldalio.dtmb.nercplayer;

import android.view.View;

/**
 * The list bar button opens the channel list.
 */
class ListButtonClickListener implements View.OnClickListener {
    final PlaybackControlBar bar;

    ListButtonClickListener(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        bar.showChannelList();
    }
}
