/*
 * Callbacks for recordings and snapshots, held in a SessionHolder's recordListener field.
 */
package com.soldalio.dtmb.nercplayer;

public interface RecordListener {
    void onNewFile(String path);

    void onNoDiskSpace(String path);

    void onFileLimitReached();

    void onFileFinished();

    void onSnapshotSaved(String path);
}
