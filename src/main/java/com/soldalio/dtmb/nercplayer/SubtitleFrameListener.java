/*
 * Callbacks for bitmap subtitles: a frame's pixels with its size, or a clear.
 */
package com.soldalio.dtmb.nercplayer;

public interface SubtitleFrameListener {
    void onSubtitleFrame(int[] pixels, int width, int height);

    void onSubtitleClear();
}
