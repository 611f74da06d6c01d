package com.seltanex.dougua.adapters;

/**
 * Supplies the text and count of items shown by a wheel control.
 */
public interface WheelAdapter {
	/**
	 * Gets number of items
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	/**
	 * Gets a wheel item by index.
	 * @param index the item index
	 * @return the wheel item text
	 */
	public String getItem(int index);
	
	/**
	 * Gets maximum item length.
	 * @return the maximum item length
	 */
	public int getMaximumLength();
}
