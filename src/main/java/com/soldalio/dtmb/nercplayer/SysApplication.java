/*
 * Application object that tracks the app's activities in a stack so exitApp can finish them all
 * and then end the process. At start it initializes AppLibHelper and registers receivers for USB
 * detach or Wi-Fi state, depending on tuner type, plus one for the "com.soldalio.exitapp"
 * broadcast that calls exitApp. It builds an analytics screen view from device and tuner data. For
 * Wi-Fi and network tuners it starts a one-time authentication request, and the authStarted,
 * authDone and tunerReachable flags track its progress and the tuner's reachability.
 */
package com.soldalio.dtmb.nercplayer;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.soldalio.usbtuner.Bridge;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Stack;
import java.util.UUID;

public class SysApplication extends Application implements ComponentCallbacks2 { 
	/**
	 * Activities in push order; exitApp pops them from the top.
	 */
	Stack activityStack = new Stack();
	
	private final BroadcastReceiver receiver = new DeviceDetachReceiver(this);
	/**
	 * Any broadcast with this action ends the app; WelcomeActivity sends one on Back.
	 */
	private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			exitApp();
		}
	};

	 /**
	  * Returns the trimmed text after the first ": " on the first line whose lowercased form
	  * contains key, so key must be lowercase. For example, "model name\t: X" gives
	  * "X". It returns "N/A" if the file cannot be read, no line matches, or the matching line has
	  * no ": ".
	  */
	 public static String readFileValue(String filename, String key) {		  
		  String value="N/A";		  
		  try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
		    String line = reader.readLine();
		    while (line != null) {
		      if (line.toLowerCase().indexOf(key) >= 0) {
		        String[] values = line.split(":\\s");
		        value= values[1].trim();
		        break;
		      }
		      line = reader.readLine();
		    }
		    
		   
		  } catch (Exception e) {
		    e.printStackTrace();
		  }
		  		  
		  return  value;
		}
	 
	String bytesToHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		
        for (int i=0;i<bytes.length;i++) {
        	// OR-ing in 0x100 always yields three hex digits, and substring(1) keeps the last two,
        	// so a leading zero survives. Example: 0x0A becomes 0x10A, "10a", then "0a".
        	sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        } 
        
        return sb.toString();
    }
	
	private String getWifiIdentifier(){
		// Stays null when there is no Wi-Fi service or no connection info.
		String sHwAddr = null;
		WifiManager wifiMan = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		if (wifiMan != null) {
	        WifiInfo wifiInf = wifiMan.getConnectionInfo();
	        
	        if(wifiInf!=null) {
		        Log.i("SysApplication", "BSSID: "+wifiInf.getBSSID());
		        Log.i("SysApplication", "SSID: "+wifiInf.getSSID());
		        Log.i("SysApplication", "MAC: "+wifiInf.getMacAddress());
		        if(AppLibHelper.isWifiTuner()) {
		        	Log.i("SysApplication", "Is Wifi tuner, so use BSSID: "+wifiInf.getBSSID());
		        	// For a Wi-Fi tuner the access point's BSSID is used instead of this device's
		        	// MAC.
		        	sHwAddr = wifiInf.getBSSID();
		        } else {
		        	sHwAddr = wifiInf.getMacAddress();
		        }
			}
		}
		
		return sHwAddr;
	}
	
	private String getExtraData(){
		String extraData = "";
		
		if(AppLibHelper.isUsbTuner()){
			// Only a USB tuner supplies extra data; other tuners give an empty string.
			extraData = Bridge.getBridge().GetExtraData();
		}
	
		return extraData;
	}
	
    public String exitApp() 
    {
    	// Collects the names of the finished activities for the log.
    	String s = "<";
    	try 
    	{
    		while( activityStack.size()!=0 ) 
	        {
	        	final Activity activity =(Activity)activityStack.pop();
	        	s +=(activity.getLocalClassName()+"\r\n");	        	
	        	
	        	// Matched by the class name relative to the package, and MainActivity is asked to
	        	// prepare before it is finished.
	        	if(activity.getLocalClassName().equals("MainActivity")) 
	            {
	        		((MainActivity)activity).prepareExit();
	            }
	        	activity.finish();	        	
	        }
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    	finally 
		{
    		Log.i("SysApplication", "push: "+s);
    		Log.i("SysApplication", "exit apk...");
    		// In finally, so the process ends even if finishing an activity throws.
    		System.exit(0);
		}
    	s +=(">");
        return s;
    }
    
	public void  addActivity(final Activity activity){
		
		Log.d("TRACE", "AddActivity+"+activity.getLocalClassName());
		if ( activity!=null ){
			// An activity already on the stack is not pushed again, so each one appears at most
			// once.
			if ( !activityStack.contains(activity) ) {
				try {
					activityStack.push(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private boolean exiting=false;
	public void setExiting(boolean exiting) {
		this.exiting = exiting;
	}

	public  void removeActivity(final Activity activity){
		
		Log.d("TRACE", "RemoveActivity+"+activity.getLocalClassName());

		if ( activityStack.contains(activity) ) {
			assert activity!=null;
			// Activities above the target are parked in a temporary stack and pushed back
			// afterwards, so the others keep their order. Example: with A, B, C and B removed, C
			// is parked, B is popped, then C goes back, leaving A, C.
			Stack stack = new Stack();
			try {
				while( activityStack.size()!=0 ) {		
					final Activity activity2 =(Activity)activityStack.pop();
					if (activity2 == activity) 
						break;
					else stack.push(activity2);
				}				

				while( stack.size()!=0 ) {		
					final Activity activity2 =(Activity)stack.pop();					
					activityStack.push(activity2);
				}					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public  boolean isMainActivityOnStack() {		
		boolean result=false;	
		
		// Walks from the top down and stops at the first MainActivity.
		for( int i=activityStack.size()-1 ; i>=0; i-- ) {
			Activity activity = (Activity)activityStack.get(i);
			if ( activity !=null ) {
				if ( activity.getLocalClassName().equals("MainActivity")) {
					result=true;
					break;
				}
			}
		}
		
		return result;
	}

	
	public void sendAnalyticsScreenView() {
		// A new tracker is built from the XML config on each call.
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.ci_tracker_cfg);
		if ( tracker!=null ) {
			tracker.setAppInstallerId(this.getPackageName());
			// The client id is the Wi-Fi identifier, so it may be null.
			tracker.setClientId(this.getWifiIdentifier());
			// Model, manufacturer and tuner name are joined with underscores; USB extra data, when
			// present, is appended without a separator and also set as the hostname.
			String screenName = Build.MODEL + "_" + Build.MANUFACTURER + "_"
					+ AppLibHelper.getTunerName();
			String extraData = getExtraData();
			if (extraData.length() > 0) {
				screenName += extraData;					
				Log.i("SysApplication", "ExtraData: "+ extraData);
				tracker.setHostname(extraData);
			}
			tracker.setScreenName(screenName);
			Log.i("SysApplication", "screen name: " + screenName);

			tracker.send(new HitBuilders.AppViewBuilder().build());
			Log.i("SysApplication", "send GAT ==>");
		}			
	}
	
	public boolean isExiting() {
		return this.exiting;		
	}
	
	/**
	 * authStarted is set by the first tryAuthenticate call; until authDone is set, every later
	 * call returns false.
	 */
	boolean authStarted=false;
	boolean authDone=false;
	/**
	 * Cleared when a request to the Wi-Fi tuner fails.
	 */
	boolean tunerReachable=true;

	public boolean isTunerReady() {
		// The first readiness check is the call that starts authentication.
		return tryAuthenticate();
	}

	/**
	 * The Wi-Fi is still joined to an access point and the tuner has answered every request.
	 */
	public boolean isWirelessTunerConnected() {
		WifiManager wifiMan = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		// A false tunerReachable counts as disconnected even while Wi-Fi is joined.
		return tunerReachable && wifiInf != null && wifiInf.getBSSID() != null;
	}

	public boolean tryAuthenticate() 
	{
		boolean done=true;
		
		// Returns true once authDone is set; while started but not done it returns false without
		// sending anything again.
		if ( authDone ) done=true;
		else if ( authStarted ) done=false;
		else {
			authStarted=true;
			
			if(AppLibHelper.isWifiTuner() || AppLibHelper.isNetworkTuner()){		
				WifiManager wifiMan = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
		        // authStarted is already true here, so if connection info is missing no request is
		        // ever sent by later calls either.
		        if(wifiInf==null ) return false;
		        
				com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
				// A UUID without dashes gives a 32-hex-digit nonce that is sent to the tuner and
				// also handed to the response handler.
				String sCnonce = UUID.randomUUID().toString().replace("-", "");
				String url = "http://" + AppLibHelper.getTunerAddress() + "/cgi-bin/auth1.sh?stringA=" + sCnonce;
				
				ErrorLogListener eListener = new ErrorLogListener(this);
				AuthRequestTask authTask = new AuthRequestTask(this, sCnonce, eListener, queue);
				
				// Method 0 is Volley's GET; authTask gets the response and eListener gets errors.
				com.android.volley.toolbox.StringRequest request=new  com.android.volley.toolbox.StringRequest(0,url, authTask, eListener); 
				queue.add(request);
			}
			// The first call returns false even for tuners that send no request.
			done=false;
		}
		return done;				
	}
	
	@Override 
    public void onCreate() {
    	super.onCreate();
    	Log.i("SysApplication", "OnCreate --- "+this);    
		
    	AppLibHelper defhelper=new AppLibHelper(this);
    	// Must run before the tuner-type checks below, which depend on it.
    	defhelper.init(this);		
    	
    	if(AppLibHelper.isUsbTuner()) {
    		final IntentFilter filter = new IntentFilter(
    				UsbManager.ACTION_USB_DEVICE_DETACHED);
    		// The same receiver object serves the USB-detach filter or the Wi-Fi state filter,
    		// whichever applies to the tuner type.
    		this.registerReceiver(receiver, filter);    		
    	}
    	if(AppLibHelper.isWifiTuner()) {
    		final IntentFilter filter = new IntentFilter(
    				WifiManager.NETWORK_STATE_CHANGED_ACTION);   
    		this.registerReceiver(receiver, filter); 
    	} 
    	
    	this.registerReceiver(exitReceiver, new IntentFilter("com.soldalio.exitapp"));
    	
    	Log.i("SysApplication", "mac: "+this.getWifiIdentifier());
	}
	
	@Override 
    public void onLowMemory() {
		Log.i("SysApplication", "onLowMemory");  
    	super.onLowMemory();
    	// Only requests a collection; the runtime may ignore it.
    	System.gc();
	}	
}
