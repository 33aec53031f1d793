package com.soldalio.dtmb.nercplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.soldalio.usbtuner.Bridge;

/**
 * The launcher: goes on to the tuner initialisation when a tuner is ready and to the insert-tuner
 * screen when none is, then finishes itself.
 */
public class SplashActivity extends Activity {
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		SysApplication app = (SysApplication) getApplication();
		app.sendAnalyticsScreenView();

		Intent intent = new Intent();
		if (isTunerReady(app)) {
			CiplContainer container = CiplContainer.getCiplContainerInstance(getApplicationContext(), null);
			CiplContainer.setTunerType(container.getTunerTypeByString(AppLibHelper.getFrontend()));
			intent.putExtra("DeviceIndex", CiplContainer.getDeviceIndex(this, container.getCiplMgr()));
			intent.setClass(this, TunerInitialActivity.class);
		} else {
			intent.setClass(this, InsertTunerActivity.class);
		}
		Log.i("SplashActivity", "start " + intent.getComponent().getShortClassName());
		startActivity(intent);
		handler.post(new FinishActivityTask(this));
	}

	/**
	 * A USB tuner is ready when the USB host finds it, a Wi-Fi or network tuner when the
	 * application reaches it, an integrated one always; an open tuner type waits for the
	 * insert-tuner screen to decide it.
	 */
	private boolean isTunerReady(SysApplication app) {
		if (AppLibHelper.isUsbTuner()) {
			return Bridge.getBridge().CheckDevice((UsbManager) getSystemService(Context.USB_SERVICE)) == 0;
		} else if (AppLibHelper.isLaunchPending()) {
			return app.isTunerReady();
		}
		return !AppLibHelper.isTunerPending();
	}
}
