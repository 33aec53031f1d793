/*
 * Shows a dialog where a color is edited through a picker view and four 0–255 seek bars for alpha,
 * red, green and blue. onCreate inflates the layout, looks up the views, attaches the shared
 * seek-bar listener, the OK listener and the picker's forwarder, then applies the initial color.
 * applyColor may only run after onCreate, because the bar and title fields stay null until then.
 * On OK, the bars are read back and the packed color goes to the selection listener along with the
 * anchor view.
 */
package com.soldalio.dtmb.nercplayer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends Dialog {
	ColorSelectListener listener = null;

	private CiColorPickerView colorPickerView = null;

	View anchorView;
	TextView titleView = null;
	SeekBar alphaBar = null;
	SeekBar redBar = null;
	SeekBar greenBar = null;
	SeekBar blueBar = null;

	TextView alphaValue = null;
	TextView redValue = null;
	TextView greenValue = null;
	TextView blueValue = null;

	private Button okButton = null;

	/**
	 * A single listener instance serves all four bars, and it is built at construction time,
	 * before any view exists.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarChangeListener(
            this);
	private int initialColor;

	/**
	 * Only stores its arguments, because the views are looked up in onCreate; initialColor takes
	 * effect when the dialog is created.
	 */
	public ColorPickerDialog(Context context, ColorSelectListener listener,
			int initialColor, View anchor) {
		super(context, R.style.CustomerDialog);
		this.listener = listener;
		this.initialColor = initialColor;
		this.anchorView = anchor;
	}

	/**
	 * Color.alpha, red, green and blue each give 0–255, which matches the bars' max; for example,
	 * 0x80FF0000 sets alpha to 128, red to 255, and green and blue to 0. A setProgress that
	 * changes a bar notifies the shared listener with fromUser set to false.
	 */
	final void applyColor(int color) {
		titleView.setBackgroundColor(color);
		alphaBar.setProgress(Color.alpha(color));
		redBar.setProgress(Color.red(color));
		greenBar.setProgress(Color.green(color));
		blueBar.setProgress(Color.blue(color));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hardcoded title
		this.setTitle("This is title");
		this.setContentView(R.layout.color_picker_dialog);

		// initialize the seek bars
		alphaBar = (SeekBar) this.findViewById(R.id.pb_color_a);
		redBar = (SeekBar) this.findViewById(R.id.pb_color_r);
		greenBar = (SeekBar) this.findViewById(R.id.pb_color_g);
		blueBar = (SeekBar) this.findViewById(R.id.pb_color_b);

		alphaValue = (TextView) this.findViewById(R.id.tvA_value);
		redValue = (TextView) this.findViewById(R.id.tvR_value);
		greenValue = (TextView) this.findViewById(R.id.tvG_value);
		blueValue = (TextView) this.findViewById(R.id.tvB_value);

		okButton = (Button) this.findViewById(R.id.btnOK);
		okButton.setOnClickListener(new ColorPickerOkListener(this));

		// A max of 255 gives each bar the full 8-bit channel range, so a bar's progress is the
		// channel value itself.
		alphaBar.setMax(255);
		alphaBar.setOnSeekBarChangeListener(seekBarListener);
		redBar.setMax(255);
		redBar.setOnSeekBarChangeListener(seekBarListener);
		greenBar.setMax(255);
		greenBar.setOnSeekBarChangeListener(seekBarListener);
		blueBar.setMax(255);
		blueBar.setOnSeekBarChangeListener(seekBarListener);

		titleView = (TextView) this.findViewById(R.id.title);

		colorPickerView = (CiColorPickerView) this
				.findViewById(R.id.color_picker_view);
		ColorChangeForwarder colorChangeListener = new ColorChangeForwarder(
                this);
		colorPickerView.setColorChangeListener(colorChangeListener);

		int color = initialColor;
		// This must come after all the lookups above, since applyColor dereferences every bar and
		// the title view.
		applyColor(color);

		// The labels are filled in here because applyColor sets only the bars and the title.
		alphaValue.setText(String.valueOf(Color.alpha(color)));
		redValue.setText(String.valueOf(Color.red(color)));
		greenValue.setText(String.valueOf(Color.green(color)));
		blueValue.setText(String.valueOf(Color.blue(color)));
	}
}
