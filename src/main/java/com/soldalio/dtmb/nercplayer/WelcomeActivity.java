/*
 * Welcome screen with Done and Next buttons, whose listeners receive this activity. It skips
 * layout setup and finishes when memory is lost. A first Back press broadcasts the app's exit
 * action, which SysApplication handles by calling exitApp. On each resume it finishes if the
 * application reports that it is exiting.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class WelcomeActivity extends TvPlayerActivity {

    private Button doneButton;
    private Button nextButton;

    public View.OnClickListener doneClickListener = new FinishWelcomeClickListener(
            this);

    public View.OnClickListener nextClickListener = new ScanPrepareClickListener(
            this);

    private void bindViews() {
        this.doneButton = (Button) this.findViewById(R.id.done_btn);
        this.nextButton = (Button) this.findViewById(R.id.next_btn);

        if (this.doneButton != null) {
            this.doneButton.setOnClickListener(doneClickListener);
        }

        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(nextClickListener);
            // Focus starts on Next.
            this.nextButton.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// When memory is lost the screen finishes without inflating its layout.
    	if (this.isMemoryLost()) { 
    		Log.d("WelocmeActivity", "=========================onCreate!, memory is lost, exit this activity");
    		this.finish();
    	} else {
    		getWindow().setFlags(
    				WindowManager.LayoutParams.FLAG_FULLSCREEN,
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);

    		// Must come before setContentView.
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		
    		setContentView(R.layout.welcome);
			
			this.bindViews();
			Log.i("WelocmeActivity", "+++++++++++++++++++++++++onCreate");
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0)
        {
            // The exit goes through a broadcast that SysApplication's receiver turns into exitApp,
            // which finishes every tracked activity and ends the process. Held-key repeats go to
            // super.
            this.sendBroadcast(new Intent("com.soldalio.exitapp"));
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen resumed while the app is exiting closes at once.
        if (((SysApplication) getApplication()).isExiting())
            finish();
    }
    
    @Override
    protected void onUserLeaveHint(){
    	// Only logs; leaving the app is not handled here.
    	Log.d("WelocmeActivity", "=========================onUserLeaveHint!");
    }
}
