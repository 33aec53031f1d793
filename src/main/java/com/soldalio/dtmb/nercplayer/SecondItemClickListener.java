package com.soldalio.dtmb.nercplayer;

import android.view.View;
import android.widget.AdapterView;

/**
 * The standard's choice stores the selected country and the standard (its position in the second
 * list) in the scan parameters, shows the country and checks the standard against the tuner.
 */
class SecondItemClickListener extends DebouncedItemClickListener {
    final ScanPrepareActivity activity;

    SecondItemClickListener(ScanPrepareActivity act) {
        this.activity = act;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isClickValid())
            return;
        activity.secondListPopup.dismiss();

        ScanParams scanParams = activity.scanHelper.getScanParams(activity);
        scanParams.country = activity.selectedCountry;
        scanParams.tunerStandard = position;
        activity.scanHelper.setScanParams(activity, scanParams);
        activity.chooseText.setText(AppSettings.getCountryDescription(activity, scanParams.country));
        activity.checkStandard();
    }
}
