/*
 * Interface for a session's playback, signal, battery, service and licence events. A SessionHolder
 * keeps one implementation in its playerListener field.
 */
package com.soldalio.dtmb.nercplayer;

/**
 * Told the player events of a session.
 */
public interface PlayerListener {
    void onFileEof();

    void onDeinitialEnd(String sessionName, int err);

    void onVideoSizeChanged(int width, int height);

    void onVideoInfoReady();

    void onAudioInfoReady();

    void onStreamTimeUpdated();

    void onSignalChanged(String message);

    void onBatteryChanged(BatteryStatus status);

    void onServiceInfoUpdated();

    void onServiceUpdate();

    void onServiceResorting();

    void onSignalInfo(String info);

    void onDeviceOpTimeout();

    void onLockUpdating();

    void onUnlockUpdated();

    void onFirstVideoFrame();

    void onFirstAudioFrame();

    /**
     * Level and quality arrive as strings, so an implementation must parse them before comparing.
     */
    void onSignalReport(String level, String quality);

    void onLicenseFailed(String sessionName, int reason, String path);
}
