/*
 * Runnable that calls the activity's initTuner, printing and swallowing any Exception so that it
 * does not leave run.
 */
package com.soldalio.dtmb.nercplayer;

class TunerInitTask implements Runnable {
    final TunerInitialActivity activity;

    TunerInitTask(TunerInitialActivity act) {
        this.activity = act;
    }

    @Override
    public void run() {
        try {
            this.activity.initTuner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
