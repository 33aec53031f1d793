package com.soldalio.verificationlibrary;

/**
 * Identity of the device sent to the licence service. The native library reads these fields by
 * name to build the signature, so every field stays a non-null String.
 */
public class DeviceInfo {
	public String oemId = "";
	public String dongleId = "";
	public String deviceId = "";
	public String serialNum = "";
	public String macAddr = "";
	public String androidId = "";
	public String model = "";
	public String cpuSerial = "";
	public String token = "";
	public String location = "";
	public String time = "";
	public String signature = "";
	public String regCode = "";
}
