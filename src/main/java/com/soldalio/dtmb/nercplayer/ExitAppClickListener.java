/*
 * On click, sends a broadcast with action "com.soldalio.exitapp" from the activity; receivers
 * registered for that action decide what exiting means.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Intent;
import android.view.View;

class ExitAppClickListener implements View.OnClickListener {
    final TunerInitialActivity activity;

    ExitAppClickListener(TunerInitialActivity act) {
        this.activity = act;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("com.soldalio.exitapp");
        this.activity.sendBroadcast(intent);
    }
}
