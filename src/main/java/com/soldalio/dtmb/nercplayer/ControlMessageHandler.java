package com.soldalio.dtmb.nercplayer;

import android.os.Handler;
import android.os.Message;

/**
 * The bar's timers: 2 refreshes the progress (every second while the bar shows and playback
 * runs), 3 hides the bar, 4 redraws the clock at each full minute.
 */
class ControlMessageHandler extends Handler {
    final PlaybackControlBar bar;

    ControlMessageHandler(PlaybackControlBar bar) {
        this.bar = bar;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                bar.updateProgress();
                // One refresh stays queued however often show() or a seek asks for it.
                removeMessages(2);
                if (bar.ctrlPopup.isShowing() && !bar.isActivityPaused())
                    sendEmptyMessageDelayed(2, 1000);
                break;
            case 3:
                bar.hide();
                break;
            case 4:
                // One clock refresh stays queued however often show() asks for it.
                removeMessages(4);
                sendEmptyMessageDelayed(4, bar.updateClock() * 1000L);
                break;
            default:
                break;
        }
    }
}
