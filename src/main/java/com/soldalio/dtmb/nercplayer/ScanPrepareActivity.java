/*
 * Shows the screen before a channel scan: a country chooser in a popup, a scan button and a back
 * button to the welcome screen. Message handling is in ScanPrepareHandler, which receives this
 * activity; here codes 1, 2 and 3 are only posted. Each resume registers as the default session's
 * init-end listener, posts 1 or 2 from checkStandard and reloads the country list. The country
 * label comes from the stored scan parameters when the views are bound.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ScanPrepareActivity extends TvPlayerActivity 
{
	RelativeLayout scanButton;
	private RelativeLayout backButton;
	private RelativeLayout spinnerButton;		
	TextView chooseText;	
	PopupList secondListPopup;
	String selectedCountry;
	
    ArrayList pendingList = new ArrayList();
    ArrayList countryList = new ArrayList();		    
    
    /**
     * All messages below are posted with zero delay, so the handler runs them in posting order
     * once the current callback returns.
     */
    private final Handler handler = new ScanPrepareHandler(this);
    
	/**
	 * Both item listeners get this activity so they can reach its fields.
	 */
	private AdapterView.OnItemClickListener countryItemListener = new CountryItemClickListener(this);
    	        	        	      
    AdapterView.OnItemClickListener secondItemListener = new SecondItemClickListener(this);

    @Override
	public void onInitEnd(String sessionName, int err) {
		super.onInitEnd(sessionName, err);

		// A failed init first posts message 3 with the session name in the bundle under
		// "session_name"; message 2 is then posted whatever err was.
		if (err != 0) 
		{			
			Message msg = new Message();
	        msg.what = 3;
	        Bundle bundle = new Bundle();
            bundle.clear();
            bundle.putString("session_name", sessionName);
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, 0);
		}
				        
		handler.sendEmptyMessageDelayed(2, 0);        
    }	
		
	private void loadCountries()
	{
		// The popup is created once and reused; later calls only refresh it.
		if ( countryListPopup==null ) {
			countryListPopup = new PopupList(this);
		}
		
		// The list is fetched again on each call and replaces the popup's items.
		countryList = scanHelper.getCountryList();
        Log.i("ScanPrepareActivity","mCountryList count: "+countryList.size());
        countryListPopup.setItems(countryList);
        // The country listener is attached again on each load.
        countryListPopup.setOnItemClickListener(countryItemListener);
        
	}
	PopupList countryListPopup = null;
	
    public View.OnClickListener backClickListener = new View.OnClickListener() 
	{
        public void onClick(View v)
        {       
    		Intent intent = new Intent();       		
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		// The welcome screen below comes back rather than a second one over it.
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.setClass(ScanPrepareActivity.this, WelcomeActivity.class);
    		    		    		        		
    		Bundle bundle = new Bundle();			
    		// The extra's key and value are the same string.
    		bundle.putString("com.soldalio.exit_last_activity", "com.soldalio.exit_last_activity");
    		intent.putExtras(bundle);
    				
    		startActivity(intent);
    		finish();     		
        }
    };
    
    public View.OnClickListener scanClickListener = new ScanClickListener(this);
    
    public View.OnClickListener spinnerClickListener = new View.OnClickListener() 
	{
        public void onClick(View v)
        {    
            // Clicking the spinner while the popup is showing dismisses it; otherwise the country
            // list is reloaded into the popup.
            if(countryListPopup != null && countryListPopup.isShowing()){
            	countryListPopup.dismiss();
            }
            else
            {
            	loadCountries();            
            }            
        }            
    };

	private void attachContext(Context context) {
		
	}
    
	public ScanPrepareActivity()
	{
	}
	
	private void bindViews(){
		this.backButton = (RelativeLayout)this.findViewById(R.id.back_btn);
    		
		this.scanButton = (RelativeLayout)this.findViewById(R.id.scan_btn);
		this.spinnerButton = (RelativeLayout)this.findViewById(R.id.spinner_btn);
		
		this.chooseText = (TextView)this.findViewById(R.id.choose_tv);
		
		// The label shows the description of the country stored in the current scan parameters.
		ScanParams scanParams = 
			scanHelper.getScanParams(this);
		chooseText.setText(AppSettings.getCountryDescription(this, scanParams.country));
		
		if (null != this.backButton)
			this.backButton.setOnClickListener(backClickListener);
		if (null != this.scanButton) {
			this.scanButton.setOnClickListener(scanClickListener);
			// Focus starts on the scan button.
			this.scanButton.requestFocus();
		}
		if (null != this.spinnerButton)
			spinnerButton.setOnClickListener(spinnerClickListener);
	}

	@Override() 	
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);     	

		// When memory is lost the screen finishes without inflating its layout; onResume tests the
		// same flag so nothing runs on unbound views.
		if ( this.isMemoryLost() ) {
			Log.d("ScanPrepareActivity", "=========================onCreate!, memory is lost, exit this activity");
			this.finish();
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// Must come before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	
			attachContext(this);
	    	setContentView(R.layout.scan_prepare_ex);    
	    	
	    	this.bindViews();
		}
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {    	
    	// Any key, not only Back, closes an open popup. Returning false without calling super
    	// skips the default Back handling, so the screen stays open.
    	if(countryListPopup != null && countryListPopup.isShowing()){
        	countryListPopup.dismiss();
        	return false;
        }
    	return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Skipped for the same reason as in onCreate: no layout was bound.
		if (this.isMemoryLost()) return;
		
		ciplContainer.getSession(CiplContainer.mDefSessionStr).setInitEndListener(this);
		// Both run on every resume, so a standard or country changed elsewhere is picked up here.
		checkStandard();
		loadCountries();
	}

	/**
	 * Run on every resume and on each choice of a standard.
	 */
	void checkStandard() {
		// Posts 1 when the tuner is not configured, when the type is undefined, or when the stored
		// standard does not match the type (DVB-T 0, ISDB-T 1, ATSC 2, DVB-T2 3); otherwise posts
		// 2. Example: an ISDB-T tuner with a stored standard of 0 posts 1. A type not listed posts
		// 2 whatever the standard is.
		if(!AppSettings.tunerConfigured){
			handler.sendEmptyMessageDelayed(1, 0);        			
		}
		else{
			int tuner_type = CiplContainer.getTunerType();
			ScanParams scanParams = 
				scanHelper.getScanParams(ScanPrepareActivity.this);
			if((tuner_type == CiplContainer.TUNER_TYPE_DVBT && scanParams.tunerStandard != 0) 
	    			|| (tuner_type == CiplContainer.TUNER_TYPE_ISDBT && scanParams.tunerStandard != 1) 
	    			|| (tuner_type == CiplContainer.TUNER_TYPE_ATSC && scanParams.tunerStandard != 2)
	    			|| (tuner_type == CiplContainer.TUNER_TYPE_DVBT2 && scanParams.tunerStandard != 3)
	    			|| (tuner_type == CiplContainer.TUNER_TYPE_UNDEFINE)){        				
	    			handler.sendEmptyMessageDelayed(1, 0);        			
	    	}
	    	else
	    		handler.sendEmptyMessageDelayed(2, 0);	    					
		} 
	} 
	
	@Override
	protected void onUserLeaveHint(){
		// Only logs; nothing else is done here.
		Log.d("ScanPrepareActivity", "=========================onUserLeaveHint!");
	}
}
