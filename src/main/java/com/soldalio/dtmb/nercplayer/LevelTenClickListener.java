/*
 * Applies parental level 10 when its view is clicked. It unchecks the five radio buttons it was
 * given, sets the level through the shared password manager, then saves it under the activity's
 * level key.
 */
package com.soldalio.dtmb.nercplayer;

import android.view.View;
import android.widget.RadioButton;

 class LevelTenClickListener implements View.OnClickListener {
        final MainActivity activity;
        final RadioButton radio1;
        final RadioButton radio2;
        final RadioButton radio3;
        final RadioButton radio4;
        final RadioButton radio5;
        
        LevelTenClickListener(MainActivity activity, RadioButton radio1, RadioButton radio2, RadioButton radio3, RadioButton radio4, RadioButton radio5) {
            this.activity = activity;
            this.radio1 = radio1;
            this.radio2 = radio2;
            this.radio3 = radio3;
            this.radio4 = radio4;
            this.radio5 = radio5;
          }
        
        @Override
        public void onClick(View v) {
            // The clicked view itself is not checked here; only the five given buttons are
            // cleared.
            radio1.setChecked(false);
            radio2.setChecked(false);
            radio3.setChecked(false);
            radio4.setChecked(false);
            radio5.setChecked(false);
            PasswordManager.getInstance().setParentalLevel(activity, 10);
            PasswordManager.getInstance().saveParentalLevel(activity, activity.levelKey);
        }
    }
