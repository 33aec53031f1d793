/*
 * Passes each status string to the activity's player controller, and drops it while that
 * controller is null.
 */
package com.soldalio.dtmb.nercplayer;

class StatusForwarder implements StatusListener {

	final TvPlayerActivity owner;

	StatusForwarder(TvPlayerActivity activity) {
		owner = activity;
	}

	@Override
	public void onStatusChanged(String status) {
		if (owner.playerController != null) {
			owner.playerController.handleStatus(owner, status);
		}
	}
}
