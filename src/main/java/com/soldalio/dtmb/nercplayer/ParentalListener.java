/*
 * Paired callbacks; PlaybackActivity shows its blocked text on block and hides it on pass.
 */
package com.soldalio.dtmb.nercplayer;

public interface ParentalListener {
    void onParentalBlock();

    void onParentalPass();
}
