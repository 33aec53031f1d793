/*
 * Shows the services ChannelInfoLoader loads in a list, either all of them or only those whose
 * channel id FavoriteStore marks as favourite. The full list is kept apart from the adapter's
 * shown list, so the filter can be switched without reloading, and a tapped row opens
 * PlaybackActivity with its index in the full list.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The main screen's channel list: loads the stored services through ChannelInfoLoader, shows all
 * of them or the favourites only, and plays the one tapped.
 */
class ChannelPanel implements ServiceListCallback {
    final MainActivity activity;
    final ChannelListAdapter adapter;
    /**
     * Empty until onServicesLoaded; holds ChannelInfo objects.
     */
    private ArrayList services = new ArrayList();
    private boolean showAllChannels = true;

    ChannelPanel(MainActivity activity, ListView listView) {
        this.activity = activity;
        this.adapter = new ChannelListAdapter(activity, AppSettings.getInstance(activity), R.layout.channel_item, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ChannelItemClickListener(activity));
    }

    void loadServices() {
        ChannelInfoLoader loader = new ChannelInfoLoader(activity);
        loader.setListener(this);
        loader.execute();
    }

    @Override
    public void onServicesLoaded(ArrayList list) {
        services = list;
        showChannels();
        // The sort controller gets the full list, not the filtered one.
        activity.sortController.setChannels(list);
    }

    void setShowAllChannels(boolean showAll) {
        showAllChannels = showAll;
        showChannels();
    }

    private void showChannels() {
        ArrayList shown = services;
        if (!showAllChannels) {
            FavoriteStore favorites = FavoriteStore.getInstance(activity);
            // A new list, so filtering never changes the full one.
            shown = new ArrayList();
            for (Object service : services) {
                if (favorites.isFavorite(((ChannelInfo) service).channelId))
                    shown.add(service);
            }
        }
        adapter.setChannels(shown);
        adapter.notifyDataSetChanged();
    }

    /**
     * Plays the tapped row's service; the engine knows it by its index in the full list.
     */
    void onItemSelected(View view, int position) {
        ChannelInfo info = (ChannelInfo) adapter.getItem(position);
        Intent intent = new Intent(activity, PlaybackActivity.class);
        // ChannelInfo has no equals of its own, so indexOf finds this very object; with favourites
        // shown, row 0 may be index 5 here.
        intent.putExtra(PlaybackActivity.EXTRA_SERVICE_INDEX, services.indexOf(info));
        activity.startActivity(intent);
    }

    ArrayList getServices() {
        return services;
    }

    /**
     * Redraws rows without refiltering.
     */
    void redraw() {
        adapter.notifyDataSetChanged();
    }
}
