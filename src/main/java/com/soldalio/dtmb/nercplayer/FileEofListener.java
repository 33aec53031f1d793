/*
 * One no-argument callback; PlaybackActivity's same-named method posts a message that ends
 * playback.
 */
package com.soldalio.dtmb.nercplayer;

public interface FileEofListener {
    void onFileEof();
}
