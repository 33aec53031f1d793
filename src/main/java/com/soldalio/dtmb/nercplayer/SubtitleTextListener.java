/*
 * Callback for text subtitles, held in a SessionHolder's subtitleTextListener field.
 */
package com.soldalio.dtmb.nercplayer;

public interface SubtitleTextListener {
    void onSubtitleText(String text);
}
