package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves the countries a scan can be prepared for and keeps the chosen country and tuner
 * standard in the app's preferences.
 */
public class ScanHelper {

    static final String PREFS_NAME = "scan_params";
    static final String KEY_COUNTRY = "country";
    static final String KEY_STANDARD = "tuner_standard";

    /**
     * ISO codes; AppSettings.getCountryDescription gives their names.
     */
    static final String[] COUNTRIES = { "CHN", "HKG", "MAC", "GBR", "DEU", "FRA", "ITA", "ESP",
            "AUS", "BRA", "JPN", "USA" };

    public ArrayList getCountryList() {
        return new ArrayList(Arrays.asList(COUNTRIES));
    }

    /**
     * Without a stored choice the first country and standard 0 are given.
     */
    public ScanParams getScanParams(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ScanParams params = new ScanParams();
        params.country = prefs.getString(KEY_COUNTRY, COUNTRIES[0]);
        params.tunerStandard = prefs.getInt(KEY_STANDARD, 0);
        return params;
    }

    public void setScanParams(Context context, ScanParams params) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_COUNTRY, params.country)
                .putInt(KEY_STANDARD, params.tunerStandard)
                .apply();
    }
}
