/*
 * Drives ColorPickerDialog under Robolectric: the starting ARGB colour is spread over the channel
 * labels, a touch on the picker and a user change on the blue bar each recolour the title, and OK
 * passes the final colour and the anchor view to the listener and dismisses the dialog.
 */
package com.soldalio.dtmb.nercplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	@Test
	public void barsPickerAndOkReportTheColour() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View anchor = new View(activity);
		// Holds the view and colour the listener receives, so the checks after OK can read them.
		final Object[] picked = new Object[2];
		ColorPickerDialog dialog = new ColorPickerDialog(activity, new ColorSelectListener() {
			@Override
			public void onColorSelected(View view, int color) {
				picked[0] = view;
				picked[1] = color;
			}
		}, 0x80FF0000, anchor);
		dialog.show();
		// Runs the work that show posted to the main looper before any label is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The initial colour is spread over the bars and mirrored into the labels.
		assertEquals("128", text(dialog, R.id.tvA_value));
		assertEquals("255", text(dialog, R.id.tvR_value));
		assertEquals("0", text(dialog, R.id.tvB_value));

		// A touch at the picker's top-left corner picks opaque red.
		View picker = dialog.findViewById(R.id.color_picker_view);
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0);
		picker.dispatchTouchEvent(down);
		assertEquals("255", text(dialog, R.id.tvA_value));
		assertEquals(0xFFFF0000, ((ColorDrawable) dialog.titleView.getBackground()).getColor());

		// A user's drag on the blue bar updates its label and recolours the title.
		dialog.blueBar.setProgress(128);
		// The listener is called by hand with fromUser true, as a drag would call it, since
		// setProgress alone does not stand for a user change.
		dialog.seekBarListener.onProgressChanged(dialog.blueBar, 128, true);
		assertEquals("128", text(dialog, R.id.tvB_value));
		// Blue 128 is 0x80, so opaque red 0xFFFF0000 becomes 0xFFFF0080.
		assertEquals(0xFFFF0080, ((ColorDrawable) dialog.titleView.getBackground()).getColor());

		dialog.findViewById(R.id.btnOK).performClick();
		assertEquals(anchor, picked[0]);
		assertEquals(0xFFFF0080, picked[1]);
		assertFalse(dialog.isShowing());
	}

	private static String text(ColorPickerDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
