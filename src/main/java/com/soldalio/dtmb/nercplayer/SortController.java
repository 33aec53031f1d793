package com.soldalio.dtmb.nercplayer;

import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The sort page's list: the services in the engine's order, the selected one pressed.
 */
class SortController {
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
     * On PlayerController.EVENT_SERVICES_UPDATED the services are loaded again, in the engine's new order.
     */
    void refresh(int event) {
        Log.i(MainActivity.TAG, "refresh, event: " + event);
        if (event == PlayerController.EVENT_SERVICES_UPDATED) {
            activity.channelPanel.loadServices();
        }
    }

    void redraw() {
        adapter.notifyDataSetChanged();
    }
}
