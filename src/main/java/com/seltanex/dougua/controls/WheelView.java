/*
 * Draws a column of item texts from a WheelAdapter around a fixed middle band and turns finger
 * drags into a new current item. While dragging, scrollingOffset shifts the drawing by pixels; on
 * lift it is rounded to whole rows, folded into currentItem through setCurrentItem, and set back
 * to zero. Changing listeners hear of every change of currentItem, and scrolling listeners hear
 * when a drag starts and ends. All sizes follow the text paint: a row is 1.6 times the font
 * spacing, and the wheel is visibleItems rows tall.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker showing visibleItems rows of the adapter's texts, the current one in the
 * highlighted middle row. Dragging moves the rows; the row nearest the middle becomes current
 * when the finger lifts.
 */
public class WheelView extends View {
	private static final int TEXT_SIZE = 20;
	private static final int TEXT_COLOR = 0xFF999999;
	private static final int CURRENT_TEXT_COLOR = 0xFF000000;
	private static final int TEXT_MARGIN = 10;

	/**
	 * true draws the texts from the left edge, false centres them.
	 */
	public boolean align_left = false;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;

	private Paint paint;
	private Drawable centerDrawable;
	/**
	 * scaledDensity, so the text size and the margins follow the user's font scale.
	 */
	private float density;

	// Pixels the rows are dragged down by (negative for up), and the last touch position.
	private float scrollingOffset = 0;
	private float lastY;
	private boolean scrolling = false;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().scaledDensity;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// TEXT_SIZE is in scaled pixels: 20 at scaledDensity 2 gives 40 px.
		paint.setTextSize(TEXT_SIZE * density);
		centerDrawable = getResources().getDrawable(R.drawable.wheel_val);
		setBackgroundResource(R.drawable.wheel_bg);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// A new adapter can change the widest item, so a new measure is asked for as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		// The height depends on the row count, so a new layout pass is needed.
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * A cyclic wheel wraps the index around; otherwise an index out of range is ignored. There is
	 * no animation, so animated makes no difference.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// Java's % keeps the sign, so adding count folds negatives: with 12 items, -1 becomes
			// 11 and 13 becomes 1.
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		// Listeners fire only on a real change and after currentItem is set, so getCurrentItem
		// inside onChanged already returns the new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int getRowHeight() {
		// Row height grows with the font: 40 px font spacing gives 64 px rows.
		return (int) (paint.getFontSpacing() * 1.6f);
	}

	/**
	 * Text of the item at index, wrapped around when cyclic; null where there is no item.
	 */
	private String getItemText(int index) {
		int count = getItemsCount();
		if (cyclic && count > 0) {
			index = (index % count + count) % count;
		}
		// Non-cyclic indexes outside the range reach the adapter as they are, relying on it to
		// answer null, as ArrayWheelAdapter does.
		return count == 0 ? null : adapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width fits maximumLength digits if the adapter gives it, else the widest item.
		float textWidth = 0;
		int maxLength = adapter == null ? -1 : adapter.getMaximumLength();
		// maxLength 4 with a 12 px digit gives 48 px of text, to which two margins of 10 scaled px
		// and the padding are added.
		if (maxLength > 0) {
			textWidth = maxLength * paint.measureText("0");
		} else {
			for (int i = 0; i < getItemsCount(); i++) {
				String text = adapter.getItem(i);
				textWidth = Math.max(textWidth, text == null ? 0 : paint.measureText(text));
			}
		}
		int width = (int) (textWidth + 2 * TEXT_MARGIN * density) + getPaddingLeft() + getPaddingRight();
		int height = getRowHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		// resolveSize lets the parent's exact or at-most limit override the size wished for.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int rowHeight = getRowHeight();
		// The middle of the space between top and bottom padding; the highlight band is one row
		// tall around it and spans the full width.
		int centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
		centerDrawable.setBounds(0, centerY - rowHeight / 2, getWidth(), centerY + rowHeight / 2);
		centerDrawable.draw(canvas);

		// The clip keeps the extra rows drawn above and below inside the padding.
		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		// The row nearest the middle is drawn as current; rows move by the part of a row left over.
		int shift = Math.round(scrollingOffset / rowHeight);
		// Offset 50 with 40 px rows gives shift 1 and rest 10: the previous item sits in the
		// middle, 10 px low.
		float rest = scrollingOffset - shift * rowHeight;
		float textCenter = (paint.descent() + paint.ascent()) / 2;
		// One row more than is visible on each side, so rows sliding in during a drag are drawn
		// before they reach the edge; for 5 visible items i runs from -3 to 3.
		for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
			String text = getItemText(currentItem - shift + i);
			// No text means no item there, such as before the first item of a non-cyclic wheel.
			if (text == null) {
				continue;
			}
			paint.setColor(i == 0 ? CURRENT_TEXT_COLOR : TEXT_COLOR);
			float x = align_left ? getPaddingLeft() + TEXT_MARGIN * density
					: (getWidth() - paint.measureText(text)) / 2;
			// Subtracting textCenter puts the middle of the glyph, not its baseline, on the row's
			// centre.
			canvas.drawText(text, x, centerY + i * rowHeight + rest - textCenter, paint);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// Keeps a scrolling parent from taking the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Listeners learn of a drag only on its first move, so a tap without movement starts
			// no scroll and changes no item.
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			// Dragging down makes the offset positive, which brings earlier items towards the
			// middle.
			scrollingOffset += event.getY() - lastY;
			lastY = event.getY();
			if (!cyclic) {
				// A bounded wheel cannot be dragged past its first or last item.
				int rowHeight = getRowHeight();
				// Pixel bounds: with currentItem 2 of 10 and 40 px rows, the offset stays between
				// -280, item 9 in the middle, and 80, item 0.
				scrollingOffset = Math.max((currentItem - getItemsCount() + 1) * rowHeight,
						Math.min(currentItem * rowHeight, scrollingOffset));
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				// Rounding snaps to the nearest row; the offset is zeroed before setCurrentItem,
				// so its redraw shows the rows at rest.
				int shift = Math.round(scrollingOffset / getRowHeight());
				scrollingOffset = 0;
				scrolling = false;
				// For a bounded wheel the drag limits keep this index between 0 and count - 1; a
				// cyclic wheel wraps it.
				setCurrentItem(currentItem - shift);
				// Runs after the changing listeners, so the new item is already current when the
				// scroll is reported finished.
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
				invalidate();
			}
			break;
		}
		// Consuming every event keeps the move and up events arriving.
		return true;
	}
}
