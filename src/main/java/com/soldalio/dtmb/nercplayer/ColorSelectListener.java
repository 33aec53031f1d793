package com.soldalio.dtmb.nercplayer;

import android.view.View;

/**
 * 
 * A callback interface used when a color is selected
 *
 */
public interface ColorSelectListener
{
    /**
     * Called when a color has been selected
     * 
     * @param color the selected color
     */
    public void onColorSelected(View view, int color);
}
