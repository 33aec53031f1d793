/*
 * Opens the tuner and routes the user on from the result. onResume registers this screen for
 * init-end and phone-register answers on the default session and starts TunerInitTask on a thread
 * once per instance. initTuner does the blocking tuner setup. onInitEnd posts the result to
 * initHandler as a message, 100 ms later. A second Handler in this class maps message codes to
 * moving on, a toast, or toggling the progress bar.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.cipl.CiplError;
import com.soldalio.usbtuner.Bridge;

import java.util.Locale;

/**
 * Opens the tuner on a background thread. Once init ends and the registration status is known, it
 * moves on to MainActivity; otherwise it shows why it could not.
 */
public class TunerInitialActivity extends TvPlayerActivity implements PhoneRegisterListener {
	
	String tag = "TunerInitialActivity";
			
	/**
	 * Stays -1 unless the launching intent has extras; with extras but no "DeviceIndex" key,
	 * getInt returns 0.
	 */
	private int deviceIndex = -1;   
    
    /**
     * Non-null after the first resume, so later resumes do not start a second init thread.
     */
    private Thread initThread = null;
       
    Button exitButton = null;
    TextView deviceInitText = null;
    ProgressBar progressBar = null;
    
    LinearLayout container = null;
    
    /**
     * Static, so it stays set after this instance has finished.
     */
    public static boolean initFinished = false;
    
    public View.OnClickListener exitClickListener = new View.OnClickListener() {
        public void onClick(View v) { 
        	finish();
        }
    };
    
    private final Handler initHandler = new TunerInitHandler(this);

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {            
        	Intent intent;
        	switch (msg.what) {
        	// Code 1 with arg1 of 1 opens MainActivity; any other arg1 shows the init error. This
        	// screen finishes either way.
        	case 1:
        		initFinished = true;
        		if(msg.arg1 == 1){
        			intent = new Intent();
        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			intent.setClass(TunerInitialActivity.this, MainActivity.class);
        			startActivity(intent);
        			finish();
        		}
        		else{
        			Toast.makeText(TunerInitialActivity.this, getResources().getString(R.string.init_error_str), 
						Toast.LENGTH_SHORT).show();
        			finish();
        		}
        		break;
        	case 2:
        		Toast.makeText(TunerInitialActivity.this, "No license found", 
							Toast.LENGTH_SHORT).show();
        		finish();
        		break;
        	case 3:
                    // Code 3 toggles the progress bar: visible becomes invisible and the other way
                    // round.
                    if (progressBar.isShown()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    
        	}
        }
    };
       
    
	private void attachContext(Context context) {
		
	}
    
    public TunerInitialActivity(){
                
    }
    
    final void initTuner() {    	
    	Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.deviceIndex = extras.getInt("DeviceIndex");
		}
		
    	Context c = getApplicationContext();    	
		// For a USB tuner the bridge is set up before the source is opened; its return value is
		// only logged.
		if(AppLibHelper.isUsbTuner())
		{
			UsbManager manager = (UsbManager) c.getSystemService(Context.USB_SERVICE);      		
			boolean ret = Bridge.getBridge().Init(manager,c,R.xml.ite_tuner_device_filter,CiplContainer.getTunerType());
			Log.i(tag, "Bridge.getBridge().Init return "+ret);
		} 

    	CiplError error=ciplSession.openSource(
			"device",
			String.valueOf(this.deviceIndex));
    	
        if ( error.failed() ) {
        	Log.e(tag, "Cannot openSource: "+error.errname());
        	// Opening failures are reported through the same onInitEnd path as a normal init
        	// result.
        	onInitEnd(CiplContainer.mDefSessionStr, error.errcode());
        }
        else {
        	// wait till the tuner session is created..
        	ciplSession.waitFor("device");
        	
        	if ( AppLibHelper.isServiceFilterEnabled() ) {
        		// Applied only after waitFor returns, once the device session exists.
        		ciplSession.setValue("servicefilter", 1);
        	}

        	Configuration cfg = getResources().getConfiguration();
        	Locale locale = cfg.locale;
        	
        	// The three-letter ISO language code, such as "eng" for an English locale.
        	final String lang3code = locale.getISO3Language();
			ciplSession.setString(
				"languagecode",
				lang3code);
        }
    }
    
    /**
     * Opens the main screen and, for a non-zero result, the registration screen over it. This screen
     * finishes either way, and later answers are dropped.
     */
    @Override()
	public void onPhoneRegisterReturn(int result,String code) {
    	
    	Log.e(tag, "[onPhoneRegisterReturn] errorCode:" + result+", " + code);
    	// Once finishing, no further screen is started, so only the first answer acts.
    	if(isFinishing()) return;
    	startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    	if(result!=0) {
    		Intent intent = new Intent();
			// The flag keeps onUserLeaveHint from firing on the screen being left behind.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    		intent.setClass(TunerInitialActivity.this, RegisterDeviceActivity.class);    		
    		startActivity(intent);    		
    	}
    	finish();    		
	}
	
    
    @Override() 	
    public void onInitEnd(String sessionName, int err)
    {
    	super.onInitEnd(sessionName, err);
    	Log.i(tag, "onInitEnd");
		// This one error code goes to message 2. Otherwise zero sends message 1 with arg1 1, and
		// any other value sends message 1 with arg1 0. Example: err 5 reaches the handler as the
		// init-error branch.
		if (err == -0x7FFFFff7) {
			//License not Match
			Log.e(tag, "no license for this device");
			initHandler.sendEmptyMessageDelayed(2, 100);
		} else {		
	    	Message msg = new Message();	    	
	    	
	    	if(err == 0)
	    		msg.arg1 = 1;
	    	else
	    		msg.arg1 = 0;
	    	
	    	msg.what = 1;
	    	// Delivered 100 ms later on initHandler, not on this class's own handler.
	    	initHandler.sendMessageDelayed(msg, 100); 
    	}
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(tag, "TunerInitialActivity------>onCreate!");
                
    	int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN; 
    	getWindow().setFlags(flag, flag); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        setContentView(R.layout.tuner_init);
        
        exitButton = (Button) findViewById(R.id.exit_button);
        // The exit button uses ExitAppClickListener, not the exitClickListener field.
        exitButton.setOnClickListener(new ExitAppClickListener(this));
        
        deviceInitText = (TextView) findViewById(R.id.device_initial);
        progressBar = (ProgressBar) findViewById(R.id.init_progress);
        container = (LinearLayout) findViewById(R.id.tuner_init_container);
        
        attachContext(this);
        
        // Registered here as well as in onResume, so an init that ends before the first resume is
        // still delivered.
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setInitEndListener(this);
        
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }

    @Override	
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean handled=true;
    	// A first Back press is consumed and only logged, so init cannot be left with Back;
    	// repeats from a held key go to super.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
    	{
    		Log.d(tag, "TunerInitialActivity------>back key clicked!");
    	}
    	else
    	{
    		handled=super.onKeyDown(keyCode, event);
    	}
    	return handled;
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// A screen only paused keeps its listeners, so an init that ends meanwhile still moves on.
    	if (!isFinishing()) return;
    	// Both listeners are cleared once the screen is finishing, so the session stops calling
    	// into it.
    	ciplContainer.getSession(CiplContainer.mDefSessionStr).setInitEndListener(null);
    	ciplContainer.getSession(CiplContainer.mDefSessionStr).setPhoneRegisterListener(null);
    }
    
	@Override
    public void onResume(){
    	super.onResume();
    	    	
    	ciplContainer.getSession(CiplContainer.mDefSessionStr).setInitEndListener(this);
    	ciplContainer.getSession(CiplContainer.mDefSessionStr).setPhoneRegisterListener(this);
    	
    	// Starts only when no thread exists yet; later resumes reuse it.
    	if(initThread == null)
    	{
    		initThread = new Thread(new TunerInitTask(this));
    		
    		initThread.start();
    	}    	
    }
	
	@Override
    public void onStart(){
    	super.onStart();
    }
	
	@Override
    public void onStop(){
    	super.onStop();
    }	
}
