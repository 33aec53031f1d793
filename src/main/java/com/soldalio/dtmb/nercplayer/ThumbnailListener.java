package com.soldalio.dtmb.nercplayer;

/**
 * Told when a thumbnail has been made; path is null when it was cancelled.
 */
public interface ThumbnailListener {
    void onThumbnailReady(SessionHolder holder, String path);
}
