/*
 * Records the sort tab as the activity's selected tab, then switches the activity to that page.
 */
package com.soldalio.dtmb.nercplayer;

import android.view.View;

class SortTabClickListener implements View.OnClickListener {
        final MainActivity activity;
        
        SortTabClickListener(MainActivity activity) {
            this.activity = activity;
          }
          
        @Override
        public void onClick(View v) {
            activity.selectedTab = R.id.tab_sort;
            activity.changePage(activity.selectedTab);
        }
}
