/*
 * On OK, packs the four bar positions into one ARGB int, reports it with the anchor view, and then
 * closes the dialog.
 */
package com.soldalio.dtmb.nercplayer;

import android.graphics.Color;
import android.view.View;

class ColorPickerOkListener implements View.OnClickListener {

	final ColorPickerDialog owner;

	ColorPickerOkListener(ColorPickerDialog colorPickerDialog) {
		owner = colorPickerDialog;
	}

	@Override
	public void onClick(View v) {
		if (owner.listener != null) {
			// For example, bars at 255, 0, 128, 0 give 0xFF008000.
			int color = Color.argb(owner.alphaBar.getProgress(),
					owner.redBar.getProgress(), owner.greenBar.getProgress(),
					owner.blueBar.getProgress());
			owner.listener.onColorSelected(owner.anchorView, color);
		}
		// The dialog is dismissed even when no listener is set.
		owner.dismiss();
	}
}
