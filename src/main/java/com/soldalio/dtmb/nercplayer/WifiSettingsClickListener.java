/*
 * Opens the system Wi-Fi settings screen when clicked. The insert-tuner activity is not finished,
 * so it stays underneath.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class WifiSettingsClickListener implements View.OnClickListener {
        final InsertTunerActivity activity;
        
          WifiSettingsClickListener(InsertTunerActivity activity) {
            this.activity = activity;
          }
          
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                activity.startActivity(i);
            }
       }
