/*
 * Switches the channel panel between all channels and favorites only as the filter radio buttons
 * change. Any other checked id, including -1 when the group is cleared, changes nothing.
 */
package com.soldalio.dtmb.nercplayer;

import android.widget.RadioGroup;

class ShowFilterListener implements RadioGroup.OnCheckedChangeListener {
          final MainActivity activity;
          
          ShowFilterListener(MainActivity activity) {
            this.activity = activity;
          }
          
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
              if (checkedId == R.id.radio_show_all) {
               activity.channelPanel.setShowAllChannels(true);
              } else if (checkedId == R.id.radio_show_favorite) {
                  activity.channelPanel.setShowAllChannels(false);
              }
          }
      }
