package com.soldalio.dtmb.nercplayer;

/**
 * 
 * A callback interface used when a color is selected
 *
 */
public interface ColorChangeListener
{
    /**
     * Called when a color has been selected
     * 
     * @param color the selected color
     */
    public void onColorChanged(int color);
}
