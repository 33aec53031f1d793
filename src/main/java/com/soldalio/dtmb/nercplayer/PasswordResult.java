package com.soldalio.dtmb.nercplayer;

/**
 * Outcome of the set-password and verify-password dialogs.
 */
public enum PasswordResult {
    PASSWORD_OK,
    PASSWORD_NOT_CONFIRM,
    PASSWORD_EMPTY,
    PASSWORD_BLOCKED
}
