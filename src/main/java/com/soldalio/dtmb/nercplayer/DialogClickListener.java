/*
 * Ends playback on the activity whichever dialog button is pressed, because the which argument is
 * ignored.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    final TvPlayerActivity owner;

    DialogClickListener(TvPlayerActivity activity)
    {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.finishPlayback();
    }
}
