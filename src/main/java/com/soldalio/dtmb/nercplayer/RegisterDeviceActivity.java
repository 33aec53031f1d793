/*
 * Registers the device in two steps. Get code sends the phone number through
 * ciplMgr.registerPhoneNum, and Register sends the typed code to ciplMgr.verifyRegCode. Answers to
 * both come back through onPhoneRegisterReturn, which is registered on the default session only
 * between onResume and onPause. Click handlers and the callback share the state, lastState and
 * messageResId fields. Messages and screen closing go through one Handler, where a stateDone
 * message shows messageResId as a toast and may finish the screen.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class RegisterDeviceActivity extends TvPlayerActivity implements PhoneRegisterListener {

	private Button registerButton		= null;
	Button getCodeButton	= null; 
	EditText phoneInput			= null;
	EditText codeInput			= null;
	String pendingCode			= null;
	
	private LinearLayout networkErrorContainer = null;
	
	/**
	 * These constants also serve as Handler message codes. stateWaiting and stateCodeSent are both
	 * 1; stateDone differs from stateRegistering, so a message after a validation error does not
	 * read as a registration in progress.
	 */
	private final int stateIdle=0, stateWaiting=1, stateCodeSent=1, stateRegistering=2, stateDone=3;
	/**
	 * state is stateIdle after onCreate, stateWaiting after a code request and stateRegistering
	 * while a code is verified. lastState holds the state that was current when the last stateDone
	 * message arrived, and messageResId is the string that message shows.
	 */
	int state,lastState=-1,messageResId=0;
	
		
	public View.OnClickListener registerClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	int errorResId=0;
        	// The else branches report only the first failing check, so an invalid phone number is
        	// reported even when the code is also empty.
        	if ( isPhoneNumberValid() && hasRegisterCode() ) 
        	{        		        		
        		errorResId=0;        		
        		pendingCode= codeInput.getText().toString();
        		registerButton.setEnabled(false);
        		// state is set before the request goes out, because onPhoneRegisterReturn and the
        		// handler test for stateRegistering to decide whether the screen closes.
        		state=stateRegistering; 
        		ciplMgr.verifyRegCode(CiplContainer.mDefSessionStr,pendingCode);        	        		
        	}
        	else if (!isPhoneNumberValid()) errorResId=R.string.str_invalid_phone_num;
        	else if (!hasRegisterCode()) errorResId=R.string.str_invalid_register_code;
        	// errorResId stays zero once a request has been sent; only a validation failure posts
        	// stateDone from here.
        	if ( errorResId>0 ) {
        		messageResId=errorResId;
        		handler.sendEmptyMessage(stateDone);
        	}
        }
    };
	
    /**
     * Built during construction on the main thread, so messages run there and can update views and
     * show toasts.
     */
    final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            Toast toast;
            switch (msg.what) {
            // Get code is disabled while a code request is out; any answer re-enables it.
            case stateCodeSent:            	
            	getCodeButton.setEnabled(true);            	
            	break;
            // Example: the user presses Register, so state is 2; a failed answer posts stateDone,
            // lastState becomes 2, the check-code toast shows and the screen finishes. A
            // validation error while idle toasts and stays open.
            case stateDone:
            	lastState=state;
            	state=stateDone;
            	toast=Toast.makeText(getApplicationContext(),messageResId, Toast.LENGTH_SHORT);
            	toast.show();
            	if (lastState==stateRegistering) finish();	
            	break;            	
            }
        }
    };
    
    public View.OnClickListener getCodeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        		int errorResId=0;
        		                	
        		if ( isPhoneNumberValid()) 
        		{ 
        			// The raw field text is sent; the only check is its 11-character length.
        			ciplMgr.registerPhoneNum(CiplContainer.mDefSessionStr, phoneInput.getText().toString());
        			getCodeButton.setEnabled(false);
        			state=stateWaiting;
        			
        		} else if (!isPhoneNumberValid()) 
        			errorResId=R.string.str_invalid_phone_num;
        		        		
        		else if (!hasRegisterCode()) errorResId=R.string.str_invalid_register_code;
        		
        		// As in the register listener, a failure shows the message through a stateDone
        		// message.
        		if ( errorResId>0 ) {
            		messageResId=errorResId;
            		handler.sendEmptyMessage(stateDone);
            	}
        }
    };
      
    public View.OnClickListener networkSettingsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// The screen closes, so it is rebuilt and the network warning rechecked when the user
        	// returns.
        	startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); 	
        	finish();
        }	
    };
    public View.OnClickListener exitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	((SysApplication)getApplication()).exitApp();
        }	
    };
    /**
     * Any answer, a code request's included, enables "Get code" again. A non-zero result shows the
     * check-code message through the handler. On success the screen closes only if a registration
     * was in progress, so a successful code request keeps it open.
     */
    @Override
	public void onPhoneRegisterReturn(int result,String code)
	{
		// Posted before the stateDone message, so the handler re-enables the button before the
		// toast shows.
		handler.sendEmptyMessage(stateCodeSent);
		if( result!=0 ) 
		{
			messageResId=R.string.str_check_register_code;					
			handler.sendEmptyMessage(stateDone);
		}
		else
		{
			// A successful verification closes the screen here directly, not through the handler.
			if ( state==stateRegistering) finish();	
		}
	}
	final boolean hasRegisterCode(){
		// Only emptiness is checked; the code's format is left to the verification request.
		return (codeInput.getText().length()!=0);    	
    }
	final boolean isPhoneNumberValid() {
    	// Only the length is checked: any 11 characters pass, digits or not.
    	return (phoneInput.getText().length()==11);    	
    }
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network counts as unavailable.
        return (networkInfo != null) ? networkInfo.isAvailable() : false;
    }
    @Override() 	
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);    	 
    	     	
    	int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN; 
    	getWindow().setFlags(flag, flag); 
    	// Window features must be requested before setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	setContentView(R.layout.register_device);
    	
    	networkErrorContainer = (LinearLayout)findViewById(R.id.network_error_warninig_container);
    
        registerButton = (Button)findViewById(R.id.BtnRegister);
        // The buttons are null-checked so the listener is only attached where the layout provides
        // the view.
        if(registerButton != null)
            registerButton.setOnClickListener(registerClickListener);
        
        getCodeButton = (Button)findViewById(R.id.BtnGetResigterCode);
        if(getCodeButton != null)
            getCodeButton.setOnClickListener(getCodeClickListener);
        
        phoneInput = (EditText)findViewById(R.id.EtPhoneNumber); 
        if ( phoneInput!=null ) {
        	phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        
        codeInput = (EditText)findViewById(R.id.EtRigesterCode);  
        
        Button setBtn=(Button)findViewById(R.id.OpenNetworkSettingBtn);
        if ( setBtn!=null ) setBtn.setOnClickListener(networkSettingsClickListener);
        
        setBtn=(Button)findViewById(R.id.ExitAppBtn);
        if ( setBtn!=null ) setBtn.setOnClickListener(exitClickListener);
        
        // Fills the ciplContainer, ciplMgr and ciplSession fields that the click listeners and
        // lifecycle methods use.
        ciplContainer=CiplContainer.getCiplContainerInstance(this,CiplContainer.mDefSessionStr);
		ciplMgr=ciplContainer.getCiplMgr();
		ciplSession=ciplContainer.getCiplSession();       	
        state=stateIdle;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean handled=true;
    	switch ( keyCode ) {
        case KeyEvent.KEYCODE_BACK:
        	((SysApplication)getApplication()).exitApp();
        	break;
        default:
        	handled=super.onKeyDown(keyCode, event);
    	}
    	return handled;
    }

	@Override
	protected void onPause() {
		super.onPause();
		
		// Answers that arrive while the screen is not in front are not delivered here; onResume
		// registers again.
		ciplContainer.getSession(CiplContainer.mDefSessionStr).setPhoneRegisterListener(null);
	}	
	@Override
	protected void onResume() 
	{
		super.onResume();
    	
		ciplContainer.getSession(CiplContainer.mDefSessionStr).setPhoneRegisterListener(this);
		
		// Rechecked on every resume, so the warning follows the current network state.
		if (RegisterDeviceActivity.isNetworkAvailable(getApplicationContext())) 
    		networkErrorContainer.setVisibility(View.INVISIBLE); 
    	else 
    		networkErrorContainer.setVisibility(View.VISIBLE); 
		
		
	}

}
