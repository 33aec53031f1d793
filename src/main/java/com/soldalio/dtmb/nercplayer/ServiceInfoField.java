/*
 * Keys for the tuning and stream details shown in ServiceInfoPopup; getTextView maps each key to a
 * view except SPLP, which maps to none.
 */
package com.soldalio.dtmb.nercplayer;

public enum ServiceInfoField {
    ROTATION,
    FEC,
    CONSTELLATION,
    CODE_RATE,
    GUARD_INTERVAL,
    MPLP,
    SPLP,
    FFT,
    PP,
    QUALITY,
    CH_NO,
    PROGRAM_NO,
    BAND,
    FREQUENCY,
    VPID,
    APID,
    ENCRYPT
}
