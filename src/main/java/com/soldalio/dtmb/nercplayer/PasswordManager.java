package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the parental password and level in the app's preferences. setParentalLevel holds the
 * level and hands it to the engine's default session; saveParentalLevel stores it under the given
 * key.
 */
public class PasswordManager {
    private static final String PREFS_NAME = "parental";
    private static final String KEY_PASSWORD = "password";
    private static PasswordManager instance = null;
    private int parentalLevel = 0;

    public static synchronized PasswordManager getInstance() {
        if (instance == null) {
            instance = new PasswordManager();
        }
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setParentalLevel(Context context, int level) {
        parentalLevel = level;
        CiplContainer.getCiplContainerInstance(context, null).getCiplSession().setValue("parentallevel", level);
    }

    /**
     * The level saved under the given key; 0 while none is saved.
     */
    public int getParentalLevel(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public void saveParentalLevel(Context context, String key) {
        getPreferences(context).edit().putInt(key, parentalLevel).commit();
    }

    public void setPassword(Context context, String password) {
        getPreferences(context).edit().putString(KEY_PASSWORD, password).commit();
    }

    /**
     * Empty while no password has been set.
     */
    public String getPassword(Context context) {
        return getPreferences(context).getString(KEY_PASSWORD, "");
    }
}
