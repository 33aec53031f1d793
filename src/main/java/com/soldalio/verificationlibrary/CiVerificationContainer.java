/*
 * Exposes a native library's signature, CPU-info, register-code check and version routines through
 * thin public wrappers on a lazily created singleton. The library is loaded in the static
 * initialiser, so it must be present when the class is first used.
 */
package com.soldalio.verificationlibrary;

public class CiVerificationContainer {
	private static CiVerificationContainer mContainer = null;
	
	/**
	 * Type selectors passed to the native version getters: 0 for device registration, 1 for SMS
	 * registration.
	 */
	public int VERSION_TYPE_DEVICE_REGISTER = 0;
	public int VERSION_TYPE_SMS_REGISTER = 1;

	static {
		System.loadLibrary("civerification");
	}
	

	private native byte[] genSignature(DeviceInfo deviceInfo);
	private native byte[] genSmsSignature(SmsRequestDataInfo deviceInfo);
	private native byte[] getCpuInfo();
	private native int verifyRegCode(DeviceInfo deviceInfo, String regCode);
	private native byte[] genVersionCheckSignature(VersionCheckDataInfo checkInfo);

	private native int getMajorVersion(int type);
	private native int getMinorVersion(int type);
	

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static CiVerificationContainer getVerificationContainer()
	{
		if ( mContainer == null ) {
			mContainer = new CiVerificationContainer();
		}
		return mContainer;
	}
	
	public byte[] generateSignature(DeviceInfo deviceInfo){
		return genSignature(deviceInfo);
	}
	
	public byte[] generateSmsSignature(SmsRequestDataInfo data){
		return genSmsSignature(data);		
	}
	
	public byte[] generatVersionCheckSignature(VersionCheckDataInfo checkInfo) {
		return genVersionCheckSignature(checkInfo);
	}

	public byte[] getCPUInfo() {
		return getCpuInfo();
	}

	public int getSmsMajorVersion(){
		return getMajorVersion(VERSION_TYPE_SMS_REGISTER);
	}

	public int getSmsMinorVersion() {
		return getMinorVersion(VERSION_TYPE_SMS_REGISTER);
	}

	public int getDeviceRegisterMajorVersion() {
		return getMajorVersion(VERSION_TYPE_DEVICE_REGISTER);
	}

	public int getDeviceRegisterMinorVersion() {
		return getMinorVersion(VERSION_TYPE_DEVICE_REGISTER);
	}
	
	public int verifyRegisterCode(DeviceInfo deviceInfo, String regCode) {
		return verifyRegCode(deviceInfo, regCode);
	}

}
