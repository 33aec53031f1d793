/*
 * Collects identifiers of the Android device into a shared DeviceInfo, registers the device with a
 * license server on a background thread, and records the outcome in a small key=value file under
 * the app's data directory. The context constructor reads the version from the container singleton
 * and calls refreshDeviceInfo. Setters for OEM id, dongle, location and token can then fill more
 * fields before registerDeviceAsync runs. The worker thread builds and signs a form body with
 * prepareHttpData, posts it, and reports through the RegisterListener. If the server cannot be
 * reached and returns no error body, it falls back to the stored code, checked by
 * verifyRegCodeLocal.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CiVerificationLib {

	/**
	 * Failures reported to listeners in the shown code use ConnectionFailure or InvalidRegResult.
	 * verifyRegCodeLocal returns BadArgument itself and otherwise passes on whatever the container
	 * returns.
	 */
	public static final int ErrorCode_ConnectionFailure = -1;
	public static final int ErrorCode_InvalidRegResult = -3;
	public static final int ErrorCode_JsonFailure = -2;
	public static final int ErrorCode_OK = 0;
	public static final int ErrorCode_Verify_BadArgument = -12;
	public static final int ErrorCode_Verify_RegCodeMismatch = -11;
	public static final int ErrorCode_Verify_UnknownDeviceInfoVersion = -14;
	public static final int ErrorCode_Verify_UnknownDigestVersion = -13;
	// the input user token for server access
	private static String mToken = "";
	
	/**
	 * Both callbacks run on the worker thread started by registerDeviceAsync, not on the thread
	 * that called it.
	 */
	public interface RegisterListener {
		void onRegisterFailure(int reason, String message);

		void onRegisterSuccess(String code);
	}

	public interface SMSVerificationCodeRequestListener {
		void onSMSRequestFailure(int reason, String message);

		void onSMSRequestSuccess();
	}

	/**
	 * OnlineVerifyTask calls these on whichever thread runs the task.
	 */
	public interface VerifyListener {
		void onVerifyFailure(int reason, String message);

		void onVerifySuccess(String code);
	}

	/**
	 * Each instance reads the file in its constructor, so a fresh instance always reflects the
	 * last saved state. For that reason the registration thread creates a new one every time
	 * instead of keeping one.
	 */
	static class LocalRegCodeSetting {
		final CiVerificationLib lib;
		private boolean mFileExist;
		public boolean mIsRegged;
		public String mRegCode;
		private Context mCtx;
		private String mFilePathName;

		LocalRegCodeSetting(CiVerificationLib l, Context ctx) {
			lib = l;
			mFileExist = false;
			mIsRegged = false;
			mRegCode = "";

			mCtx = ctx;
			// Needs a non-null context. A library built with the no-argument constructor would
			// throw here. The file name is fixed, so all instances in one app share the same file.
			mFilePathName = mCtx.getApplicationInfo().dataDir
					+ "/verification_lib_reg.data";

			// read the file and init
			mFileExist = loadSetting();
		}

		/**
		 * Returns true as soon as the file opens, even if it is empty or no line parses. Lines
		 * beginning with # are skipped. The others are split on '=', and only lines with exactly
		 * two non-empty tokens count. For example, "code = AB12" sets mRegCode to "AB12".
		 * "code=a=b" has three tokens and is ignored. "code=" has one token and is also ignored,
		 * leaving mRegCode as "".
		 */
		private boolean loadSetting() {
			boolean ret = false;

			File file = new File(mFilePathName);
			BufferedReader fr = null;
			try {
				fr = new BufferedReader(new FileReader(file));
			} catch (FileNotFoundException e) {
				fr = null;
			}

			if (fr != null) {
				ret = true;

				String line;
				try {
					while ((line = fr.readLine()) != null) {
						Log.d("VerificationLib", line);

						line = line.trim();
						if (line.startsWith("#"))
							continue;
						StringTokenizer pair = new StringTokenizer(line, "=");
						if (pair.countTokens() == 2) {
							String key = pair.nextToken();
							String value = pair.nextToken();
							key = key.trim();
							value = value.trim();
							if (key.compareToIgnoreCase("code") == 0)
								mRegCode = value;
							else if (key.compareToIgnoreCase("result") == 0) {
								// Only "yes" in any letter case marks the device as registered.
								// "YES" gives true, while "1" or "true" give false.
								mIsRegged = (value
										.compareToIgnoreCase("yes") == 0);
							}
						}
					}
				} catch (IOException e) {
					// stop reading, the file still counts as existing
				}
			}

			return ret;
		}

		public String getRegCode() {
			return mRegCode;
		}

		public boolean isExist() {
			return mFileExist;
		}

		public boolean isRegged() {
			return mIsRegged;
		}

		/*
		 * set the register code setting
		 */
		public void saveSetting(boolean ok, String code) throws IOException {
			// The in-memory fields change before the file is touched, so they hold the new state
			// even if the write below throws. A failed state always clears the code.
			mIsRegged = ok;
			if (mIsRegged)
				mRegCode = code;
			else
				mRegCode = "";

			File file = new File(mFilePathName);
			if (file.getParentFile().exists() == false)
				file.getParentFile().mkdirs();
			if (file.exists() == false)
				file.createNewFile();
			// FileOutputStream truncates any old content. The file therefore ends up with exactly
			// two lines, for example "result=yes\ncode=AB12\n". For a failed state the second line
			// is "code=", which loadSetting later ignores, so the code reads back as "".
			FileOutputStream fos = new FileOutputStream(file);

			Log.d("VerificationLib", "Path " + file.getAbsolutePath());

			try {
				StringBuilder sb = new StringBuilder();
				sb.append("result=" + (mIsRegged ? "yes" : "no") + "\n");
				sb.append("code=" + mRegCode + "\n");

				Log.w("VerificationLib", sb.toString());

				// getBytes uses the platform default charset, and FileReader in loadSetting reads
				// it back with that same default.
				fos.write(sb.toString().getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a verification URL that carries the device fields as query parameters and reads a
	 * JSON reply. Exactly one VerifyListener callback fires per run.
	 */
	static class OnlineVerifyTask implements Runnable {
		String regCode;

		final CiVerificationLib lib;

		OnlineVerifyTask(CiVerificationLib l, String code) {
			lib = l;
			regCode = code;
		}

		@Override
		public void run() {

			// Stays 0 for failure. It becomes 1 only when the server answers with an accepted Res
			// value.
			int result = 0;

			try {
				// Waits one second before any network work. An interrupt is only logged, and the
				// task carries on.
				Thread.sleep(1 * 1000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// only if the input device info is not all empty
			if (lib.mDeviceInfo.oemId.length() > 0
					|| lib.mDeviceInfo.dongleId.length() > 0
					|| lib.mDeviceInfo.deviceId.length() > 0
					|| lib.mDeviceInfo.serialNum.length() > 0
					|| lib.mDeviceInfo.macAddr.length() > 0
					|| lib.mDeviceInfo.androidId.length() > 0) {
				// These collect the server's or the local error detail, which is used later to
				// build the failure message.
				String errCode = "", errStr = "";
				// mUriVerify ends with '?', so "ver=1.1" starts the query string. Every later
				// parameter is prefixed with '&'.
				String paramUri = lib.mUriVerify;
				// device info format version
				paramUri += "ver=1.1";

				HttpURLConnection urlConnection = null;

				if (lib.mDeviceInfo.oemId.length() > 0) {
					paramUri += "&";
					// Device values go through processLocalString. The reg_code below is appended
					// exactly as passed in.
					paramUri += "oem=" + lib.processLocalString(lib.mDeviceInfo.oemId);
				}
				if (lib.mDeviceInfo.dongleId.length() > 0) {
					paramUri += "&";
					paramUri += "dongle=" + lib.processLocalString(lib.mDeviceInfo.dongleId);
				}
				if (lib.mDeviceInfo.deviceId.length() > 0) {
					paramUri += "&";
					paramUri += "device_id="
							+ lib.processLocalString(lib.mDeviceInfo.deviceId);
				}
				if (lib.mDeviceInfo.serialNum.length() > 0) {
					paramUri += "&";
					paramUri += "serial_num="
							+ lib.processLocalString(lib.mDeviceInfo.serialNum);
				}
				if (lib.mDeviceInfo.macAddr.length() > 0) {
					paramUri += "&";
					paramUri += "mac_addr="
							+ lib.processLocalString(lib.mDeviceInfo.macAddr);
				}
				if (lib.mDeviceInfo.androidId.length() > 0) {
					paramUri += "&";
					paramUri += "android_id="
							+ lib.processLocalString(lib.mDeviceInfo.androidId);
				}

				paramUri += "&";
				paramUri += "reg_code=" + regCode;

				URL url = null;
				try {
					url = new URL(paramUri);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(true);
					urlConnection.setChunkedStreamingMode(0);

					InputStream in = new BufferedInputStream(
							urlConnection.getInputStream());

					// JSON analysis
					String resJson = "";
					int readSize;
					byte[] buffer = new byte[256];
					// Reads 256-byte chunks until read returns -1 or throws. Each chunk is decoded
					// on its own with the default charset and appended.
					for (;;) {
						try {
							readSize = in.read(buffer);
						} catch (IOException ex) {
							readSize = 0;
							ex.printStackTrace();
						}

						if (readSize <= 0)
							break;
						resJson += (new String(buffer, 0, readSize));
					}

					Log.d("VerificationLib", resJson);

					JSONObject json;
					try {
						json = new JSONObject(resJson);

						String res = json.getString("Res");

						// Success is "ok" in any case, or "0". Any other Res clears errStr, so
						// without an errCode the message falls back to "Reg code mismatched".
						if (res.compareToIgnoreCase("ok") == 0
								|| res.compareToIgnoreCase("0") == 0) {
							result = 1;
						} else {
							errStr = null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errStr = "Unknown JSON error";
						errCode = "-1";
					}
				} catch (IOException e) {
					// getInputStream throws on an HTTP error status. The error body is then read
					// with a single read of at most 256 bytes and is expected to be JSON holding
					// ErrString and ErrCode.
					InputStream err = new BufferedInputStream(
							urlConnection.getErrorStream());

					int readSize;
					byte[] buffer = new byte[256];
					try {
						readSize = err.read(buffer);
					} catch (IOException ex) {
						readSize = 0;
						errStr = "Unknown urlConnection error";
						errCode = "-1";
						ex.printStackTrace();
					}

					if (readSize > 0) {
						Log.d("VerificationLib", new String(buffer, 0, readSize));

						try {
							JSONObject json = new JSONObject(new String(buffer,
									0, readSize));
							errStr = json.getString("ErrString");
							errCode = json.getString("ErrCode");
							Log.d("VerificationLib", errCode);
							Log.d("VerificationLib", errStr);
						} catch (JSONException e2) {
							e2.printStackTrace();
							// If the body is not JSON, the message becomes the status line, for
							// example "404 Not Found". It stays "Unknown internal error" only if
							// reading the status also fails.
							errStr = "Unknown internal error";
							try {
								errStr = Integer
										.toString(urlConnection
												.getResponseCode())
										+ " "
										+ urlConnection.getResponseMessage();
							} catch (IOException e1) {
								// ignore
							}
						}
					}
				} finally {
					urlConnection.disconnect();
				}

				// Each non-empty part gets a leading space. For example, errCode "-1" and errStr
				// "Unknown JSON error" give " -1 Unknown JSON error". When both parts are empty or
				// null, "Reg code mismatched" is used.
				if (result == 0) {
					String msg = "";
					if (errCode != null && errCode.length() > 0) {
						msg += " ";
						msg += errCode;
					}
					if (errStr != null && errStr.length() > 0) {
						msg += " ";
						msg += errStr;
					}
					if (msg.length() == 0) {
						msg = "Reg code mismatched";
					}
					lib.mVerifyListener.onVerifyFailure(
							ErrorCode_InvalidRegResult, msg);
				} else {
					lib.mVerifyListener.onVerifySuccess(regCode);
				}
			} else {
				// When all six identifiers are empty, no request is made and this failure is
				// reported straight away.
				lib.mVerifyListener.onVerifyFailure(ErrorCode_ConnectionFailure,
						"Invalid device info");
			}
		}
	}

	/**
	 * Both flags are final, so processHttpMessage always takes its first branch. Every branch
	 * returns the same bytes anyway.
	 */
	private final boolean mEnableEncoding = true, mEnableDecoding = false;
	private final String TAG = "VerificationLib";
	/**
	 * Base of both endpoint URIs. The hostname verifier in registerDeviceAsync also compares the
	 * connecting host against this URI's host.
	 */
	private final String mServerUri = "https://license.example:9090/lcservice";

	DeviceInfo mDeviceInfo = new DeviceInfo();
	Context mCtx;

	// the register listener
	RegisterListener mRegListener;

	private SMSVerificationCodeRequestListener mSMSRequestListener;

	// the online verification listener
	VerifyListener mVerifyListener;

	// online register and verification related
	String mUriReg = mServerUri + "/v1/keymgr/regdevice";
	/**
	 * The trailing '?' lets OnlineVerifyTask append the query directly.
	 */
	String mUriVerify = mServerUri + "/v1/keymgr/verifyreg?";

	private int mMajorVersion = 0, mMinorVersion = 0;
	CiVerificationContainer mContainer;

	/**
	 * create a library without a context.
	 */
	public CiVerificationLib() {
		// mCtx stays null here. refreshDeviceInfo is not called, and anything that uses the
		// context, such as LocalRegCodeSetting or createSSLSocketContext, needs the other
		// constructor.
		mMajorVersion = 0;
		mMinorVersion = 0;
		mContainer = CiVerificationContainer.getVerificationContainer();
	}

	/**
	 * create the library and read the device info
	 * 
	 * @param ctx
	 *            : the object: now only Android Context is accepted
	 */
	@SuppressWarnings("deprecation")
	public CiVerificationLib(Object ctx) {
		mMajorVersion = 0;
		mMinorVersion = 0;
		mContainer = CiVerificationContainer.getVerificationContainer();

		// Any object that is not a Context throws ClassCastException at this cast.
		mCtx = (Context) ctx;

		mMajorVersion = mContainer.getDeviceRegisterMajorVersion();
		mMinorVersion = mContainer.getDeviceRegisterMinorVersion();

		Log.d(TAG, "productionJAR");
	    Log.d(TAG, mServerUri);

		Log.i(TAG, "Version: " + mMajorVersion + "." + mMinorVersion);

		// Runs last, after the container is set, because refreshDeviceInfo asks the container for
		// CPU info.
		refreshDeviceInfo();
	}

	/*
	 * convert the byte array to the string
	 */
	private String byteArrayToHexString(byte[] bytes) {
		// Writes two lowercase hex digits per byte. For example, {0x0a, (byte) 0xff} gives "0aff".
		// Formatter prints a negative byte as its unsigned value, so -1 becomes "ff".
		StringBuffer strBuffer = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			strBuffer.append(String.format("%02x", bytes[i]));
		}

		return strBuffer.toString();
	}
	
	/*
	 * create the ssl socket context
	 */
	final SSLContext createSSLSocketContext() {

		// flavor contains "jar", so isLibJar is true. The keystore and its password are then
		// looked up by resource name at runtime rather than through R constants.
		boolean isLibJar = false;		
		String flavor = "productionJAR";
		if (flavor.toLowerCase().indexOf("jar") != -1)
			isLibJar = true;

		KeyStore keyStore;

		try {
			// BKS is the keystore type that Android's Bouncy Castle provider supports.
			keyStore = KeyStore.getInstance("BKS");
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		}

		InputStream in;
		if (isLibJar) {
			int id = getRawID(mCtx, "verification_lib_store");
			// getIdentifier returns 0 when the app has no such raw resource. Returning null makes
			// registration fail with "SSL failure".
			if (id == 0)
				return null;
			in = mCtx.getResources().openRawResource(id);
		} else {
			in = mCtx.getResources().openRawResource(R.raw.verification_lib_store);
		}

		try {
			if (isLibJar) {
				int id = getStringID(mCtx, "verification_lib_store_pass");
				keyStore.load(
						in,
						mCtx.getResources().getString(id)
								.toCharArray());
			} else {
				keyStore.load(in, mCtx.getResources().getString(R.string.verification_lib_store_pass).toCharArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		}

		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// The trust managers are built from the bundled keystore alone. The server's certificate
		// must therefore chain to an entry in that store, not to the system roots.
		String algorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmFactory;
		try {
			tmFactory = TrustManagerFactory.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		try {
			tmFactory.init(keyStore);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		}

		SSLContext context;
		try {
			context = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		// no client certificate, only the trust managers
		try {
			context.init(null, tmFactory.getTrustManagers(), null);
		} catch (KeyManagementException e) {
			e.printStackTrace();
			context = null;
		}

		return context;
	}

	/*
	 * get the raw resource id from resource name
	 */
	private int getRawID(Context ctx, String fileName) {
		// Returns 0 when no resource with that name and type exists in the app's package.
		return ctx.getResources().getIdentifier(fileName, "raw", ctx.getPackageName());
	}
	
	private int getStringID(Context ctx, String strKey) {
		return ctx.getResources().getIdentifier(strKey, "string", ctx.getPackageName());
	}

	/**
	 * Returns null when all six identifiers are empty or when the container produces no signature.
	 * Otherwise it returns a form body whose values go through processLocalString. Note that oemId
	 * is sent as track_id here but as oem in OnlineVerifyTask. For example, with only serialNum
	 * set, the result is "ver=1.1&serial_num=<encoded>&sig=<sig>&time=<ms>".
	 */
	final String prepareHttpData() {
		String requestData = null;
		if (mDeviceInfo.oemId.length() <= 0
				&& mDeviceInfo.dongleId.length() <= 0
				&& mDeviceInfo.deviceId.length() <= 0
				&& mDeviceInfo.serialNum.length() <= 0
				&& mDeviceInfo.macAddr.length() <= 0
				&& mDeviceInfo.androidId.length() <= 0) {
			requestData = null;
		} else {
			// device info format version
			requestData = "ver=1.1";

			if (mDeviceInfo.oemId.length() > 0) {
				requestData += "&";
				requestData += "track_id=" + processLocalString(mDeviceInfo.oemId);
			}

			if (mDeviceInfo.dongleId.length() > 0) {
				requestData += "&";
				requestData += "dongle=" + processLocalString(mDeviceInfo.dongleId);
			}

			if (mDeviceInfo.deviceId.length() > 0) {
				requestData += "&";
				requestData += "device_id="
						+ processLocalString(mDeviceInfo.deviceId);
			}

			if (mDeviceInfo.serialNum.length() > 0) {
				requestData += "&";
				requestData += "serial_num="
						+ processLocalString(mDeviceInfo.serialNum);
			}

			if (mDeviceInfo.macAddr.length() > 0) {
				requestData += "&";
				requestData += "mac_addr="
						+ processLocalString(mDeviceInfo.macAddr);
			}

			if (mDeviceInfo.androidId.length() > 0) {
				requestData += "&";
				requestData += "android_id="
						+ processLocalString(mDeviceInfo.androidId);
			}

			if (mDeviceInfo.model.length() > 0) {
				requestData += "&";
				requestData += "device_model="
						+ processLocalString(mDeviceInfo.model);
			}

			if (mDeviceInfo.cpuSerial.length() > 0) {
				requestData += "&";
				requestData += "cpu_serial="
						+ processLocalString(mDeviceInfo.cpuSerial);
			}

			// The instance token wins. The static mToken, shared by all instances, is used only
			// when the instance token is empty.
			if (mDeviceInfo.token.length() > 0) {
				requestData += "&";
				requestData += "xtoken=" + processLocalString(mDeviceInfo.token);
			} else {
				// fall back to the last token that was set
				if (mToken != null && mToken.length() > 0) {
					requestData += "&";
					requestData += "xtoken=" + processLocalString(mToken);
				}
			}

			if (mDeviceInfo.location.length() > 0) {
				requestData += "&";
				requestData += "loca=" + processLocalString(mDeviceInfo.location);
			}

			// calculate and add the signature
			// prepare and calendar object to get the current time
			GregorianCalendar cdr = new GregorianCalendar();
			// Milliseconds since the epoch as decimal text. It is stored in mDeviceInfo before
			// generateSignature receives the object, and the same value is sent as time.
			mDeviceInfo.time = "" + cdr.getTime().getTime(); // convert the long to String

			byte[] sig = mContainer.generateSignature(mDeviceInfo);
			if (sig == null){
				requestData = null;
			}
			else {
				String sigEncoded =CiBase64.base64Encode(sig);

				mDeviceInfo.signature = sigEncoded;
				// sig and time are appended only when the encoded signature is non-empty.
				// Otherwise the body goes out without them.
				if (mDeviceInfo.signature.length() > 0) {
					requestData += "&";
					requestData += "sig=" + mDeviceInfo.signature;
					requestData += "&";
					requestData += "time=" + mDeviceInfo.time;
				}
			}
		}

		return requestData;
	}

	/*
	 * process the http message as ready to send or to receive
	 */
	final byte[] processHttpMessage(String httpMessage) {

		if (mEnableEncoding) {
			return httpMessage.getBytes();
		} else if (mEnableDecoding) {
			return httpMessage.getBytes();
		} else {
			return httpMessage.getBytes();
		}
	}

	/*
	 * process the local stored string to server side acceptable parameter,
	 * such as Base64
	 */
	final String processLocalString(String str) {
		// getBytes uses the default charset before the bytes are handed to CiBase64.
		return CiBase64.base64Encode(str.getBytes());
	}

	/**
	 * get the device info to the 3rd party platform for management
	 */
	public DeviceInfo getDeviceInfo() {
		// Returns the live object, not a copy. Any change a caller makes is used in the next
		// request.
		return mDeviceInfo;
	}

	/**
	 * return the version of the library
	 */
	public String libVersion() {
		return "1.1";
	}


	/**
	 * Update the dynamic information of the device. Registration related
	 * information should be set explicitly by calling the specific function
	 */
	public void refreshDeviceInfo() {
		// Telephony and Wi-Fi lookups need a context. Null results become empty strings, so the
		// length checks in the request builders never meet null.
		if (mCtx != null) {
			TelephonyManager tm = (TelephonyManager) mCtx
					.getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceInfo.deviceId = tm.getDeviceId();
			if (mDeviceInfo.deviceId == null)
				mDeviceInfo.deviceId = "";
			WifiManager wifiMan = (WifiManager) mCtx
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiMan.isWifiEnabled() == false) {
			}
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			// macAddr changes only when the Wi-Fi info has an address. Otherwise it keeps its
			// previous value.
			if (wifiInf.getMacAddress() != null) {
				mDeviceInfo.macAddr = wifiInf.getMacAddress();
				if (mDeviceInfo.macAddr == null)
					mDeviceInfo.macAddr = "";
			}
		}
		mDeviceInfo.serialNum = (Build.SERIAL != null ? Build.SERIAL : "");
		mDeviceInfo.androidId = ("android_id" != null ? "android_id" : "");
		mDeviceInfo.model = (Build.MODEL != null ? Build.MODEL : "");
		
		// for the cpu info
		mDeviceInfo.cpuSerial = "";
		// cpuSerial is reset first so a stale value does not survive. Lines are split on ':' and
		// only two-token lines count. For example, "Serial : 0000abcd" gives "0000abcd", while a
		// value that itself contains ':' is ignored. The last matching line wins.
		byte[] cpuInfo = mContainer.getCPUInfo();
		if (cpuInfo != null) {
			String strInfo = null;
			strInfo = new String(cpuInfo);
			BufferedReader br = new BufferedReader(new StringReader(strInfo));
			String line = null;
			while (true) {
				try {
					line = br.readLine();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				if (line == null)
					break;
				// check the key:value here
				Log.d(TAG, line);
				line = line.trim();
				StringTokenizer pair = new StringTokenizer(line, ":");
				if (pair.countTokens() == 2) {
					String key = pair.nextToken();
					String value = pair.nextToken();
					key = key.trim();
					value = value.trim();
					if (key.compareToIgnoreCase("Serial") == 0) {
						mDeviceInfo.cpuSerial = value;
					}
				}
			}
		}
	}

	/**
	 * register a device asynchronously to the server. A successful
	 * registration saves the register code locally.
	 * 
	 * @param lsner
	 *            : register development listener, receiving the register state
	 *            change
	 * @return whether the async registration thread starts successfully,
	 *         <ul>
	 *         <li>true -- it starts registration successfully</li>
	 *         <li>false -- it fails</li>
	 *         </ul>
	 */
	public boolean registerDeviceAsync(RegisterListener lsner) {
		// Returns false only for a null listener. Otherwise it returns true at once, and the
		// outcome arrives later through the listener on a new thread. The listener sits in a
		// shared field, so a second call replaces it for any thread still running.
		Log.i(TAG, "registerDeviceAsync ... in");

		if (lsner == null) {
			Log.i(TAG, "registerDeviceAsync ... error input parameter");
			return false;
		}
		mRegListener = lsner;

		Runnable task = new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "registerDeviceAsync Thread... start");
				String reason = "";
				int errCode = ErrorCode_OK;

				// add delay
				try {
					Thread.sleep(1 * 1000, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// prepare the data
				String data = prepareHttpData();

				// Null means there are no identifiers or no signature, so nothing is sent.
				if (data == null) {
					Log.i(TAG, "registerDeviceAsync Thread... Request data failure");
					// exit directly
					mRegListener.onRegisterFailure(ErrorCode_ConnectionFailure,
							"Invalid device info");
					return;
				}

				URL url = null;
				try {
					url = new URL(mUriReg);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// exit directly
					Log.i(TAG, "registerDeviceAsync Thread... connection error ...1");
					mRegListener.onRegisterFailure(ErrorCode_ConnectionFailure,
							"Invalid server address");
					return;
				}

				HttpURLConnection urlConnection = null;

				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					// HttpsURLConnection overwrite this
					if (urlConnection instanceof HttpsURLConnection) {
						HttpsURLConnection conn = (HttpsURLConnection) urlConnection;

						conn.setHostnameVerifier(new HostnameVerifier() {

							@Override
							public boolean verify(String hostname, SSLSession session) {
								boolean ret = false;
								if (mServerUri.startsWith("https://")) {
									URL url1 = null;
									try {
										url1 = new URL(mServerUri);
									} catch (MalformedURLException e) {
										return ret;
									}
									if (hostname.compareToIgnoreCase(url1
											.getHost()) == 0)
										ret = true;
								}
								return ret;
							}
						});
						SSLContext context = createSSLSocketContext();
						if (context == null) {
							mRegListener.onRegisterFailure(
									ErrorCode_ConnectionFailure, "SSL failure");
							// The return still passes through the finally block, so the connection
							// is disconnected.
							return;
						}
						conn.setSSLSocketFactory(context.getSocketFactory());
					}
					urlConnection.setDoOutput(true);

					// The fixed length counts chars, while OutputStreamWriter writes bytes in the
					// default charset. The two match only while the body stays ASCII.
					urlConnection.setFixedLengthStreamingMode(data.length());

					OutputStreamWriter writer = new OutputStreamWriter(
							urlConnection.getOutputStream());
					writer.write(data);
					writer.flush();

					InputStream in = new BufferedInputStream(
							urlConnection.getInputStream());

					// JSON analysis
					String resJson = "";
					int readSize;
					byte[] buffer = new byte[256];
					for (;;) {
						try {
							readSize = in.read(buffer);
						} catch (IOException ex) {
							readSize = 0;
							ex.printStackTrace();
						}

						if (readSize <= 0)
							break;
						resJson += (new String(buffer, 0, readSize));
					}

					// check the json here
					Log.d("Http response", resJson);

					JSONObject json;
					try {
						json = new JSONObject(resJson);

						// The Res value becomes the registration code. If Res is missing, the
						// JSONException path clears the saved state and reports InvalidRegResult.
						String res = json.getString("Res");

						// process the string with the preset method
						byte[] processedRegCode = processHttpMessage(res);
						mDeviceInfo.regCode = new String(processedRegCode);

					} catch (JSONException e) {
						e.printStackTrace();

						// drop the saved register state
						LocalRegCodeSetting setting = new LocalRegCodeSetting(
								CiVerificationLib.this, mCtx);
						try {
							setting.saveSetting(false, "");
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						reason = "Unknown JSON error";
						errCode = ErrorCode_InvalidRegResult;
					}
				} catch (IOException e) {
					// the following stream already contains the error message/code
					InputStream err = new BufferedInputStream(
							urlConnection.getErrorStream());
					// The error body gets a single read of at most 256 bytes. Only when that read
					// fails does the offline path below run.
					int readSize;
					byte[] buffer = new byte[256];
					try {
						readSize = err.read(buffer);
					} catch (IOException ex) {
						readSize = 0;
						ex.printStackTrace();

						// try to get the offline register code
						LocalRegCodeSetting setting = new LocalRegCodeSetting(
								CiVerificationLib.this, mCtx);
						// A stored "yes" file whose code passes verifyRegCodeLocal (result 0)
						// makes registration succeed with that code. A "no" file reports a
						// previous rejection. With no file at all, the exception message is
						// reported as ConnectionFailure.
						if (setting.isExist() && setting.isRegged()) {
							String code = setting.getRegCode();
							Log.w(TAG, code);
							if (verifyRegCodeLocal(code) == 0) {
								mDeviceInfo.regCode = code;
							} else {
								reason = "Invalid register code";
								errCode = ErrorCode_InvalidRegResult;
							}
						} else if (setting.isExist()) {
							reason = "Register was rejected previously";
							errCode = ErrorCode_InvalidRegResult;
						} else {
							reason = e.getMessage();
							errCode = ErrorCode_ConnectionFailure;
						}
					}

					// Any error body means a rejection. The reason becomes "ErrCode ErrString",
					// for example "403 Denied", and the stored state is reset to not registered.
					if (readSize > 0) {
						errCode = ErrorCode_InvalidRegResult;
						Log.d(TAG, new String(buffer, 0, readSize));

						try {
							JSONObject json = new JSONObject(new String(buffer,
									0, readSize));
							reason = json.getString("ErrCode");
							reason += " ";
							reason += json.getString("ErrString");
						} catch (JSONException e2) {
							e2.printStackTrace();
							reason = "Unknown server error";
							try {
								reason = Integer
										.toString(urlConnection
												.getResponseCode())
										+ " "
										+ urlConnection.getResponseMessage();
							} catch (IOException e1) {
								// ignore
							}
						}

						// do reg code file saving
						LocalRegCodeSetting setting = new LocalRegCodeSetting(
								CiVerificationLib.this, mCtx);
						try {
							setting.saveSetting(false, "");
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				} finally {
					urlConnection.disconnect();
				}

				// Success is decided only by regCode being non-empty, whichever path set it.
				if (mDeviceInfo.regCode == null
						|| mDeviceInfo.regCode.length() <= 0) {

					if (reason.length() == 0)
						reason = "Unknown error";
					mRegListener.onRegisterFailure(errCode, reason);
				} else {

					// do the register code saving
					LocalRegCodeSetting setting = new LocalRegCodeSetting(
							CiVerificationLib.this, mCtx);
					try {
						// Rewrites the file with result=yes and the code. After an offline
						// fallback, this stores the same code again.
						setting.saveSetting(true, mDeviceInfo.regCode);
					} catch (IOException e) {
						e.printStackTrace();
					}

					// call success handler ...
					mRegListener.onRegisterSuccess(mDeviceInfo.regCode);

				}
			}
		};

		// start an async registration task
		Thread thread = new Thread(task);
		// No handle to the thread is kept, so callers can neither wait for it nor stop it.
		thread.start();

		Log.i(TAG, "registerDeviceAsync ... out");

		return true;
	}

	/**
	 * set the Dongle Id
	 */
	public void setDongleId(String id) {
		// Null is stored as "" so the length checks in the request builders never meet null.
		if (id == null)
			mDeviceInfo.dongleId = "";
		else
			mDeviceInfo.dongleId = id;
	}

	/**
	 * set the special location string. This is used to specify where the device
	 * has been used. Usually it is a string representing a building, factory,
	 * room, etc.
	 */
	public void setLocation(String loc) {
		if (loc == null)
			mDeviceInfo.location = "";
		else
			mDeviceInfo.location = loc;
	}

	/**
	 * set the OEM Id
	 */
	public void setOemId(String id) {
		if (id == null)
			mDeviceInfo.oemId = "";
		else
			mDeviceInfo.oemId = id;
	}

	/**
	 * Also writes the static mToken, which every instance shares. prepareHttpData uses it whenever
	 * an instance's own token is empty.
	 */
	public void setToken(String token) {
		if (token == null) {
			mDeviceInfo.token = "";
			mToken = "";
		} else {
			mDeviceInfo.token = token;
			mToken = token;
		}

	}

	/**
	 * verify a register code locally, which depends on variant parameters of
	 * the device.
	 * 
	 * @param code
	 *            : the register code from a provider
	 * @return result of the verification
	 *         <ul>
	 *         <li>0 -- the code can be verified correctly as the code is
	 *         correct for the device</li>
	 *         <li>otherwise -- other described state</li>
	 *         </ul>
	 */
	public int verifyRegCodeLocal(String code) {
		// A null or empty code returns BadArgument (-12) without calling the container. Otherwise
		// the container's result is returned, where 0 means the code matches this device.
		if (code == null || code.length() <= 0)
			return ErrorCode_Verify_BadArgument;
		else
			return mContainer.verifyRegisterCode(mDeviceInfo, code);
	}

	/**
	 * online verification of a register code. It is no longer supported.
	 * 
	 * @param code
	 *            : the register code from a 3rd party provider
	 * @param lsner
	 *            : the verification result listener for the async operation
	 * @return always false
	 */
	@Deprecated
	public boolean verifyRegCodeOnlineAsync(String code, VerifyListener lsner) {
		// Both branches return false. No request is started and the listener is never called.
		if (code != null && code.length() <= 0 && lsner == null)
			return false;
		else
			return false;
	}
}
