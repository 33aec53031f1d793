package com.soldalio.dtmb.nercplayer;

import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The sort page's list: the services in the engine's order, the selected one pressed.
 */
class SortController {
    /**
     * Event sent when the services were re-sorted or updated (see ServiceUpdateHandler).
     */
    static final int EVENT_SERVICES_CHANGED = 104;
    final MainActivity activity;
    final ChannelListAdapter adapter;

    SortController(MainActivity activity, ListView listView) {
        this.activity = activity;
        this.adapter = new ChannelListAdapter(activity, AppSettings.getInstance(activity), R.layout.channel_item, 1);
        listView.setAdapter(adapter);
    }

    void setChannels(ArrayList services) {
        adapter.setChannels(services);
        adapter.notifyDataSetChanged();
    }

    void select(int position) {
        adapter.setSelectItem(position);
    }

    /**
     * Drops the selection, whose position no longer holds once the order changes.
     */
    void reset() {
        adapter.setSelectItem(-1);
    }

    /**
     * On EVENT_SERVICES_CHANGED the services are loaded again, in the engine's new order.
     */
    void refresh(int event) {
        Log.i(MainActivity.TAG, "refresh, event: " + event);
        if (event == EVENT_SERVICES_CHANGED) {
            activity.channelPanel.loadServices();
        }
    }

    void redraw() {
        adapter.notifyDataSetChanged();
    }
}
