package com.soldalio.dtmb.nercplayer;

/**
 * Told each status message the engine reports for the activity.
 */
public interface StatusListener {
    void onStatusChanged(String status);
}
