package com.soldalio.dtmb.nercplayer;

/**
 * Told when a session has finished opening its source (the engine's InitialEnd event).
 */
public interface InitEndListener {
    void onInitEnd(String sessionName, int err);
}
