/*
 * Handles the outcome of tuner initialisation on TunerInitialActivity's thread. Message 1 carries
 * the result in arg1, where 1 means success. On success the handler loads a preset or restores the
 * cached scan, records the tuner type and registers the phone number. Any failure, including
 * failed registration, shows the error screen with the exit button. Message 2 shows a no-license
 * screen, and other messages are ignored.
 */
package com.soldalio.dtmb.nercplayer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

class TunerInitHandler extends Handler {
    final TunerInitialActivity activity;

    TunerInitHandler(TunerInitialActivity act) {
        this.activity = act;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Set for both outcomes, marking that initialisation has ended, not that it
                // succeeded.
                TunerInitialActivity.initFinished = true;
                int resultInit = msg.arg1;
                if (resultInit == 1) {
                    Log.i(this.activity.tag, "Tuner init successed!");
                    AppSettings.tunerInitialized = true;
                    if (AppSettings.isPresetMode(this.activity)) {
                        int nInitMode = AppSettings.getInitMode(this.activity);
                        int nPresetId = AppSettings.getPresetId(this.activity);
                        // Sends the saved mode and id, e.g. mode 2 and preset 5 give "load preset
                        // 2 5".
                        this.activity.ciplSession.execute("load preset " + nInitMode + " " + nPresetId);
                    } else {
                        // The cache path is set on the session first, and restorescan then reads
                        // the same path.
                        this.activity.ciplSession.setCachePath(this.activity.playerController.getCachePath());
                        this.activity.ciplSession.execute("restorescan " + this.activity.playerController.getCachePath());
                        Log.i(this.activity.tag, "restore scan from:" + this.activity.playerController.getCachePath());
                        String strChSortType = AppSettings.getChannelSortType(this.activity);
                        this.activity.ciplContainer.setChannelSortType(CiplContainer.mDefSessionStr, strChSortType);
                    }
                    // A tuner that is neither USB nor wireless is recorded as "Integrated".
                    if (AppLibHelper.isUsbTuner()) {
                        this.activity.ciplSession.setString("tunertype", "USB");
                    } else if (AppLibHelper.isWirelessTuner()) {
                        this.activity.ciplSession.setString("tunertype", "Wireless");
                    } else {
                        this.activity.ciplSession.setString("tunertype", "Integrated");
                    }
                    // Set before registration, so it stays true even when registration fails and
                    // the result becomes -1.
                    AppSettings.tunerConfigured = true;
                    if (this.activity.ciplMgr.registerPhoneNum(CiplContainer.mDefSessionStr, null).failed()) {
                        Log.e(this.activity.tag, "Reg phone number error");
                        resultInit = -1;
                    }
                }
                // Any result other than 1, including -1 from registration, takes this path and
                // hides the progress bar.
                if (resultInit != 1) {
                    Log.e(this.activity.tag, "Tuner init failed!!");
                    Toast.makeText(this.activity, this.activity.getResources().getString(R.string.init_error_str), Toast.LENGTH_SHORT).show();
                    this.activity.container.setBackgroundColor(this.activity.getResources().getColor(R.color.general_page_background));
                    if (this.activity.exitButton != null) {
                        this.activity.exitButton.setVisibility(View.VISIBLE);
                    }
                    this.activity.deviceInitText.setText(R.string.str_tuner_device_init_failed);
                    this.activity.progressBar.setVisibility(View.GONE);
                    return;
                }
                return;
            // Shows the same error screen as a failed init but with the no-license text.
            case 2:
                Toast.makeText(this.activity, "No license found", Toast.LENGTH_SHORT).show();
                this.activity.container.setBackgroundColor(this.activity.getResources().getColor(R.color.general_page_background));
                if (this.activity.exitButton != null) {
                    this.activity.exitButton.setVisibility(View.VISIBLE);
                }
                this.activity.deviceInitText.setText(R.string.str_device_nolicense);
                this.activity.progressBar.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }
}
