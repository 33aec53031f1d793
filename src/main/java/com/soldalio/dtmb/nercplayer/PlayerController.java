package com.soldalio.dtmb.nercplayer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * The activity's side of the engine: reloads the stored services into an activity that lists
 * them, hands events on to an activity that handles them, names the scan cache file and shows the
 * engine's status messages.
 */
public class PlayerController {
    /**
     * Event sent when the services were re-sorted or updated (SortRadioListener, ServiceUpdateHandler).
     */
    static final int EVENT_SERVICES_UPDATED = 104;

    final TvPlayerActivity owner;

    public PlayerController(TvPlayerActivity activity) {
        owner = activity;
    }

    /**
     * Reads the services of the default session again; the owner gets them only when it lists
     * services.
     */
    public void reloadServices() {
        if (owner instanceof ServiceListCallback) {
            ChannelInfoLoader loader = new ChannelInfoLoader(owner);
            loader.setListener((ServiceListCallback) owner);
            loader.execute();
        }
    }

    /**
     * Posts the event to the owner's UI thread when the owner handles events; others ignore it.
     */
    public void sendEvent(int event) {
        Log.i(TvPlayerActivity.TAG, "sendEvent: " + event);
        if (owner instanceof Handler.Callback) {
            new Handler(Looper.getMainLooper(), (Handler.Callback) owner).sendEmptyMessage(event);
        }
    }

    /**
     * The file the scanned services are stored in and restored from, under the app's files dir.
     */
    public String getCachePath() {
        return new File(owner.getFilesDir(), "scan_cache").getPath();
    }

    public void handleStatus(TvPlayerActivity activity, String status) {
        Log.i(TvPlayerActivity.TAG, "status: " + status);
        Toast.makeText(activity, status, Toast.LENGTH_SHORT).show();
    }
}
