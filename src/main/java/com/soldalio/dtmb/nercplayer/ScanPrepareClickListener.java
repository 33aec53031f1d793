/*
 * On click, starts ScanPrepareActivity from the welcome screen.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Intent;
import android.view.View;

class ScanPrepareClickListener implements View.OnClickListener {
    final WelcomeActivity activity;

    ScanPrepareClickListener(WelcomeActivity act) {
        this.activity = act;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NO_USER_ACTION stops Android from calling onUserLeaveHint on the welcome
        // activity for this launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(this.activity, ScanPrepareActivity.class);
        this.activity.startActivity(intent);
    }
}
