/*
 * Forwards a tap on a channel list row to the activity's channel panel, passing the tapped row
 * view and its position after logging that position.
 */
package com.soldalio.dtmb.nercplayer;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ChannelItemClickListener implements AdapterView.OnItemClickListener {
          final MainActivity activity;

          ChannelItemClickListener(MainActivity activity) {
              this.activity = activity;
          }

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  Log.i(MainActivity.TAG, "Item Clicked: " + position);
                  activity.channelPanel.onItemSelected(view, position);
          }
      }
