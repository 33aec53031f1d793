package com.soldalio.dtmb.nercplayer;

/**
 * Told the result of a phone registration request or status check.
 */
public interface PhoneRegisterListener {
    void onPhoneRegisterReturn(int result, String code);
}
