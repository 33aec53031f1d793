/*
 * Tuner type codes, where setTunerType maps any negative input to TUNER_TYPE_UNKNOWN; also defines
 * an application id.
 */
package com.soldalio.verificationlibrary;

public class CiVerificationLibraryDefines {

	public static final int TUNER_TYPE_UNKNOWN = -1;
	public static final int TUNER_TYPE_INTERNAL = 0;
	public static final int TUNER_TYPE_USB = 1;
	public static final int TUNER_TYPE_WIFI = 2;

	public static final int APP_ID_SOLDALIO_DTV = 1;
}
