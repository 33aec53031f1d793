/*
 * Sets the default session's channel sort to LCN or to name when a sort radio button is checked,
 * then resets and refreshes the activity's sort controller.
 */
package com.soldalio.dtmb.nercplayer;

import android.util.Log;
import android.widget.RadioGroup;

class SortRadioListener implements RadioGroup.OnCheckedChangeListener {
                  final MainActivity activity;
                  
                  SortRadioListener(MainActivity activity) {
                    this.activity = activity;
                  }
                  
                  @Override
                  public void onCheckedChanged(RadioGroup group, int checkedId) {
                      if (checkedId == R.id.radioSortByLCN) {
                          Log.i(MainActivity.TAG, "selected: sort by lcn");
                          activity.container.setChannelSortType(CiplContainer.mDefSessionStr, CiplContainer.ST_LCN);
                      }
                      else if (checkedId == R.id.radioSortByName) {
                          Log.i(MainActivity.TAG, "selected: sort by name");
                          activity.container.setChannelSortType(CiplContainer.mDefSessionStr, CiplContainer.ST_NAME);
                      }
                      
                      // Reset and refresh run on every change, even for a checked id matching
                      // neither button, so the list is rebuilt with the services-updated event.
                      activity.sortController.reset();
                      activity.sortController.refresh(PlayerController.EVENT_SERVICES_UPDATED);
                  }
              }
