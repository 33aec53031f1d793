/*
 * Callback passing a version string with a URL, held in a SessionHolder's versionListener field.
 */
package com.soldalio.dtmb.nercplayer;

public interface VersionListener {
    void onVersionInfo(String version, String url);
}
