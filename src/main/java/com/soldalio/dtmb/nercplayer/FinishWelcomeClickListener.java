/*
 * Closes WelcomeActivity on any click of the view this is attached to.
 */
package com.soldalio.dtmb.nercplayer;

import android.view.View;

class FinishWelcomeClickListener implements View.OnClickListener {
    final WelcomeActivity activity;

    FinishWelcomeClickListener(WelcomeActivity act) {
        this.activity = act;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
