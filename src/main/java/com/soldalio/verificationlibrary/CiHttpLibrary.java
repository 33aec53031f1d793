package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client of the registration and version services. By default the request data is sent as a
 * form by POST in sendRequest; after setRequestMethod("GET") the data given to setRequestData is
 * sent as the query of the URL opened by connect. Replies are JSON: a success may carry "Token",
 * a refusal carries "ErrCode" and "ErrString".
 */
public class CiHttpLibrary {

	/**
	 * No reply was read. Same value as ErrorCode_Function_InputParameter, which callers treat as
	 * a network error.
	 */
	static final int ErrorCode_Network = 0x80001000;
	/**
	 * The service refused the request or its reply was not JSON.
	 */
	static final int ErrorCode_Server = 0x80002000;

	private final String TAG = "CiHttpLibrary";
	private final int mTimeout = 10 * 1000;

	private String mUrl = "";
	private String mMethod = "POST";
	private String mRequestData = "";
	private HttpURLConnection mConnection = null;
	private JSONObject mJsonObject = null;
	private String mToken = "";
	private int mErrorCode = 0;
	private String mErrorDescription = "";

	/**
	 * The context is taken for the callers' sake; plain HTTP does not need it.
	 */
	public CiHttpLibrary(Context context) {
	}

	public void setURL(String server, String uri) {
		mUrl = server + uri;
	}

	public void setRequestMethod(String method) {
		mMethod = method;
	}

	public void setRequestData(String data) {
		mRequestData = (data == null ? "" : data);
	}

	/**
	 * Opens the connection; a GET carries the request data in its query. Returns 0 or
	 * ErrorCode_Network.
	 */
	public int connect() {
		String url = mUrl;
		if (mMethod.equalsIgnoreCase("GET") && mRequestData.length() > 0) {
			url += "?" + mRequestData;
		}
		try {
			mConnection = (HttpURLConnection) new URL(url).openConnection();
			mConnection.setConnectTimeout(mTimeout);
			mConnection.setReadTimeout(mTimeout);
			mConnection.setRequestMethod(mMethod.toUpperCase());
			if (!mMethod.equalsIgnoreCase("GET")) {
				mConnection.setDoOutput(true);
				mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			mConnection.connect();
		} catch (IOException e) {
			mConnection = null;
			return setError(ErrorCode_Network, "Connection Error: " + e.getMessage());
		}
		return 0;
	}

	/**
	 * Posts the data as the form body (a GET sent its data at connect) and reads the JSON reply.
	 * Returns 0 when the service answered with success, ErrorCode_Network when no reply was read,
	 * otherwise ErrorCode_Server with the service's error code and description.
	 */
	public int sendRequest(String data) {
		if (mConnection == null) {
			return setError(ErrorCode_Network, "Not connected");
		}
		int status;
		String body;
		try {
			if (mConnection.getDoOutput()) {
				OutputStream out = mConnection.getOutputStream();
				out.write((data == null ? "" : data).getBytes("UTF-8"));
				out.close();
			}
			status = mConnection.getResponseCode();
			body = readAll(status < 400 ? mConnection.getInputStream() : mConnection.getErrorStream());
		} catch (IOException e) {
			return setError(ErrorCode_Network, "Connection Error: " + e.getMessage());
		}
		Log.d(TAG, status + " " + body);

		try {
			mJsonObject = new JSONObject(body);
		} catch (JSONException e) {
			mJsonObject = null;
		}
		if (status / 100 != 2) {
			int code = (mJsonObject == null ? status : mJsonObject.optInt("ErrCode", status));
			String description = (mJsonObject == null ? "" : mJsonObject.optString("ErrString", ""));
			return setError(ErrorCode_Server, code, description.length() > 0 ? description : "HTTP " + status);
		}
		if (mJsonObject == null) {
			return setError(ErrorCode_Server, "Invalid reply");
		}
		mToken = mJsonObject.optString("Token", "");
		mErrorCode = 0;
		mErrorDescription = "";
		return 0;
	}

	public void disconnect() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}

	public String getToken() {
		return mToken;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorDescription() {
		return mErrorDescription;
	}

	/**
	 * The reply of the last request, or null when it was not JSON.
	 */
	public JSONObject getJsonObject() {
		return mJsonObject;
	}

	private int setError(int result, String description) {
		return setError(result, result, description);
	}

	private int setError(int result, int code, String description) {
		mErrorCode = code;
		mErrorDescription = description;
		Log.e(TAG, "Error[" + code + "]: " + description);
		return result;
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		in.close();
		return buffer.toString("UTF-8");
	}
}
