/*
 * Draws 27 index labels stacked in equal slices of the view's height and maps a touch position to
 * the slice under it. current remembers the last slice reported, so a slide reports each letter
 * once as the finger enters it, and it is cleared when the finger lifts.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical A-Z and # index bar. Touching or sliding over it reports each letter the finger
 * reaches.
 */
public class MyLetterListView extends View {
	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private int current = -1;

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal share of the height: 20 px each for a 540 px view.
		float h = (float)getHeight() / LETTERS.length;
		// 80% of the smaller of slice height and width keeps each letter inside both.
		paint.setTextSize(Math.min(h, getWidth()) * 0.8f);
		// Half of ascent plus descent is the distance from the baseline to the middle of the
		// glyph; subtracting it centres each letter in its slice, at 20i + 10 for 20 px slices.
		float center = (paint.ascent() + paint.descent()) / 2;
		for (int i = 0; i < LETTERS.length; i++)
			canvas.drawText(LETTERS[i], getWidth() / 2f, h * i + h / 2 - center, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Forgetting the letter lets the next touch report the same letter again.
			current = -1;
			return true;
		}
		// Touch y scaled to a slice: y 270 in a 540 px view gives 13.5, truncated to 13, which is
		// "N".
		int i = (int)(event.getY() / getHeight() * LETTERS.length);
		// A finger slid above or below the view still maps to A or #.
		i = Math.max(0, Math.min(LETTERS.length - 1, i));
		if (i != current) {
			current = i;
			if (onTouchingLetterChangedListener != null)
				onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[i]);
		}
		// Consuming every event keeps move events arriving after the first down.
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
