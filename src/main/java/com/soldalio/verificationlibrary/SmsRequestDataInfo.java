package com.soldalio.verificationlibrary;

/**
 * Fields of one request to the registration service. The native library reads them by name to
 * build the signature.
 */
public class SmsRequestDataInfo {
	public String oemId = "";
	public String phoneNumber = "";
	public String tunerType = "";
	public String smsCode = "";
	public String location = "";
	public String time = "";
	public String signature = "";
}
