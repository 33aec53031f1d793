/*
 * Handles a tap in the country list: stores the chosen country on the ScanPrepareActivity, closes
 * that list, and fills a second popup with the scan standards, wired to the activity's second-list
 * listener.
 */
package com.soldalio.dtmb.nercplayer;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A country's choice closes the country list and opens the second list, the tuner standards the
 * country can be scanned with.
 */
class CountryItemClickListener extends DebouncedItemClickListener {
    final ScanPrepareActivity activity;

    CountryItemClickListener(ScanPrepareActivity act) {
        this.activity = act;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isClickValid())
            return;
        activity.selectedCountry = (String) activity.countryList.get(position);
        activity.countryListPopup.dismiss();

        // The same whole standards array is used for every country.
        activity.pendingList = new ArrayList(Arrays.asList(
                activity.getResources().getStringArray(R.array.scan_standards)));
        // Built on the first choice, then reused and refilled.
        if (activity.secondListPopup == null)
            activity.secondListPopup = new PopupList(activity);
        activity.secondListPopup.setItems(activity.pendingList);
        activity.secondListPopup.setOnItemClickListener(activity.secondItemListener);
    }
}
