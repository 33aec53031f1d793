/*
 * Relays each color the picker view reports to the dialog's applyColor, which updates its title
 * and sliders.
 */
package com.soldalio.dtmb.nercplayer;

class ColorChangeForwarder implements ColorChangeListener {

	final ColorPickerDialog owner;

	ColorChangeForwarder(ColorPickerDialog colorPickerDialog) {
		owner = colorPickerDialog;
	}

	@Override
	public void onColorChanged(int rgb) {
		owner.applyColor(rgb);
	}
}
