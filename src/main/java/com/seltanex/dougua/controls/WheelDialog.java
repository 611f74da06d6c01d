/*
 * Puts a WheelView of string items in an OK/Cancel alert dialog, and when OK is pressed reports
 * the wheel's position and item to a listener; Cancel only closes the dialog.
 */
package com.seltanex.dougua.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.ArrayWheelAdapter;

public class WheelDialog {
	
	private WheelView wheel;
	private AlertDialog dialog;
	private OnItemSetListener listener;

	public WheelDialog(Context context, String title, String[] items, int align_left_width,
			OnItemSetListener listener) {
		this.listener = listener;
		wheel = new WheelView(context);
		wheel.setAdapter(new ArrayWheelAdapter(items, align_left_width));
		// Defaults are centred text, five visible rows and no wrap-around; calling setWheel later
		// changes them.
		setWheel(false, 5, false);
		
		dialog = new AlertDialog.Builder(context).setTitle(title)
				.setPositiveButton(R.string.btn_ok, onBtnPositiveClicked)
				.setNegativeButton(R.string.btn_cancel, null)
				.setView(wheel)
				.create();
	}
	
	public void setWheel(boolean align_left, int visibleItems, boolean cyclic) {
		if (wheel != null) {
			wheel.align_left = align_left;
			wheel.setVisibleItems(visibleItems);
			wheel.setCyclic(cyclic);
		}
	}
	
	public WheelView getWheelView() {
		return wheel;
	}
	
	public void setCurrentItem(int index) {
		wheel.setCurrentItem(index);
	}
	
	public void show() {
		dialog.show();
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	/**
	 * The item is looked up from the adapter at the wheel's current position when OK is pressed,
	 * so the listener gets the index and the text together; with no listener, OK only closes the
	 * dialog.
	 */
	private DialogInterface.OnClickListener onBtnPositiveClicked = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (listener != null) {
				int pos = wheel.getCurrentItem();
				listener.onItemSet(wheel, pos, wheel.getAdapter().getItem(pos));
			}
		}
	};
	
	public interface OnItemSetListener {
		public void onItemSet(WheelView wheel, int pos, String selected);
	}
}
