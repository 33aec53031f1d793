/*
 * Drives phone registration against a remote HTTP service. Callers fill a shared
 * SmsRequestDataInfo through the setters, then start one of three async operations. Each one runs
 * on a new thread, builds a signed query-style request string, sends it through its own
 * CiHttpLibrary and reports to the caller's listener. A successful registration or status check
 * stores the server token and chains into device registration through CiVerificationLib, whose
 * outcome goes to whichever listener was set most recently. Local registration state lives in
 * LocalSmsRegisterManager; signatures and the protocol version come from the native
 * CiVerificationContainer singleton.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;

public class CiSmsRegisterLibrary {

	/**
	 * Callbacks run on the worker thread, not the caller's thread. onStatus carries one of the
	 * SMS_REGISTER_STATUS_* values and may arrive a second time, because device registration later
	 * reports through the same listener.
	 */
	public interface SmsVerificationListener {

		public void onFinished(int errorCode, String description);
		public void onStatus(int errorCode, String description, int status, String overallReport);
	}

	/**
	 * Synchronous return codes from the public methods, offset from one base. Only the
	 * input-parameter code is returned here, for a null listener, and checkSmsRegisterStatusAsync
	 * also compares an HTTP send result against it.
	 */
	public static final int	ErrorCode_Function_InputParameter = (0x80001000);
	public static final int ErrorCode_Function_MobilePhoneNumber = (0x80001000 + 1);
	public static final int ErrorCode_Function_SmsVerificationCode = (0x80001000 + 2);
	public static final int ErrorCode_Function_OemId = (0x80001000 + 3);
	public static final int ErrorCode_Function_SmsRequestCallback = (0x80001000 + 4);

	/**
	 * Negative codes passed as errorCode to listener callbacks; 0 means success.
	 */
	public static final int	SmsErrorCode_OK	= (0);
	public static final int SmsErrorCode_Internal = -1;
	public static final int SmsErrorCode_ConnectionFailure = -2;
	public static final int SmsErrorCode_ServerReturnFailure = -3;
	public static final int SmsErrorCode_RegisterCodeVerificationFailure = -4;

	/**
	 * Status values for onStatus; UNKNOWN is used when the request could not be built or the
	 * server could not answer.
	 */
	public static final int SMS_REGISTER_STATUS_OK = (0); 
	public static final int SMS_REGISTER_STATUS_NOT_REGISTERED = (-1);
	public static final int SMS_REGISTER_STATUS_WRONG_REGISTER_DATA = (-2);
	public static final int SMS_REGISTER_STATUS_EXPIRED = (-3);
	public static final int SMS_REGISTER_STATUS_DEVICE_REGISTER_FAILURE = (-4);

	public static final int SMS_REGISTER_STATUS_UNKNOWN = (-50);

	private final String TAG = "SMSRegisterLib";
	
	Context mContext = null;
	private CiHttpLibrary mHttpLib = null;
	
	
	/**
	 * Accumulates setter input. Each worker copies the fields it needs into a fresh
	 * SmsRequestDataInfo, so time and signature are written to the copy and not to this shared
	 * object.
	 */
	SmsRequestDataInfo mSmsRequestInfo = null;

	/**
	 * Last listener handed to any async method. Device registration results go here, so a later
	 * async call redirects them.
	 */
	SmsVerificationListener mCurrentListener = null;
	SmsVerificationListener mSmsCheckStatusListener = null;
	SmsVerificationListener mSmsRequestListener = null;
	SmsVerificationListener mSmsRegisterListener = null;

	/**
	 * Base address combined with one of the two paths below in setURL for each request.
	 */
	String mServerAddress = "https://register.example:9090/lcservice";

	String mServerUriFetchCode = "/v1/register/fetchsms";
	String mServerUriRegister = "/v1/register/regphone";

	/**
	 * Shared native-backed singleton; first use of the class loads the native library.
	 */
	CiVerificationContainer mContainer = CiVerificationContainer.getVerificationContainer();

	LocalSmsRegisterManager	mRegManager = null;

	CiVerificationLib mRegisterDevice = null;
	/**
	 * Token from the last successful send, empty until then, and handed to the device registration
	 * step.
	 */
	String mToken = "";

	/**
	 * Version read from the native container in the constructor and sent as the ver field; it
	 * stays -1 only until then.
	 */
	private int mMajorVersion = -1;
	private int mMinorVersion = -1;

	/**
	 * The argument must be a Context, otherwise the cast throws ClassCastException. Helpers and
	 * the version are set up here, and every other method assumes they are ready.
	 */
	public CiSmsRegisterLibrary(Object obj)
	{
		mContext = (Context)obj;

		mSmsRequestInfo = new SmsRequestDataInfo();

		mHttpLib = new CiHttpLibrary(mContext);
		mRegManager = new LocalSmsRegisterManager(mContext);
		mRegisterDevice = new CiVerificationLib(mContext);

		mMajorVersion = mContainer.getSmsMajorVersion();
		mMinorVersion = mContainer.getSmsMinorVersion();
		Log.i(TAG, "Version: " + mMajorVersion + "." + mMinorVersion);
	}

	/**
	 * Maps a listener error code to text. Unlisted codes such as SmsErrorCode_ServerReturnFailure
	 * give an empty string, so server failures pass the HTTP library's own description instead.
	 */
	final String getErrorDescription(int errorCode){
		String description = "";
		switch (errorCode) {
		case SmsErrorCode_OK:
			description = "No Error";
			break;
		case SmsErrorCode_ConnectionFailure:
			description = "Connection Error";
			break;
		case SmsErrorCode_Internal:
			description = "Internal Error";
			break;
		case SmsErrorCode_RegisterCodeVerificationFailure:
			description = "Register Code Verification Failed in Local";
			break;

		default:
			break;
		}

		return description;
	}

	/**
	 * Builds the register request: ver first, then each non-empty field as &key=value. OEM id,
	 * phone, SMS code and location are Base64 URL-safe encoded; the tuner type is sent raw. Every
	 * field must be non-null because length() is called on it. Returns null when the native
	 * signature is null. Example with version 2.3, only phone and tuner 1 set:
	 * ver=2.3&phone=<base64>&tuner=1&sig=...&time=...
	 */
	final String prepareSMSRegisterRequestData(SmsRequestDataInfo data){
		String reqData = "";
		boolean bEncoded = true;

		reqData = "ver=" + mMajorVersion + "." + mMinorVersion;
		if (data.oemId.length() > 0) {
			reqData += "&";
			reqData += "track_id=" + processLocalString(data.oemId, bEncoded);
		}

		if (data.phoneNumber.length() > 0){
			reqData += "&";
			reqData += "phone=" + processLocalString(data.phoneNumber, bEncoded);
		}

		if (data.tunerType.length() > 0) {
			reqData += "&";
			reqData += "tuner=" + data.tunerType;
		}

		if (data.smsCode.length() > 0) {
			reqData += "&";
			reqData += "sms=" + processLocalString(data.smsCode, bEncoded);
		}

		if (data.location.length() > 0) {
			reqData += "&";
			reqData += "loc=" + processLocalString(data.location, true);
		}

		// The current time in milliseconds is stored on data before signing, so the native signer
		// receives it with the other fields, and the same value is sent as time.
		Date date = new GregorianCalendar().getTime();
		data.time = date.getTime() + "";

		byte[] sig_buf = mContainer.generateSmsSignature(data);
		if (sig_buf == null) {
			return null;
		}else {
			// URL_SAFE uses - and _ in place of + and /.
			String sig = android.util.Base64.encodeToString(sig_buf, android.util.Base64.URL_SAFE); 
			data.signature = sig;
			// sig and time are appended only for a non-empty signature. An empty signature still
			// yields a request without them rather than null.
			if (data.signature.length() > 0) {
				reqData += "&";
				reqData += "sig=" + data.signature;
				reqData += "&";
				reqData += "time=" + data.time;
			}

			// The request carries the verification code, so only its length is logged
			Log.i(TAG, "Request Data prepared, length: " + reqData.length());
			return reqData;
		}		
	}
	
	/**
	 * Same layout and signing as the register request but without the sms field; used for the code
	 * fetch call.
	 */
	final String prepareSMSVerificationCodeRequestData(SmsRequestDataInfo data){
		String reqData = "";
		boolean bEncoded = true;

		reqData = "ver=" + mMajorVersion + "." + mMinorVersion;
		if (data.oemId.length() > 0) {
			reqData += "&";
			reqData += "track_id=" + processLocalString(data.oemId, bEncoded);
		}

		if (data.phoneNumber.length() > 0){
			reqData += "&";
			reqData += "phone=" + processLocalString(data.phoneNumber, bEncoded);
		}

		if (data.tunerType.length() > 0) {
			reqData += "&";
			reqData += "tuner=" + data.tunerType;
		}

		if (data.location.length() > 0) {
			reqData += "&";
			reqData += "loc=" + processLocalString(data.location, true);
		}

		Date date = new GregorianCalendar().getTime();
		data.time = date.getTime() + "";

		byte[] sig_buf = mContainer.generateSmsSignature(data);
		if (sig_buf == null) {
			return null;
		}else {
			String sig = android.util.Base64.encodeToString(sig_buf, android.util.Base64.URL_SAFE); 
			data.signature = sig;
			if (data.signature.length() > 0) {
				reqData += "&";
				reqData += "sig=" + data.signature;
				reqData += "&";
				reqData += "time=" + data.time;
			}

			Log.i(TAG, "#Request Data: " + reqData);
			return reqData;
		}		
	}

	/**
	 * Returns "" for null or empty input. Otherwise, when bEncode is set, it Base64 URL-safe
	 * encodes the bytes of str taken in the platform default charset.
	 */
	private	String processLocalString(String str, boolean bEncode) {

		if (str == null || str.isEmpty()) {
			return "";
		}

		if (bEncode) {
			byte[] enc = str.getBytes();
			str = android.util.Base64.encodeToString(enc, android.util.Base64.URL_SAFE); 
		}

		return str;
	}

	/**
	 * Starts device registration with the stored OEM id and the latest token. Without a non-empty
	 * OEM id it returns SmsErrorCode_Internal and makes no callback. Otherwise it returns OK as
	 * soon as the async call is made, and the outcome arrives later on mCurrentListener; callers
	 * ignore the return value.
	 */
	final int registerDevice() {
		if (mRegisterDevice == null) {
			return SmsErrorCode_Internal;
		}

		if (mSmsRequestInfo.oemId == null || mSmsRequestInfo.oemId.isEmpty()) {
			return SmsErrorCode_Internal;
		}

		mRegisterDevice.setOemId(mSmsRequestInfo.oemId);
		mRegisterDevice.setToken(mToken);

		mRegisterDevice.registerDeviceAsync(new CiVerificationLib.RegisterListener() {

			@Override
			public void onRegisterSuccess(String registerCode) {

				Log.i(TAG, "Register Device Succeeded");

				// The register code is accepted only if the local check returns 0; any other
				// result reports DEVICE_REGISTER_FAILURE.
				int vResult = mRegisterDevice.verifyRegCodeLocal(registerCode);
				if (vResult == 0) {
					Log.i(TAG, "Check Register Code OK ...");
					if (mCurrentListener != null) {
						mCurrentListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
								SMS_REGISTER_STATUS_OK, "Registered");
					}
				} else {
					Log.i(TAG, "Check Register Code Failure ...");

					if (mCurrentListener != null) {

						mCurrentListener.onStatus(SmsErrorCode_RegisterCodeVerificationFailure, 
								getErrorDescription(SmsErrorCode_RegisterCodeVerificationFailure), 
								SMS_REGISTER_STATUS_DEVICE_REGISTER_FAILURE, 
								"Device Registerer Failure");
					}

				}
			}

			// Only logged; the listener gets no callback for this case.
			@Override
			public void onRegisterFailure(int errorCode, String description) {
				Log.i(TAG, "Register Device Failed");
			}
		});

		return SmsErrorCode_OK;
	}

	/**
	 * Writes the local register record. An IOException is printed and turned into
	 * SmsErrorCode_Internal. Callers pass false with empty strings to write a not-registered
	 * entry.
	 */
	final int saveRegisterInfo(boolean bStatus, String phoneNumber, String verificationCode){

		try {
			mRegManager.saveRegisterData(bStatus, phoneNumber, verificationCode);
		} catch (IOException e) {
			e.printStackTrace();
			return SmsErrorCode_Internal;
		}

		return SmsErrorCode_OK;
	}

	/**
	 * Reports the stored registration state and confirms it with the server when the local data
	 * looks valid. Returns ErrorCode_Function_InputParameter for a null listener and
	 * SmsErrorCode_Internal without a register manager. Otherwise it returns SmsErrorCode_OK once
	 * the worker starts, and results go to the listener on that thread.
	 */
	public int checkSmsRegisterStatusAsync(SmsVerificationListener listener) {

		int ret = SmsErrorCode_OK;

		Log.i(TAG, "checkSmsRegisterStatusAsync ... in");

		if (listener == null) {
			Log.e(TAG, "checkSmsRegisterStatusAsync ... Error Input parameter");
			return ErrorCode_Function_InputParameter;
		}

		if (mRegManager == null) {
			Log.i(TAG, "checkSmsRegisterStatusAsync ... Register Manager Not Found");
			return SmsErrorCode_Internal;
		}

		mSmsCheckStatusListener = listener;

		mCurrentListener = listener;

		Runnable async = new Runnable() {

			@Override
			public void run() {

				Log.i(TAG, "checkSmsRegisterStatusAsync ... Thread Run");

				// Local checks come first, so a device with no stored registration never contacts
				// the server.
				if (mRegManager.isExist() == false) {
					Log.i(TAG, "checkSmsRegisterStatusAsync ... Register information does not exists");
					mSmsCheckStatusListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
							SMS_REGISTER_STATUS_NOT_REGISTERED, "Not registered");
				}else if (mRegManager.isRegistered() == false) {
					Log.i(TAG, "checkSmsRegisterStatusAsync ... Register info exists, but not registered");
					mSmsCheckStatusListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK), 
							SMS_REGISTER_STATUS_NOT_REGISTERED, "Not registered");
				}else {
					String phoneNumber = mRegManager.getPhoneNumber();
					String verificationCode = mRegManager.getSmsCode();

					// Stored data must be an 11-character phone number and a 6-character code. A
					// 10-character number, for example, gives WRONG_REGISTER_DATA without any
					// network call.
					if (phoneNumber.length() != 11 || verificationCode.length() != 6) {

						Log.i(TAG, "checkSmsRegisterStatusAsync ... invalid register info");
						mSmsCheckStatusListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
								SMS_REGISTER_STATUS_WRONG_REGISTER_DATA, "Wrong register data");
					}else {
						// The stored phone and code are combined with the OEM id and tuner type
						// from the setters; location is not sent on this path.
						SmsRequestDataInfo requestData = new SmsRequestDataInfo();

						requestData.oemId = mSmsRequestInfo.oemId;
						requestData.phoneNumber = phoneNumber;
						requestData.smsCode = verificationCode;
						requestData.tunerType = mSmsRequestInfo.tunerType;
						
						String request = prepareSMSRegisterRequestData(requestData);
						if (request == null) {
							Log.i(TAG, "checkSmsRegisterStatusAsync ... request data failure");
							mSmsCheckStatusListener.onStatus(SmsErrorCode_Internal, 
									getErrorDescription(SmsErrorCode_Internal), 
									SMS_REGISTER_STATUS_UNKNOWN, "Can't not check status");
						}else {
							CiHttpLibrary httpLib = new CiHttpLibrary(mContext);
							httpLib.setURL(mServerAddress, mServerUriRegister);

							int ret = httpLib.connect();
							if (ret != 0) {
								Log.e(TAG, "Can't connect to server");
								mSmsCheckStatusListener.onStatus(SmsErrorCode_ConnectionFailure, 
										getErrorDescription(SmsErrorCode_ConnectionFailure), 
										SMS_REGISTER_STATUS_UNKNOWN, "Can't not check status");
							}else {
								ret = httpLib.sendRequest(request);
								if (ret == 0) {
									// The token is saved before registerDevice runs, because that
									// step reads it.
									mToken = httpLib.getToken();
									httpLib.disconnect();
									Log.i(TAG, "checkSmsRegisterStatusAsync ... update status: Register OK");
									mSmsCheckStatusListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK), 
											SMS_REGISTER_STATUS_OK, "Already Registered");

									// Runs after the OK status, so the listener may then receive a
									// second onStatus from device registration.
									registerDevice();
								}else {

									String errDes = httpLib.getErrorDescription();
									Log.e(TAG, "Error[" + httpLib.getErrorCode() + "]: " + errDes);
									httpLib.disconnect();
									// A send result equal to ErrorCode_Function_InputParameter
									// falls back to the local flag and reports OK with a note that
									// the online check was skipped. Any other failure reports
									// ServerReturnFailure with the HTTP library's description and
									// UNKNOWN status.
									if (ret == ErrorCode_Function_InputParameter) {
										if (mRegManager.isRegistered() == true) {
											Log.i(TAG, "checkSmsRegisterStatusAsync ... Network error, return local register result");
											mSmsCheckStatusListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
													SMS_REGISTER_STATUS_OK, "Registered, but can't perform online check");
										}
									}else {
										Log.i(TAG, "checkSmsRegisterStatusAsync ... Network error, and not registered");
										mSmsCheckStatusListener.onStatus(SmsErrorCode_ServerReturnFailure, errDes,
												SMS_REGISTER_STATUS_UNKNOWN, "Can't not check status");
									}
								}
							}
						}
					}
					
				}
			}
		};

		Thread thread = new Thread(async);
		thread.start();

		Log.i(TAG, "checkSmsRegisterStatusAsync ... out");

		return ret;
	}

	/**
	 * Sends the phone number and SMS code from the setters to the register endpoint. Returns
	 * ErrorCode_Function_InputParameter for a null listener, otherwise SmsErrorCode_OK once the
	 * worker starts. Each outcome calls onFinished and then onStatus on the worker thread.
	 */
	public int registerByVerificationCodeAsync(SmsVerificationListener listener) {

		Log.i(TAG, "registerByVerificationCodeAsync ... in");

		int ret = SmsErrorCode_OK;

		if (listener == null) {
			return ErrorCode_Function_InputParameter;
		}

		mSmsRegisterListener = listener;
		mCurrentListener = listener;

		Runnable async = new Runnable() {

			@Override
			public void run() {

				// All setter fields are copied, including location, so time and signature are
				// written only to this copy.
				SmsRequestDataInfo requestData = new SmsRequestDataInfo();

				requestData.oemId = mSmsRequestInfo.oemId;
				requestData.tunerType = mSmsRequestInfo.tunerType;
				requestData.phoneNumber = mSmsRequestInfo.phoneNumber;
				requestData.smsCode = mSmsRequestInfo.smsCode;
				requestData.location = mSmsRequestInfo.location;
				String request = prepareSMSRegisterRequestData(requestData);
				if (request == null) {
					mSmsRegisterListener.onFinished(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal));
					mSmsRegisterListener.onStatus(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal), 
							SMS_REGISTER_STATUS_NOT_REGISTERED, "Register Failure");
				}else {
					CiHttpLibrary httpLib = new CiHttpLibrary(mContext);
					httpLib.setURL(mServerAddress, mServerUriRegister);

					int ret = httpLib.connect();
					if (ret != 0) {
						Log.e(TAG, "Can't connect to server");

						// Records a not-registered entry before reporting the connection failure;
						// a server failure below does the same.
						saveRegisterInfo(false, "", "");
						mSmsRegisterListener.onFinished(SmsErrorCode_ConnectionFailure,
								getErrorDescription(SmsErrorCode_ConnectionFailure));
						mSmsRegisterListener.onStatus(SmsErrorCode_ConnectionFailure, 
								getErrorDescription(SmsErrorCode_ConnectionFailure), SMS_REGISTER_STATUS_NOT_REGISTERED, "Register Failure");
					}else {
						ret = httpLib.sendRequest(request);
						if (ret == 0) {
							mToken = httpLib.getToken();

							httpLib.disconnect();
							// The saved phone and code are what checkSmsRegisterStatusAsync later
							// reads and checks by length.
							saveRegisterInfo(true, mSmsRequestInfo.phoneNumber, mSmsRequestInfo.smsCode);
							mSmsRegisterListener.onFinished(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK));
							mSmsRegisterListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK), 
									SMS_REGISTER_STATUS_OK, "Registered");

							// Start Register Device
							registerDevice();

						}else {
							String errDes = httpLib.getErrorDescription();
							Log.e(TAG, "Error[" + httpLib.getErrorCode() + "]: " + errDes);
							httpLib.disconnect();

							saveRegisterInfo(false, "", "");
							mSmsRegisterListener.onFinished(SmsErrorCode_ServerReturnFailure, errDes);
							mSmsRegisterListener.onStatus(SmsErrorCode_ServerReturnFailure, errDes, 
									SMS_REGISTER_STATUS_NOT_REGISTERED, "Register Failure");
						}
					}
				}
			}
		};

		Thread thread = new Thread(async);
		thread.start();

		Log.i(TAG, "registerByVerificationCodeAsync ... in");

		return ret;
	}

	/**
	 * Asks the server to send an SMS code to the number from setPhoneNumber. Only onFinished is
	 * called, never onStatus, and nothing is saved locally. Returns
	 * ErrorCode_Function_InputParameter for a null listener, otherwise SmsErrorCode_OK once the
	 * worker starts.
	 */
	public int requestSMSVerificationCodeAsync(SmsVerificationListener listener) {
		int ret = SmsErrorCode_OK;

		Log.i(TAG, "requestSMSVerificationCodeAsync ... in");

		if (listener == null) {
			return ErrorCode_Function_InputParameter;
		}

		mSmsRequestListener = listener;
		mCurrentListener = listener;

		Runnable async = new Runnable() {

			@Override
			public void run() {

				SmsRequestDataInfo requestData = new SmsRequestDataInfo();

				// Only OEM id, phone number and location are copied; the fetch request carries no
				// SMS code.
				requestData.oemId = mSmsRequestInfo.oemId;
				requestData.phoneNumber = mSmsRequestInfo.phoneNumber;
				requestData.location = mSmsRequestInfo.location;
				String request = prepareSMSVerificationCodeRequestData(requestData);
				if (request == null) {
					mSmsRequestListener.onFinished(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal));
				}else {
					CiHttpLibrary httpLib = new CiHttpLibrary(mContext);
					httpLib.setURL(mServerAddress, mServerUriFetchCode);

					int ret = httpLib.connect();
					if (ret != 0) {
						Log.e(TAG, "Can't connect to server");

						mSmsRequestListener.onFinished(SmsErrorCode_ConnectionFailure,
								getErrorDescription(SmsErrorCode_ConnectionFailure));
					}else {
						ret = httpLib.sendRequest(request);
						if (ret == 0) {
							httpLib.disconnect();
							mSmsRequestListener.onFinished(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK));
						}else {
							String errDes = httpLib.getErrorDescription();
							Log.e(TAG, "Error[" + httpLib.getErrorCode() + "]: " + errDes);
							httpLib.disconnect();
							mSmsRequestListener.onFinished(SmsErrorCode_ServerReturnFailure, errDes);
						}
					}
				}
			}
		};

		Thread thread = new Thread(async);
		thread.start();

		Log.i(TAG, "requestSMSVerificationCodeAsync ... out");

		return ret;
	}



	/**
	 * Setters write the shared request data, which the workers read when they run, so set values
	 * before starting a request. Null becomes an empty string, which the request builders then
	 * omit. Every setter returns true.
	 */
	public boolean setLocation(String loc) {
		boolean ret = true;
		Log.i(TAG, "Set Location");

		if (loc == null) {
			mSmsRequestInfo.location = "";
		}else {
			mSmsRequestInfo.location = loc;
		}


		return ret;
	}

	/**
	 * An empty OEM id later makes registerDevice return SmsErrorCode_Internal.
	 */
	public boolean setOemId(String id) {
		boolean ret = true;
		Log.i(TAG, "Set OEM Id");

		if (id == null) {
			mSmsRequestInfo.oemId = "";
		}else{
			mSmsRequestInfo.oemId = id;
		}


		return ret;
	}

	/**
	 * Also the number saved locally after a successful registration.
	 */
	public boolean setPhoneNumber(String number) {
		boolean ret = true;
		Log.i(TAG, "Set Phone Number");

		if (number == null) {
			mSmsRequestInfo.phoneNumber = "";
		}else{
			mSmsRequestInfo.phoneNumber = number;
		}


		return ret;
	}

	/**
	 * Negative values collapse to TUNER_TYPE_UNKNOWN: -5 is stored as "-1", while 2 is stored as
	 * "2". The value is sent unencoded as the tuner field.
	 */
	public boolean setTunerType(int type) {
		boolean ret = true;
		Log.i(TAG, "Set Tuner Type: " + type);

		if (type < 0) {
			mSmsRequestInfo.tunerType = String.valueOf(CiVerificationLibraryDefines.TUNER_TYPE_UNKNOWN);
		}else{
			mSmsRequestInfo.tunerType = String.valueOf(type);
		}


		return ret;
	}

	/**
	 * The code sent by registerByVerificationCodeAsync and saved locally on success.
	 */
	public boolean setVerificationCode(String code) {
		boolean ret = true;
		Log.i(TAG, "Set Sms Code");

		if (code == null) {
			mSmsRequestInfo.smsCode = "";
		}else{
			mSmsRequestInfo.smsCode = code;
		}


		return ret;
	}

}
