package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The favourite channels, kept by channel id in the app's preferences file "favorites".
 */
public class FavoriteStore {
    private final SharedPreferences preferences;

    private FavoriteStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    /**
     * The store of the given context's application; it holds no state besides the preferences.
     */
    public static FavoriteStore getInstance(Context context) {
        return new FavoriteStore(context);
    }

    public boolean isFavorite(String channelId) {
        return preferences.getBoolean(channelId, false);
    }

    public void setFavorite(String channelId, boolean favorite) {
        preferences.edit().putBoolean(channelId, favorite).commit();
    }
}
