package com.soldalio.dtmb.nercplayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

/**
 * Asks for the tuner and polls for it (TunerCheckHandler) while shown. A touch exits; the Wi-Fi
 * settings button is there for a tuner that is reached over Wi-Fi.
 */
public class InsertTunerActivity extends Activity {
	Handler handler = new TunerCheckHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_tuner);
		findViewById(R.id.insert_tuner_container).setOnTouchListener(new ExitOnTouchListener(this));
		View wifiButton = findViewById(R.id.wifi_settings_btn);
		wifiButton.setOnClickListener(new WifiSettingsClickListener(this));
		wifiButton.setVisibility(AppLibHelper.isUsbTuner() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeMessages(1);
	}
}
