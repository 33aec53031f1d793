/*
 * Callback for extra version text, held in a SessionHolder's versionInfoListener field.
 */
package com.soldalio.dtmb.nercplayer;

public interface VersionInfoListener {
    void onExtraVersionInfo(String info);
}
