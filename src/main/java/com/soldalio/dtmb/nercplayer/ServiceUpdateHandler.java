/*
 * Drives the service-update cycle through message codes: 1 starts an update with a non-cancelable
 * progress dialog and a 10-second timeout, 2 completes it, 3 is that timeout, and 4 starts the
 * channel scanner. The start, finish and timeout branches share the activity's serviceUpdated
 * flag, so a timeout that arrives after completion does nothing. On completion, services are
 * reloaded, an update event is sent, and the scan is stored and its service rows logged before
 * success is reported.
 */
package com.soldalio.dtmb.nercplayer;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.soldalio.cipl.CSplitBlob;

class ServiceUpdateHandler extends Handler {

	final TvPlayerActivity owner;

	ServiceUpdateHandler(TvPlayerActivity activity) {
		owner = activity;
	}

	@Override
	public void handleMessage(android.os.Message msg) {
		switch (msg.what) {
		case 1: {// 开始更新
			owner.serviceUpdated = false;
			// The progress dialog is created once and reused for later updates.
			if (owner.progressDialog == null) {
				owner.progressDialog = new ProgressDialog(owner);
				owner.progressDialog.setMessage(owner.getResources().getString(
						R.string.str_services_updating));
				owner.progressDialog.setCancelable(false);
			}
			owner.progressDialog.show();

			Log.i(TvPlayerActivity.TAG,
					"send PMSG_TVLIVING_UPDATE_TIMEOUT, mIsServiceUpdated: "
							+ owner.serviceUpdated);
			// schedule the update timeout message
			owner.handler.sendEmptyMessageDelayed(3, 10000);
			break;
		}
		case 2: {// 更新结束
			owner.serviceUpdated = true;
			// The pending timeout (3) is dropped, so it cannot end a later update.
			if (owner.handler
					.hasMessages(3)) {
				owner.handler
						.removeMessages(3);
			}

			if (owner.progressDialog != null)
				owner.progressDialog.dismiss();

			owner.playerController.reloadServices();
			owner.playerController.sendEvent(PlayerController.EVENT_SERVICES_UPDATED);

            //store the scan results at the controller's cache path
            owner.channelScanner.setCachePath(owner.playerController.getCachePath());
			owner.channelScanner.storeScan();
            // show may return null. Each row is one service, and the column count is read per row
            // because rows can differ.
            CSplitBlob serviceBlob = owner.channelScanner.show("service");
            if(serviceBlob != null){
                int count = serviceBlob.getNumberRows();
                Log.i(TvPlayerActivity.TAG,"service count is " + count);
                for(int idxCh = 0; idxCh < count; ++idxCh){
                    Log.i(TvPlayerActivity.TAG,"");
                    Log.i(TvPlayerActivity.TAG,"===============> ch: " + idxCh);
                    int colCount = serviceBlob.getNumberCols(idxCh);
                    for(int idxCol = 0; idxCol < colCount; ++idxCol){
                        Log.i(TvPlayerActivity.TAG,serviceBlob.getItem(idxCh, idxCol));
                    }
                }
            }

			owner.updateServiceState(true);
			break;
		}
		case 3: {
			Log.i(TvPlayerActivity.TAG,
					"receive PMSG_TVLIVING_UPDATE_TIMEOUT, mIsServiceUpdated: "
							+ owner.serviceUpdated);
			// If message 2 arrived first, the flag is true and the timeout is ignored; otherwise
			// the dialog is closed and the update is reported as failed.
			if (!owner.serviceUpdated) {
				Log.i(TvPlayerActivity.TAG, "service update is timeout");
				if (owner.progressDialog != null)
					owner.progressDialog.dismiss();
				owner.updateServiceState(false);
			}
			break;
		}
        case 4:
            // This only starts the scanner; its results are stored and logged in case 2.
            owner.channelScanner.execute("soldalio");
            break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
}
