/*
 * Adapts a fixed array for WheelView, which draws getItem's text for each row and sizes itself
 * from getMaximumLength.
 */
package com.seltanex.dougua.adapters;

/**
 * Wheel adapter over an array, showing each item's toString.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private T[] items;
	private int maximumLength;

	public ArrayWheelAdapter(T[] items) {
		this(items, -1);
	}

	/**
	 * maximumLength is the widest item in characters, or -1 to measure the items.
	 */
	public ArrayWheelAdapter(T[] items, int maximumLength) {
		this.items = items;
		this.maximumLength = maximumLength;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		// An index out of range gives null, which WheelView draws as an empty row past the ends of
		// a non-cyclic wheel.
		return index >= 0 && index < items.length ? items[index].toString() : null;
	}

	@Override
	public int getMaximumLength() {
		// -1 makes WheelView measure every item's text instead.
		return maximumLength;
	}
}
