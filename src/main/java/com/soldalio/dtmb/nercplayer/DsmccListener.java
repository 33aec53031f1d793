/*
 * Callback interface whose single method receives one path string per message.
 */
package com.soldalio.dtmb.nercplayer;

public interface DsmccListener {
    void onDsmccMessage(String path);
}
