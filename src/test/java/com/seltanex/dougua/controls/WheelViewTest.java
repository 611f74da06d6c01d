/*
 * Drives a WheelView over a four-item ArrayWheelAdapter, first bounded and then cyclic. It uses
 * set calls and synthetic touch drags, and a changing listener records each move as "from>to".
 */
package com.seltanex.dougua.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.seltanex.dougua.adapters.ArrayWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A bounded wheel keeps its current item in range; a cyclic one wraps, whether set or dragged. Native
 * graphics measure the text, which gives the rows their height.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WheelViewTest {
	@Test
	public void aBoundedWheelStopsAtItsEndsAndACyclicOneWraps() {
		WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
		new FrameLayout(RuntimeEnvironment.getApplication()).addView(wheel);
		ArrayWheelAdapter<String> days = new ArrayWheelAdapter<>(new String[] { "Mon", "Tue", "Wed", "Thu" });
		// The adapter answers out-of-range indexes with null instead of throwing.
		assertNull(days.getItem(4));
		assertNull(days.getItem(-1));
		wheel.setAdapter(days);
		List<String> changes = new ArrayList<>();
		wheel.addChangingListener((w, from, to) -> changes.add(from + ">" + to));
		wheel.setVisibleItems(1);
		wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// With one visible item, the measured height less padding is one row, which the drags
		// below use as their unit.
		int row = wheel.getMeasuredHeight() - wheel.getPaddingTop() - wheel.getPaddingBottom();
		assertTrue(row > 0);

		// On a bounded wheel, out-of-range indexes are ignored, so it stays at 0 and no change is
		// recorded.
		wheel.setCurrentItem(4);
		wheel.setCurrentItem(-1);
		assertEquals(0, wheel.getCurrentItem());
		// Dragging down from item 0 has nothing above to reach, and dragging up five rows stops at
		// the last item, 3.
		drag(wheel, 2 * row);
		assertEquals(0, wheel.getCurrentItem());
		drag(wheel, -5 * row);
		assertEquals(3, wheel.getCurrentItem());
		// 1.2 rows down moves one item back, from 3 to 2, because the extra fifth of a row is not
		// enough for another.
		drag(wheel, row * 6 / 5);
		assertEquals(2, wheel.getCurrentItem());

		wheel.setCyclic(true);
		// Cyclic indexes wrap around the four items: -1 becomes 3 and 9 becomes 1.
		wheel.setCurrentItem(-1);
		assertEquals(3, wheel.getCurrentItem());
		wheel.setCurrentItem(9);
		assertEquals(1, wheel.getCurrentItem());
		// Three rows up from 1 passes 2 and 3 and wraps to 0, yet the listener records a single
		// change for the whole drag.
		drag(wheel, -3 * row);
		assertEquals(0, wheel.getCurrentItem());
		// Ignored sets and drags that end where they began add nothing here.
		assertEquals(List.of("0>3", "3>2", "2>3", "3>1", "1>0"), changes);
	}

	/** Drags the wheel down by dy pixels (up when negative) and lets go. */
	private static void drag(WheelView wheel, int dy) {
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
		// The move is split into two steps, half of dy and then all of it, and the finger lifts
		// where the last move ended.
		wheel.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 500 + dy / 2f, 0));
		wheel.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 500 + dy, 0));
		wheel.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 500 + dy, 0));
	}
}
