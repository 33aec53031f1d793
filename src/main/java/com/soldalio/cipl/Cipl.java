package com.soldalio.cipl;

import android.util.Log;

import com.soldalio.verificationlibrary.CiSmsRegisterLibrary;
import com.soldalio.verificationlibrary.CiVerificationLib;
import com.soldalio.verificationlibrary.VersionManager;

public class Cipl
		implements CiplCallback,
		CiSmsRegisterLibrary.SmsVerificationListener,
		CiVerificationLib.RegisterListener,
		VersionManager.VersionManagerListener
{
	static
	{
		System.loadLibrary("CiplJni");
	}

	private native int NCloseManager(long manager);
	private native long NCreateManager(long library);
	private native int NCreateSession(long manager, String session, int flags);
	private native int NDestroyManager(long manager);
	private native int NDestroySession(long manager, String session);
	private native String[] NExecute(long manager, String session, String command);
	private native int NFreeLibrary(long library);
	private native String NGetMgrEnv(long manager, String name);
	private native long NLoadLibrary(String pathname);
	private native int NOpenManager(long manager, int flags, int escape);
	private native void NPrint(String message);
	private native int NSetDisplayWindow(String session, long manager, String location, Object surface);
	private native int NSetEventCallback(long manager, CiplCallback callback);
	private native int NSetMgrEnv(long manager, String name, String value);
	private native int NSetWindow(long manager, String session, Object surface);

	private long m_manager = 0;
	private long m_library = 0;
    private char m_escape = 0;

    private NotifyThread m_notifier = new NotifyThread(this);
    CiplCallback uiCallback = null;
    private boolean m_asyncNotify = true;
    
    private CiVerificationResult m_verifylib = null;
    private CiSmsRegisterResult m_smsreglib = null;
    private CiVersionResult m_versionlib = null;
    private Object m_context = null;


    /**
	 * Check authorization status
	 * @param session session name
	 * @return true if pass authorization, false otherwise
	 */
    private boolean checkAuthorization(String session)
    {
        if(m_verifylib != null)
        {
            return !m_verifylib.verified || m_verifylib.resultPass;
        }
        else
        {
            return true;
        }
    }

    /**
	 * Get OEMID from a given session
	 * @param session session name
	 * @return OEMID
	 */
    private String getOEMId(String session)
    {
        String oemId = null;
        if(m_manager != 0 && session != null)
        {
            String[] properties = NExecute(m_manager, session, "show license");
            if(CiplError.getError(properties[0]).succeeded())
            {
                oemId = new CSplitBlob(properties[1], m_escape).getItem(0, 2);
            }
        }
        return oemId;
    }

    /**
     * Get tuner type from a given session
     * @param session session name
     * @return tuner type
     */
    private CiplTunerType getTunerType(String session)
    {
        CiplTunerType tunerType = CiplTunerType.CIPL_TUNER_UNKNOWN;
        if(m_manager != 0 && session != null)
        {
            String[] properties = NExecute(m_manager, session, "get tunertype");
            if(CiplError.getError(properties[0]).succeeded())
            {
                String tunerName = new CSplitBlob(properties[1], m_escape).getItem(0, 0);
                tunerType = CiplTunerType.getTunerType(tunerName);
            }
        }
        return tunerType;
    }

    /**
	 * Print a CSplitBlob string
	 * @param blob a CSplitBlob string
	 */
    public static void printBlob(String blob)
    {
        CSplitBlob splitBlob = new CSplitBlob(blob);
        splitBlob.print();
    }

    /**
	 * Print a CSplitBlob string
	 * @param blob a CSplitBlob string
	 * @param escape escape character
	 */
    public static void printBlob(String blob, char escape)
    {
        CSplitBlob splitBlob = new CSplitBlob(blob, escape);
        splitBlob.print();
    }

    /**
	 * Return authorization error description
	 * @param session session name
	 * @return null if authorization pass. Otherwise an array of three string values with the first value to be an error name, the second value to be error description and the third value empty
	 */
    private String[] returnAuthorationErrDescr(String session)
    {
        String[] callbackResult = null;
        if(m_verifylib != null && m_verifylib.verified && !m_verifylib.resultPass)
        {
            String[] props = new String[]{CiplError.CI_ELICENSE.errname(), m_verifylib.errorDescription, ""};
            callbackResult = props;
            props = new String[]{session, "CIPL_SDK_LicenseFailed" + m_escape + m_verifylib.errorCode + m_escape + m_verifylib.errorDescription};
            eventCallback(props);
            Log.i("license_check", props[1]);
        }
        return callbackResult;
    }

    /**
	 * Return sms registration error description
	 * @param session session name
	 * @return null if registration pass. Otherwise an array of three string values with the first value to be an error name and the other two values empty
	 */
    private String[] returnSmsRegisterErrDescr(String session)
    {
        String[] callbackResult = null;
        if(m_smsreglib != null && m_smsreglib.verified && !m_smsreglib.resultPass)
        {
            String[] props = new String[]{CiplError.CI_ELICENSE.errname(), "", ""};
            callbackResult = props;
            props = new String[]{session, "CIPL_SDK_RegisterFailed" + m_escape + m_smsreglib.errorCode + m_escape + m_smsreglib.errorDescription};
            eventCallback(props);
            Log.i("license_check", props[1]);
        }
        return callbackResult;
    }

    /**
	 * Preparation before SMS registration.
	 * @param context app context
	 * @param session session name
	 * @return true if preparation works fine. Otherwise return false.
	 */
    private boolean prepareSmsRegister(Object context, String session)
    {
        if(m_smsreglib == null)
        {
            m_smsreglib = new CiSmsRegisterResult(context);
        }
        boolean processResult = false;
        if(m_manager != 0)
        {
            CiplTunerType tunerType = getTunerType(session);
            m_smsreglib.setTunerType(tunerType.typeCode());
            String oemId = getOEMId(session);
            if(oemId != null)
            {
                processResult = m_smsreglib.setOemId(oemId);
            }
        }
        return processResult;
    }

    /**
	 * Check agreement if player is allowed playing
	 * @param context app context
	 * @param session session name
	 * @return true if agreement checking start, otherwise false
	 */
    private boolean startCheckAuthorization(Object context, String session)
    {
        Log.i("license_check", "startCheckAuthorization --- ");
        if(m_verifylib == null)
        {
            m_verifylib = new CiVerificationResult(context);
        }
        String oemId = null;
        if(m_manager != 0)
        {
            oemId = getOEMId(session);
        }
        Log.i("license_check", "getOEMId --- " + oemId);
        boolean checkResult = false;
        if(m_verifylib != null && !m_verifylib.checking)
        {
            m_verifylib.setOemId(oemId);
            m_verifylib.checking = true;
            m_verifylib.lastRegTick = System.currentTimeMillis();
            checkResult = m_verifylib.registerDeviceAsync(this);
        }
        return checkResult;
    }


    /**
	 * Close manager.
	 * 
	 * Stops the notify thread and closes the player manager object.
	 * 
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that the manager is not created.
	 * 
	 * @see #createManager()
	 * @see #destroyManager()
	 * @see #openManager(Object, char)
	 */
	public CiplError closeManager()
	{
		CiplError error = CiplError.CI_EUNEXPECTED;
		if(m_manager != 0)
		{
            if(m_notifier != null)
            {
                m_notifier.exit();
            }
			error = CiplError.getError(NCloseManager(m_manager));
		}
		return error;
	}
	
	public CiplError convertReturnToError(String[] properties)
	{
		CiplError retCode;
		if(properties == null)
		{
			retCode = CiplError.CI_EFAIL;
		}
		else if(properties[0] == null || properties[0].length() == 0)
		{
			retCode = CiplError.CI_SOK;
		}
		else
		{
			retCode = CiplError.getError(properties[0]);
		}
		return retCode;
	}

	
	/**
	 * Create a new player manager object.
	 * 
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that either player library is not yet loaded or the manager is already created
	 * 
	 * @see #destroyManager()
	 * @see #openManager(Object, char)
	 * @see #closeManager()
	 */
	public CiplError createManager()
	{
		CiplError error = CiplError.CI_EUNEXPECTED;
		if(m_library != 0 && m_manager == 0)
		{
			m_manager = NCreateManager(m_library);
			error = m_manager == 0 ? CiplError.CI_EFAIL : CiplError.CI_SOK;
		}
		return error;
	}
	
	/**
	 * Create a new player session.
	 * 
	 * @param name name of the player
	 * @param flags session flags
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that manager object is not created
	 * 
	 * @see #destroySession(String)
	 */
	public CiplError createSession(String name, int flags)
	{
		return m_manager == 0 ? CiplError.CI_EUNEXPECTED : CiplError.getError(NCreateSession(m_manager, name, flags));
	}
	
	/**
	 * Free a player manager object.
	 * 
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that manager object is not created
	 * 
	 * @see #createManager()
	 * @see #openManager(Object, char)
	 * @see #closeManager()
	 */
	public CiplError destroyManager()
	{
		CiplError error = CiplError.CI_EUNEXPECTED;
		if(m_manager != 0)
		{
			int rc = NDestroyManager(m_manager);
			m_manager = 0;
			error = CiplError.getError(rc);
		}
		return error;
	}
	
	/**
	 * Free a player session.
	 * 
	 * @param name name of the player
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that manager object is not created
	 * 
	 * @see #createSession(String, int)
	 */
	public CiplError destroySession(String name)
	{
		return m_manager == 0 ? CiplError.CI_EUNEXPECTED : CiplError.getError(NDestroySession(m_manager, name));
	}
	
	/* (non-Javadoc)
	 * @see com.soldalio.cipl.CiplCallback#eventCallback(java.lang.String[])
	 */
	@Override
    public void eventCallback(String[] properties)
	{
        if(m_asyncNotify && m_notifier != null)
        {
            m_notifier.postMessage(properties);
        }
        else if (uiCallback != null)
		{
            uiCallback.eventCallback(properties);
		}
	}
	
	/**
	 * Execute a player command.
	 * 
	 * A "play" command is refused when the license check or the SMS registration has failed.
	 * 
	 * @param name name of the player
	 * @param command the command to be executed
	 * @return An array of strings where the first element is an error name (empty on success),
	 *         the second element is a CSplitBlob string for the result.
	 */
	public String[] execute(String name, String command)
	{
		String[] properties = null;
		if(m_manager == 0)
		{
			properties = new String[]{CiplError.CI_EUNEXPECTED.errname(), "", ""};
		}
		else
		{
            if(command.equalsIgnoreCase("soldalio") || (command.equalsIgnoreCase("play") && m_verifylib == null))
            {
                startCheckAuthorization(m_context, name);
            }
            boolean readyToPlay = true;
            if(command.equalsIgnoreCase("play"))
            {
                readyToPlay = checkAuthorization(name);
                if(!readyToPlay)
                {
                    properties = returnAuthorationErrDescr(name);
                }
                else
                {
                    if(m_smsreglib != null)
                    {
                        readyToPlay = m_smsreglib.registerPass();
                        if(!readyToPlay)
                        {
                            properties = returnSmsRegisterErrDescr(name);
                        }
                    }
                }
            }
            if(readyToPlay)
            {
                properties = NExecute(m_manager, name, command);
            }
		}
		return properties;
	}
	
	/**
	 * Free the player library.
	 * 
	 * If the library is not loaded, CI_EUNEXPECTED is returned.
	 * 
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that player library is not yet loaded.
	 * 
	 * @see #loadLibrary(String)
	 */
	public CiplError freeLibrary()
	{
		CiplError error = CiplError.CI_EUNEXPECTED;
		if(m_library != 0)
		{
			int rc = NFreeLibrary(m_library);
			m_library = 0;
			error = CiplError.getError(rc);
		}
		return error;
	}
	
	/**
	 * Get a manager environment variable
	 * 
	 * @param envName variable name
	 * @return variable value, or null if the manager is not created
	 * 
	 * @see #setMgrEnv(String, String)
	 */
	public String getMgrEnv(String envName)
	{
		return m_manager == 0 ? null : NGetMgrEnv(m_manager, envName);
	}
	
	/**
	 * Load the player library from given library path.
	 * 
	 * A previously loaded library is freed first.
	 * 
	 * @param pathname path of the player library
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 * 
	 * @see #freeLibrary()
	 */
	public CiplError loadLibrary(String pathname)
	{
		if(m_library != 0)
		{
			freeLibrary();
		}
		m_library = NLoadLibrary(pathname);
		return m_library == 0 ? CiplError.CI_EFAIL : CiplError.CI_SOK;
	}
	
	/**
	 * SMS registration done callback
	 */
    @Override
    public void onFinished(int hResult, String errorDescr)
    {
        m_smsreglib.errorCode = hResult;
        m_smsreglib.errorDescription = errorDescr;
        String props[] = new String[2];
        props[0] = "";
        if(hResult == 0)
        {
            props[1] = "CIPL_SDK_RegisterSuccess" + m_escape + hResult;
        }
        else
        {
            props[1] = "CIPL_SDK_RegisterFailed" + m_escape + hResult + m_escape + errorDescr;
        }
        eventCallback(props);
        Log.i("license_check", props[1]);
    }

    /**
	 * Handle AgreementChecker failure callback
	 */
    @Override
    public void onRegisterFailure(int errorCode, String errorDesc)
    {
        m_verifylib.verified = true;
        m_verifylib.errorCode = errorCode;
        m_verifylib.errorDescription = errorDesc;
        m_verifylib.lastRegTick = System.currentTimeMillis();
        m_verifylib.checking = false;
        if(errorCode == -3)
        {
            m_verifylib.resultPass = false;
        }
        else
        {
            m_verifylib.resultPass = true;
        }
        Log.i("license_check", "onRegisterFailure --- errorCode: " + errorCode + ", errorDesc: " + errorDesc);
    }

    /**
	 * Handle AgreementChecker success callback
	 */
    @Override
    public void onRegisterSuccess(String registerCode)
    {
        m_verifylib.verified = true;
        m_verifylib.resultPass = true;
        m_verifylib.registerCode = registerCode;
        m_verifylib.lastRegTick = System.currentTimeMillis();
        m_verifylib.checking = false;
        Log.i("license_check", "onRegisterSuccess --- ");
    }

    /**
     * Handle a status callback from the SMS registration module
     */
    @Override
    public void onStatus(int hResult, String errorDescr, int status, String statusDescription)
    {
        m_smsreglib.errorCode = hResult;
        m_smsreglib.errorDescription = errorDescr;
        String[] props;
        if(hResult != 0)
        {
            props = new String[2];
            props[0] = "";
            props[1] = "CIPL_SDK_RegisterFailed" + m_escape + hResult + m_escape + errorDescr;
            eventCallback(props);
            Log.i("license_check", props[1]);
        }
        m_smsreglib.verified = true;
        if(status == 0)
        {
            m_smsreglib.resultPass = true;
        }
        else
        {
            m_smsreglib.resultPass = false;
        }
        props = new String[2];
        props[0] = "";
        props[1] = "CIPL_SDK_RegisterStatus" + m_escape + status + m_escape + statusDescription;
        eventCallback(props);
        Log.i("license_check", props[1]);
    }

    /**
	 * Handle VersionManager status callback
	 */
    @Override
    public void onVersionCheckFinished(int hResult, String description)
    {
        m_versionlib.errorCode = hResult;
        m_versionlib.description = description;
        String[] props = new String[2];
        props[0] = "";
        if(hResult == 0)
        {
            props[1] = "CIPL_SDK_VersionStr" + m_escape + description;
            m_versionlib.isRetrieved = true;
        }
        else
        {
            props[1] = "CIPL_SDK_VersionErr" + m_escape + hResult;
        }
        eventCallback(props);
        m_versionlib.isRetrieving = false;
    }

    /**
	 * Open a player manager object.
	 * 
	 * Stores the context and escape character, starts the notify thread and opens the manager.
	 * 
	 * The escape parameter specifies the marker used to separate the fields of the texts exchanged with the player.
	 * 
	 * @param context app context
	 * @param escape escape character
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that manager object is not created
	 * 
	 * @see #closeManager()
	 * @see #createManager()
	 * @see #destroyManager()
	 */
	public CiplError openManager(Object context, char escape)
	{
		CiplError retCode;
		if(m_manager == 0)
		{
			retCode = CiplError.CI_EUNEXPECTED;
		}
		else
		{
            m_context = context;
            m_escape = escape;
            if(m_notifier != null)
            {
                m_notifier.start();
            }
			retCode = CiplError.getError(NOpenManager(m_manager, 0, escape));
		}
		return retCode;
	}
	
	/**
	 * Register phone number via SMS
	 * @param session session name
	 * @param phoneNumber phone number, or null to check the registration status
	 * @return return code
	 */
    public CiplError registerPhoneNum(String session, String phoneNumber)
    {
        Log.i("license_check", "registerPhoneNum --- Enter: " + phoneNumber);
        CiplError retCode;
        if(prepareSmsRegister(m_context, session))
        {
            if(phoneNumber == null)
            {
                int rc = m_smsreglib.checkSmsRegisterStatusAsync(this);
                Log.i("license_check", "checkSmsRegisterStatusAsync return: " + rc);
                if(rc == 0)
                {
                    retCode = CiplError.CI_SOK;
                    Log.i("license_check", "registerPhoneNum --- Exit");
                }
                else
                {
                    retCode = CiplError.getError(rc);
                }
            }
            else
            {
                m_smsreglib.setPhoneNumber(phoneNumber);
                int rc = m_smsreglib.requestSMSVerificationCodeAsync(this);
                Log.i("license_check", "requestSMSVerificationCodeAsync return: " + rc);
                if(rc == 0)
                {
                    retCode = CiplError.CI_SOK;
                    Log.i("license_check", "registerPhoneNum --- Exit");
                }
                else
                {
                    retCode = CiplError.getError(rc);
                }
            }
        }
        else
        {
            retCode = CiplError.CI_ELICENSE;
        }
        return retCode;
    }

    /**
     * Retrieve version information
     * @param session session name
     * @param textInfo versioning text information
     * @return true if processed, false if failed (possibly a retrieval already in progress)
     */
    public boolean retrieveVersionInfo(String session, String textInfo)
    {
        if(m_versionlib == null)
        {
            m_versionlib = new CiVersionResult(m_context);
        }
        boolean processResult = false;
        if(m_versionlib != null && m_manager != 0 && !m_versionlib.isRetrieving)
        {
            String oemId = getOEMId(session);
            if(textInfo != null)
            {
                String appInfo = "appid:" + textInfo;
                oemId = oemId + ";" + appInfo;
            }
            String parameters = "oemid:" + oemId;
            m_versionlib.setParameters(parameters);
            m_versionlib.isRetrieving = true;
            int rc = m_versionlib.getVersionAynsc(this);
            processResult = (rc == 0);
            // A request that did not start sends no finish callback to clear the flag.
            if(!processResult)
                m_versionlib.isRetrieving = false;
        }
        return processResult;
    }

    /**
	 * Set the display window parameters for a player/screen. 
	 * 
	 * @param session session name
	 * @param configuration player parameter string.
	 * @param surface Android Surface object for playing video. It could be null.
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that manager is not created
	 */
	public CiplError setDisplayWindow(String session, String configuration, Object surface)
	{
		return m_manager == 0 ? CiplError.CI_EUNEXPECTED : CiplError.getError(NSetDisplayWindow(session, m_manager, configuration,surface));
	}
	
	/**
	 * Assign an event callback object, notified asynchronously.
	 * 
	 * @param callback a CiplCallback implementation
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that manager is not created
	 */
	public CiplError setEventCallback(CiplCallback callback) 
	{
		return setEventCallback(callback, true);
	}

	/**
	 * Assign an event callback object.
	 * 
	 * @param callback a CiplCallback implementation
	 * @param async whether uses asynchronous or synchronous mode. If it is true, events are delivered through the internal notify thread.
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that manager is not created
	 */
    public CiplError setEventCallback(CiplCallback callback, boolean async)
	{
		CiplError retCode;
		if(m_manager == 0)
		{
			retCode = CiplError.CI_EUNEXPECTED;
		}
		else
		{
            m_asyncNotify = async;
            uiCallback = callback;
            CiplCallback targetCallback = this;
            if(callback == null || m_notifier != null)
            {
                //Register this object; it forwards events to the client callback,
                //through the internal notify thread when one exists
            }
            else
            {
                targetCallback = callback;
            }
            int rc = NSetEventCallback(m_manager, targetCallback);
			retCode = CiplError.getError(rc);
		}
		return retCode;
	}
	
	/**
	 * Set a manager environment variable.
	 * 
	 * @param name variable name
	 * @param value variable value
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that manager is not created
	 * 
	 * @see #getMgrEnv(String)
	 */
	public CiplError setMgrEnv(String name, String value)
	{
		return m_manager == 0 ? CiplError.CI_EUNEXPECTED : CiplError.getError(NSetMgrEnv(m_manager, name, value));
	}
	
	/**
	 * Set a window for the player.
	 * 
	 * @param name player name
	 * @param window an object that holds the display window for the player
	 * @return EFAIL to indicate failure.
	 *         SOK to indicate success.
	 *         EUNEXPECTED to indicate that manager is not created
	 * 
	 * @see #setWindow(String, String)
	 */
	public CiplError setWindow(String name, Object window)
	{
		return m_manager == 0 ? CiplError.CI_EUNEXPECTED : CiplError.getError(NSetWindow(m_manager, name, window));
	}
	
	/**
	 * Set window for the player by executing a "sethwnd internal" command
	 * 
	 * @param name player name
	 * @param configuration window configuration
	 * @return result of the command
	 * 
	 * @see #setWindow(String, Object)
	 */
	public CiplError setWindow(String name, String configuration)
	{
		return m_manager == 0 ? CiplError.CI_EUNEXPECTED : convertReturnToError(execute(name, "sethwnd internal " + configuration));
	}
	
	/* (non-Javadoc)
	 * @see com.soldalio.cipl.CiplCallback#subtitleCallback(int[], int, int, int, boolean)
	 */
	@Override
    public void subtitleCallback(int[] widths, int index, int keyTime, int duration, boolean isExternal)
	{
		if(uiCallback != null)
		{
			uiCallback.subtitleCallback(widths, index, keyTime, duration, isExternal);
		}
	}
	
	/**
	 * Verify registration code been sent to the phone via SMS
	 * @param session session name
	 * @param verificationCode verify code been sent to the phone via SMS
	 * @return return code
	 */
    public CiplError verifyRegCode(String session, String verificationCode)
    {
        Log.i("license_check", "verifyRegCode --- Enter");
        CiplError retCode;
        if(prepareSmsRegister(m_context, session))
        {
            if(verificationCode == null)
            {
                retCode = CiplError.CI_EINVALIDARG;
            }
            else
            {
                m_smsreglib.setVerificationCode(verificationCode);
                int rc = m_smsreglib.registerByVerificationCodeAsync(this);
                Log.i("license_check", "registerByVerificationCodeAsync return: " + rc);
                if(rc == 0)
                {
                    retCode = CiplError.CI_SOK;
                    Log.i("license_check", "verifyRegCode --- Exit");
                }
                else
                {
                    retCode = CiplError.getError(rc);
                }
            }
        }
        else
        {
            retCode = CiplError.CI_ELICENSE;
        }
        return retCode;
    }

    /* (non-Javadoc)
	 * @see com.soldalio.cipl.CiplCallback#videoFrameCallback(java.lang.String, long[], int, int, int[])
	 */
	@Override
    public void videoFrameCallback(String sessionName, long[] info, int width, int height, int[] pixels)
	{
		if(uiCallback != null)
		{
			uiCallback.videoFrameCallback(sessionName, info, width, height, pixels);
		}
	}

    class CiSmsRegisterResult extends CiSmsRegisterLibrary
    {

        public static final int CIPL_TUNER_TYPE_FILE = 105;
        public static final int CIPL_TUNER_TYPE_INTEGRATED = 0;
        public static final int CIPL_TUNER_TYPE_NONE = -101;
        public static final int CIPL_TUNER_TYPE_STREAMING = 104;
        public static final int CIPL_TUNER_TYPE_UNKNOWN = -1;
        public static final int CIPL_TUNER_TYPE_USB = 1;
        public static final int CIPL_TUNER_TYPE_WIRELESS = 2;
        int errorCode;
        String errorDescription;
        boolean resultPass;
        boolean verified;

        public CiSmsRegisterResult(Object obj)
        {
            super(obj);
            verified = false;
            resultPass = false;
            errorCode = 0;
            errorDescription = "";
        }

        public boolean registerPass()
        {
            return !verified || resultPass;
        }
    }

    class CiVerificationResult extends CiVerificationLib
    {

        boolean checking;
        int errorCode;
        String errorDescription;
        long lastRegTick;
        String registerCode;
        boolean resultPass;
        boolean verified;

        public CiVerificationResult(Object obj)
        {
            super(obj);
            verified = false;
            resultPass = false;
            errorCode = 0;
            errorDescription = "";
            registerCode = "";
            lastRegTick = 0L;
            checking = false;
        }
    }

    class CiVersionResult extends VersionManager
    {

        String description;
        int errorCode;
        boolean isRetrieved;
        boolean isRetrieving;

        public CiVersionResult(Object obj)
        {
            super(obj);
            isRetrieving = false;
            isRetrieved = false;
            errorCode = 0;
            description = "";
        }
    }

    public enum CiplTunerType
    {
    	CIPL_TUNER_NONE("None", -101), 
    	CIPL_TUNER_UNKNOWN("Unknown", -1), 
    	CIPL_TUNER_INTEGRATED("Integrated", 0), 
    	CIPL_TUNER_USB("USB", 1), 
    	CIPL_TUNER_WIRELESS("Wireless", 2), 
    	CIPL_TUNER_STREAMING("Streaming", 104), 
    	CIPL_TUNER_FILE("File", 105);

    	public static int getCode(String typeName)
    	{
    		for(CiplTunerType tunerType : CiplTunerType.values())
    		{
    			if(!tunerType.typeName.equalsIgnoreCase(typeName))
    			{
    				continue;
    			}
    			return tunerType.typeCode;
    		}
    		return CIPL_TUNER_UNKNOWN.typeCode();
    	}

    	public static CiplTunerType getTunerType(int typeCode)
    	{
    		for(CiplTunerType tunerType : CiplTunerType.values())
    		{
    			if(tunerType.typeCode != typeCode)
    			{
    				continue;
    			}
    			return tunerType;
    		}

    		return CIPL_TUNER_UNKNOWN;
    	}

    	public static String getName(int typeCode)
    	{
    		for(CiplTunerType tunerType : CiplTunerType.values())
    		{
    			if(tunerType.typeCode != typeCode)
    			{
    				continue;
    			}
    			return tunerType.typeName;
    		}

    		return CIPL_TUNER_UNKNOWN.typeName();
    	}

    	public static CiplTunerType getTunerType(String typeName)
    	{
    		for(CiplTunerType tunerType : CiplTunerType.values())
    		{
    			if(tunerType.typeName.equalsIgnoreCase(typeName))
    			{
    				return tunerType;
    			}
    		}

    		return CIPL_TUNER_UNKNOWN;
    	}

    	public int typeCode()
    	{
    		return typeCode;
    	}

    	public String typeName()
    	{
    		return typeName;
    	}

    	private final String typeName;

    	private final int typeCode;

    	CiplTunerType(String typeName, int typeCode)
    	{
    		this.typeName = typeName;
    		this.typeCode = typeCode;
    	}

    }
}
