package com.soldalio.dtmb.nercplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.soldalio.cipl.CSplitBlob;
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

	/**
	 * Opens the service info popup for a service of a session: its name, present and following
	 * events, and the fields the engine reports. Returns the popup, made on first use.
	 */
	ServiceInfoPopup showServiceInfo(ServiceInfoPopup popup, CiplSession session, int index) {
		if (popup == null) {
			popup = new ServiceInfoPopup(this);
		}
		popup.resetFields();
		CSplitBlob service = session == null ? null : session.show("service " + index);
		if (service != null) {
			ChannelInfo info = new ChannelInfo();
			info.caId = service.getItem(0, 7);
			popup.setServiceName(service.getItem(0, 2));
			popup.setFieldText(ServiceInfoField.CH_NO, service.getItem(0, 1));
			popup.setFieldText(ServiceInfoField.FREQUENCY, service.getItem(0, 3));
			popup.setFieldText(ServiceInfoField.CONSTELLATION, service.getItem(0, 4));
			popup.setFieldText(ServiceInfoField.ENCRYPT, AppSettings.getInstance(this).getCaStatus(info));
		}
		popup.setCurrentEvent(getEvent(session, "programpresent " + index));
		popup.setNextEvent(getEvent(session, "programfollowing " + index));
		popup.show();
		return popup;
	}

	/**
	 * An event blob's first row as an EventInfo; empty when the engine has none.
	 */
	private EventInfo getEvent(CiplSession session, String part) {
		EventInfo event = new EventInfo();
		CSplitBlob blob = session == null ? null : session.show(part);
		if (blob != null && blob.getNumberRows() > 0 && blob.getItem(0, 2) != null) {
			event.description = blob.getItem(0, 0);
			event.startTime = blob.getItem(0, 2);
			event.endTime = blob.getItem(0, 3);
		}
		return event;
	}
}
