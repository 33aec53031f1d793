package com.soldalio.dtmb.nercplayer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class TunerInitHandler extends Handler {
    final TunerInitialActivity activity;

    TunerInitHandler(TunerInitialActivity act) {
        this.activity = act;
    }

    @Override // android.os.Handler
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                int resultInit = msg.arg1;
                if (resultInit == 1) {
                    Log.i(this.activity.tag, "Tuner init successed!");
                    AppSettings.tunerInitialized = true;
                    if (AppSettings.isPresetMode(this.activity)) {
                        int nInitMode = AppSettings.getInitMode(this.activity);
                        int nPresetId = AppSettings.getPresetId(this.activity);
                        this.activity.tunerSession.execute("load preset " + nInitMode + " " + nPresetId);
                    } else {
                        this.activity.tunerSession.setCachePath(this.activity.pathProvider.getScanCachePath());
                        this.activity.tunerSession.execute("restorescan " + this.activity.pathProvider.getScanCachePath());
                        Log.i(this.activity.tag, "restore scan from:" + this.activity.pathProvider.getScanCachePath());
                        String strChSortType = AppSettings.getChannelSortType(this.activity);
                        this.activity.channelSorter.setChannelSortType(CiplContainer.mDefSessionStr, strChSortType);
                    }
                    TunerInitialActivity.needInit = false;
                    if (AppLibHelper.isUsbTuner()) {
                        this.activity.tunerSession.setString("tunertype", "USB");
                    } else if (AppLibHelper.isWirelessTuner()) {
                        this.activity.tunerSession.setString("tunertype", "Wireless");
                    } else {
                        this.activity.tunerSession.setString("tunertype", "Integrated");
                    }
                    if (this.activity.phoneRegistrar.registerPhoneNum(CiplContainer.mDefSessionStr, null).failed()) {
                        Log.e(this.activity.tag, "Reg phone number error");
                        resultInit = -1;
                    }
                }
                if (resultInit != 1) {
                    Log.e(this.activity.tag, "Tuner init failed!!");
                    this.activity.rootLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.general_page_background));
                    if (this.activity.errorView != null) {
                        this.activity.errorView.setVisibility(0);
                    }
                    this.activity.statusText.setText(R.string.str_tuner_device_init_failed);
                    this.activity.progressView.setVisibility(8);
                    return;
                }
                return;
            case 2:
                this.activity.rootLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.general_page_background));
                if (this.activity.errorView != null) {
                    this.activity.errorView.setVisibility(0);
                }
                this.activity.statusText.setText(R.string.str_device_nolicense);
                this.activity.progressView.setVisibility(8);
                return;
            default:
                return;
        }
    }
}
