/*
 * A single callback telling a listener that captions have changed.
 */
package com.soldalio.dtmb.nercplayer;

public interface CaptionListener {
    void onCaptionChanged();
}
