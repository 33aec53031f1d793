/*
 * Runnable that finishes the given SplashActivity whenever it is run.
 */
package com.soldalio.dtmb.nercplayer;

class FinishActivityTask implements Runnable {
    final SplashActivity activity;

    FinishActivityTask(SplashActivity act) {
        this.activity = act;
    }

    @Override
    public void run() {
        this.activity.finish();
    }
}
