/*
 * Asks a remote service for the latest app version and reports the result to a listener.
 * setParameters fills the shared mDataInfo with the oemid and appid ids. getVersionAynsc then
 * copies those ids on a worker thread and builds a query with prepareVersionCheckRequestData:
 * version, optional Base64 ids, a timestamp, and a signature from the shared
 * CiVerificationContainer. The query is sent as a GET through CiHttpLibrary. The "AppInfo" JSON
 * reply becomes "version\nurl", and any failure is mapped to an SmsErrorCode value plus its
 * getErrorDescription text. For the ids to be included, setParameters has to run before
 * getVersionAynsc.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.GregorianCalendar;

/**
 * Checks the server for the latest application version.
 */
public class VersionManager
{
	public  static final int ErrorCode_Function_InputParameter = 0x80001000;
	//========================================================================================================================================
	/**
	 * No Error
	 * 
	 */
	public  static final int	SmsErrorCode_OK = 0;
	/**
	 * Error of connection. 
	 * 
	 */
	public static final int	SmsErrorCode_ConnectionFailure = -2;
	public static final int	SmsErrorCode_ServerReturnFailure = -3;

	/**
	 *  SMS register code is not same as server's record.
	 * 
	 */
	public static final int	SmsErrorCode_RegisterCodeVerificationFailure = -4;
	/**
	 * Internal error
	 * 
	 */
	public static final int	SmsErrorCode_Internal = -1;
	//========================================================================================================================================
	/**
	 * Receives the result of a version check.
	 */
	public interface VersionManagerListener
	{ 
		
		/**
		 * Called when the version check finishes.
		 * 
		 * @param errorCode			Error code, one of the <code>SmsErrorCode_xxx</code> values.
		 * @param infomation		Version and update URL on success, otherwise the error description.
		 */
		public void onVersionCheckFinished(int errorCode, String infomation);
	}
	
	//========================================================================================================================================
    //constants    
    private final String TAG = "Version Manager";
    //variables
    Context mContext=null;
    VersionManagerListener mListener=null;
    private int mMajorVersion=1;
    private int mMinorVersion=0;
    /**
     * Holds only the ids set by setParameters. Each request copies them into its own instance, so
     * the time and signature are never written here.
     */
    VersionCheckDataInfo mDataInfo = new VersionCheckDataInfo();
    String mServerAddress ="https://service.example:9090/lcservice";
    String mServerUriVersionCheck = "/v1/customer/appinfo";
	/**
	 * The signer is fetched once, when the object is built, and used for every request.
	 */
	CiVerificationContainer mContainer = CiVerificationContainer.getVerificationContainer();

	/**
     * Constructor
     * @param context application context
     * 
     */
    public VersionManager(Object context)
    {
    	// A non-Context argument throws ClassCastException here, while null is stored as null.
    	this.mContext = (Context)context;

    	Log.i(TAG, "Version: "+this.mMajorVersion+"."+this.mMinorVersion);
    }
    
    /**
     * description: This function is used to get error description 
     * @param in errorCode - error code of operation.
     * @return String - error description
     */
    final String getErrorDescription(int errorCode)
    {
        String result = "";
        // Codes without a case, such as SmsErrorCode_ServerReturnFailure or
        // SmsErrorCode_RegisterCodeVerificationFailure, yield "".
        switch (errorCode)
        {
            case SmsErrorCode_OK:
                result = "No Error";
                break;
            case SmsErrorCode_ConnectionFailure:
                result = "Connection Error";
                break;
            case SmsErrorCode_Internal:
            	result = "Internal Error";
            	break;
        }          
        return result;
    }    
    
    /**
     * description: This function is used to prepare data.
     * @param dataInfo - data of the version check request
     * @return String - request data, or null if no signature could be generated
     */
    final String prepareVersionCheckRequestData(VersionCheckDataInfo dataInfo)
    {    	
    	// With the fixed fields 1 and 0, the query always starts "ver=1.0". Each id is appended
    	// only when it is non-empty.
    	String requestData = "ver="+this.mMajorVersion + "."+ this.mMinorVersion;

    	if(dataInfo.oemId.length()>0)
    	{
    		requestData += "&";
        	requestData += "track="+this.processLocalString(dataInfo.oemId,true);
    	}
    	
    	if(dataInfo.appId.length()>0)
    	{
    		requestData += "&";
    		requestData += "appId=" + this.processLocalString(dataInfo.appId,true);
    	}

    	if(dataInfo.location.length()>0)
    	{
    		requestData += "&";
    		requestData += "loc=" + this.processLocalString(dataInfo.location,true);
    	}
    	// add time stamp
    	dataInfo.time =  ""+(new GregorianCalendar()).getTime().getTime();
    	
    	byte[] sigBlock = this.mContainer.generatVersionCheckSignature(dataInfo);
    	
    	if(sigBlock == null)
    	{
    		return null;
    	}

    	// Without NO_WRAP, encodeToString can add newline characters, which are stripped from the
    	// whole query further down.
    	dataInfo.signature = Base64.encodeToString(sigBlock, Base64.URL_SAFE );
    	
    	// The signature and time are appended together, and only when the encoded signature is
    	// non-empty.
    	if(dataInfo.signature.length()>0)
    	{
    		requestData += "&";
    		requestData += "sig="+dataInfo.signature;
    		requestData += "&";
    		requestData += "time="+dataInfo.time;
    	}

    	Log.i(TAG,"Request Data: "+requestData);
    	// remove line breaks inserted by Base64 encoding
    	requestData = requestData.replaceAll("\n", "");    	
    
    	return requestData;
    }

	private String processLocalString(String infomation, boolean needEncode)
	{
		String retVal = "";
		// Null or empty input gives "", which the callers' length checks then leave out of the
		// query.
		if(infomation == null || infomation.isEmpty())
		{
			retVal = "";
		}else
		{
			retVal = infomation;
			if(needEncode)
			{
				// The bytes use the platform default charset, and the URL-safe alphabet keeps '+'
				// and '/' out of the query string.
				retVal = Base64.encodeToString(infomation.getBytes(), Base64.URL_SAFE);	
			}
		}
		
		return retVal;
	}

    /**
     * This returns SmsErrorCode_OK as soon as the thread starts, and the real outcome arrives
     * later through the listener. Error codes from here are only for a null listener.
     */
    public int getVersionAynsc(final VersionManagerListener listener)
    {
        Log.i(TAG,"checkSmsRegisterStatusAsync ... in");

        if (listener == null)
        {
            Log.e(TAG, "checkSmsRegisterStatusAsync ... Error Input parameter");
            return ErrorCode_Function_InputParameter;
        }

        // The thread reports to the listener of its own call, even when a second call comes first.
        this.mListener = listener;

        new Thread(new Runnable(){
            public void run()
            {
            	Log.i(TAG,"checkSmsRegisterStatusAsync ... Thread Run");
            	
            	// prepare request data
            	final VersionCheckDataInfo currentDataInfo = new VersionCheckDataInfo();
            	// The fresh instance means concurrent calls never share time or signature fields,
            	// though they do read the same ids.
            	currentDataInfo.oemId = mDataInfo.oemId;
            	currentDataInfo.appId = mDataInfo.appId;

            	final String requestData  = prepareVersionCheckRequestData(currentDataInfo); 
                
                if (requestData == null)
                {
                	Log.i(TAG,"checVersionAsync ... request data failure");
                    listener.onVersionCheckFinished(SmsErrorCode_Internal,getErrorDescription(SmsErrorCode_Internal));
                }
                else
                {                
                    CiHttpLibrary httpLibrary = new CiHttpLibrary(mContext);
                    httpLibrary.setURL(mServerAddress, mServerUriVersionCheck);
                    httpLibrary.setRequestMethod("GET");
                    httpLibrary.setRequestData(requestData);
                    
                    // A failed connect is reported without calling disconnect. The send-failure
                    // and success branches both disconnect.
                    if (httpLibrary.connect() != 0)
                    {
                    	Log.e(TAG, "Can't connect to server");
                        listener.onVersionCheckFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));
                    }
                    else if(httpLibrary.sendRequest(requestData) != 0)
                    {
                        String errorDescription = httpLibrary.getErrorDescription();
                        Log.e(TAG, "Error["+httpLibrary.getErrorCode()+"]: "+errorDescription);
                        httpLibrary.disconnect();
                        listener.onVersionCheckFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));
                    }
                    else
                    {
                        httpLibrary.disconnect();

                        String version = "" ;
                        String updateUrl = "" ;
                        String information = "" ;

                        // expected response: {"AppInfo":[{"Ver":"...","Url":"..."}]}
                        JSONObject jsonObj = httpLibrary.getJsonObject();
                        if(jsonObj != null)
                        {
        					try
        					{
        	                    JSONArray jsonInfoArray = jsonObj.getJSONArray("AppInfo");
        	                    // An empty array makes getJSONObject(0) throw JSONException. That,
        	                    // like a missing "Ver" or "Url", is reported as a connection
        	                    // failure.
        	                    JSONObject object = jsonInfoArray.getJSONObject(0);
        	                    
        	                    if(object != null)
        	                    {
        		                    version = object.getString("Ver");
        		                    updateUrl = object.getString("Url");
        	                    }
        	                    
        	                    // Each element is parsed again from its string form and overwrites
        	                    // version and url, so the last element wins. The information
        	                    // string is built only in this loop.
        	                    for(int i = 0 ; i < jsonInfoArray.length() ; i ++)
        	                    {
        	                    	{
        	    	                    JSONObject tempObj = new JSONObject(jsonInfoArray.getString(i));
        	    	                    
        	    	                    if(tempObj != null)
        	    	                    {
        	    		                    version = tempObj.getString("Ver");
        	    		                    updateUrl = tempObj.getString("Url");
        	    		                    information = version + "\n" +updateUrl;
        	    		                    Log.i(TAG, information);
        	    	                    }
        	                    	}
        	                    }
        					} catch (JSONException e)
        					{
        						e.printStackTrace();
        		                listener.onVersionCheckFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));
        		                return;
        					}
                        }else
                        {
                            listener.onVersionCheckFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));
                            return;
                        }

                    	// On success the text is "version\nurl" from the last array element, which
                    	// is not a getErrorDescription string.
                    	listener.onVersionCheckFinished(SmsErrorCode_OK, information);
                    }
                }
            }
        }).start();

        Log.i(TAG,"check version async ... out");
        return SmsErrorCode_OK;
    }

	public void setParameters(String tracKInfo)
	{
		// Expects "oemid:X;appid:Y". Keys are case-sensitive and later entries win. A value is cut
		// at its first colon, so "oemid:a:b" stores "a"; "oemid:" stores "" and an entry with no
		// colon is skipped.
		String[] infoArray = tracKInfo.split(";");

		for(int i = 0 ; i < infoArray.length ; i ++)
		{
			String[] valueArray = infoArray[i].split(":", -1);

			if(valueArray.length>1)
			{
				if(valueArray[0].equals("oemid"))
				{
					this.mDataInfo.oemId = valueArray[1];
				}else if(valueArray[0].equals("appid"))
				{
					this.mDataInfo.appId = valueArray[1];
				}
			}
		}
	}
}
