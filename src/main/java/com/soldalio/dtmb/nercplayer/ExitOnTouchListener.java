/*
 * On each touch event on its view, marks the application as exiting and finishes the insert-tuner
 * activity; returning false leaves the event unconsumed.
 */
package com.soldalio.dtmb.nercplayer;

import android.view.MotionEvent;
import android.view.View;

class ExitOnTouchListener implements View.OnTouchListener {
            final InsertTunerActivity activity;
            ExitOnTouchListener(InsertTunerActivity activity) {
                this.activity = activity;
            }
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((SysApplication) activity.getApplication()).setExiting(true);
                activity.finish();
                return false;
            }
        }
