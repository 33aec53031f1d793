package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour field: the hue runs left to right, the brightness from full at the top to black at the
 * bottom. A touch or drag reports the opaque colour under the finger to the ColorChangeListener.
 */
public class CiColorPickerView extends View {
	private ColorChangeListener listener = null;
	private final Paint huePaint = new Paint();
	private final Paint shadePaint = new Paint();

	public CiColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColorChangeListener(ColorChangeListener listener) {
		this.listener = listener;
	}

	/** The colour at (x, y), both clamped into the view. */
	int colorAt(float x, float y) {
		float fx = Math.max(0, Math.min(x, getWidth() - 1)) / Math.max(1, getWidth() - 1);
		float fy = Math.max(0, Math.min(y, getHeight() - 1)) / Math.max(1, getHeight() - 1);
		return Color.HSVToColor(new float[] { fx * 359f, 1f, 1f - fy });
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++)
			hues[i] = Color.HSVToColor(new float[] { i * 60f % 360f, 1f, 1f });
		huePaint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
		shadePaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), huePaint);
		canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			if (listener != null)
				listener.onColorChanged(colorAt(event.getX(), event.getY()));
			return true;
		}
		return super.onTouchEvent(event);
	}
}
