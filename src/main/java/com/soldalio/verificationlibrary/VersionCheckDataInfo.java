package com.soldalio.verificationlibrary;

/**
 * Fields of one request to the version service. The native library reads them by name to build
 * the signature.
 */
public class VersionCheckDataInfo {
	public String oemId = "";
	public String appId = "";
	public String location = "";
	public String time = "";
	public String signature = "";
}
