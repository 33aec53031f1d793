package com.soldalio.dtmb.nercplayer;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one channel row, kept in the row's tag by ChannelListAdapter.
 */
class ViewHolder {
    final ChannelListAdapter adapter;
    TextView titleIndex;
    TextView title;
    TextView channelInfo;
    ImageView sortCtrlButton;
    ImageView caFlagIcon;
    ImageView favoriteIcon;

    ViewHolder(ChannelListAdapter adapter) {
        this.adapter = adapter;
    }
}
