package com.soldalio.dtmb.nercplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplSession;

/**
 * Base of the player's screens: it takes the engine's container, manager and default session
 * before the subclass's own onCreate body runs, and tracks each screen in SysApplication.
 */
public class TvPlayerActivity extends Activity implements InitEndListener {
	static String TAG = "TvPlayerActivity";

	CiplContainer ciplContainer = null;
	Cipl ciplMgr = null;
	CiplSession ciplSession = null;
	/**
	 * The session the scan runs on, which is the default session.
	 */
	CiplSession channelScanner = null;
	ScanHelper scanHelper = new ScanHelper();
	PlayerController playerController = new PlayerController(this);
	Handler handler = null;
	ProgressDialog progressDialog = null;
	boolean serviceUpdated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ciplContainer = CiplContainer.getCiplContainerInstance(getApplicationContext(), null);
		ciplMgr = ciplContainer.getCiplMgr();
		ciplSession = ciplContainer.getCiplSession();
		channelScanner = ciplSession;
		((SysApplication) getApplication()).addActivity(this);
	}

	@Override
	protected void onDestroy() {
		((SysApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onInitEnd(String sessionName, int err) {
		Log.i(TAG, "onInitEnd: " + sessionName + ", error: " + err);
	}

	/**
	 * True when the process was started again on this screen, so the tuner initialisation that
	 * the start screens did is lost.
	 */
	public boolean isMemoryLost() {
		return !AppSettings.tunerInitialized;
	}

	public void finishPlayback() {
		finish();
	}

	public void updateServiceState(boolean updated) {
		Log.i(TAG, "updateServiceState: " + updated);
		serviceUpdated = updated;
	}
}
