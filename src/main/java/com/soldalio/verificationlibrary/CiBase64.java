/*
 * Wraps Android Base64 with the URL_SAFE flag, which uses '-' and '_' in place of '+' and '/'.
 */
package com.soldalio.verificationlibrary;

import android.util.Base64;

class CiBase64 {
	
	private final static String codes  = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	
	public static byte[] base64Decode(byte[] data) {
		return Base64.decode(data, Base64.URL_SAFE);
	}
	
	public static String base64Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE);
	}
}
