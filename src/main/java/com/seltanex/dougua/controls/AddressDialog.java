package com.seltanex.dougua.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.AddressListAdapter;

/**
 * 리스트로 주소를 보여주기 위한 Dialog
 */
public class AddressDialog {

	private ListView list;
	private AlertDialog dialog;

	public AddressDialog(Context context, AddressListAdapter adpter, int titleRes, OnItemClickListener onItemClicked) {
		list = new ListView(context);
		// A transparent cache color hint keeps the list from painting a solid color behind rows
		// while scrolling, so the white background stays visible.
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setBackgroundColor(Color.WHITE);
		list.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		list.setAdapter(adpter);
		list.setOnItemClickListener(onItemClicked);
		
		// The cancel button has no listener of its own and only closes the dialog. Item clicks do
		// not close it; the caller must call dismiss().
		dialog = new AlertDialog.Builder(context)
				.setTitle(titleRes)
				.setNegativeButton(R.string.btn_cancel, null)
				.setView(list)
				.create();
	}

	public void show() {
		dialog.show();
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
}
