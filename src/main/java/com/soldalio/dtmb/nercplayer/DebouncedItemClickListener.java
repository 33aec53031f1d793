/*
 * Lets item-click listeners drop clicks arriving within 500 ms of the last accepted one; the
 * timestamp is static, so all subclasses share one window.
 */
package com.soldalio.dtmb.nercplayer;

import android.util.Log;
import android.widget.AdapterView;

public abstract class DebouncedItemClickListener implements
        AdapterView.OnItemClickListener {

    private static long lastClickTime = 0;

    protected boolean isClickValid() {
        long current = System.currentTimeMillis();
        long offset = current - lastClickTime;

        // An offset of exactly 500 ms is still dropped; 501 passes and restarts the window.
        if (offset > 500) {
            lastClickTime = current;
            Log.i("CILOG", "click valid, offset: " + offset);
            
            return true;
        } else {
            Log.i("CILOG", "click dropped, offset: " + offset);
            return false;
        }
    }
}
