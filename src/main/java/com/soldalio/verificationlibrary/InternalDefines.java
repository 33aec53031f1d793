/*
 * Device-register major and minor version constants, both set to 1.
 */
package com.soldalio.verificationlibrary;

public class InternalDefines {
	public static final int mDeviceRegisterVersionMajor = 1;
	public static final int mDeviceRegisterVersionMinor = 1;
}
