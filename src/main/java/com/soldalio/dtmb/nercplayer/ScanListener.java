package com.soldalio.dtmb.nercplayer;

/**
 * Told the progress of a channel scan; end is true once the scan has finished.
 */
public interface ScanListener {
    void onScanProgress(boolean end, int progress, int total, boolean locked, int programs);
}
