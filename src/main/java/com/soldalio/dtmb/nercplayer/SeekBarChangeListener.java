/*
 * Keeps a color dialog's four ARGB seek bars in step with their number labels and, on user drags,
 * paints the dialog title with the combined color. The dialog's bar, label and title fields are
 * read directly on each change, so they must be set before any bar reports progress.
 */
package com.soldalio.dtmb.nercplayer;

import android.graphics.Color;
import android.util.Log;
import android.widget.SeekBar;

class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
{
    final ColorPickerDialog dialog;
    
    SeekBarChangeListener(ColorPickerDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser)
    {
        // getResourceEntryName throws Resources.NotFoundException if the bar's id is not a
        // resource id.
        String tag = seekBar.getResources().getResourceEntryName(seekBar.getId());
        Log.i(this.getClass().getName(), String.format("onProgressChanged --- %s: %d", tag, progress));
        
        // The changed bar is matched to its dialog field, and only that bar's label is updated.
        if (seekBar.equals(dialog.alphaBar))
            dialog.alphaValue.setText(String.valueOf(progress));
        else if (seekBar.equals(dialog.redBar))
            dialog.redValue.setText(String.valueOf(progress));
        else if (seekBar.equals(dialog.greenBar))
            dialog.greenValue.setText(String.valueOf(progress));
        else if (seekBar.equals(dialog.blueBar))
            dialog.blueValue.setText(String.valueOf(progress));
        
        // Progress set from code only updates the label; the title is repainted only for user
        // moves. All four bars are read so the color uses current values. Example: alpha 255, red
        // 255, green 0, blue 0 gives opaque red.
        if (fromUser == true) {
            int alpha = dialog.alphaBar.getProgress();
            int red = dialog.redBar.getProgress();
            int green = dialog.greenBar.getProgress();
            int blue = dialog.blueBar.getProgress();
            
            dialog.titleView.setBackgroundColor(Color.argb(alpha, red, green, blue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Nothing to do
    }
}
