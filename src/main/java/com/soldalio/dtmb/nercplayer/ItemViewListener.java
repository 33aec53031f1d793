package com.soldalio.dtmb.nercplayer;

import android.view.View;

/**
 * Told by ChannelListAdapter after each row is bound.
 */
public interface ItemViewListener {
    void onItemBound(View view, int position);
}
