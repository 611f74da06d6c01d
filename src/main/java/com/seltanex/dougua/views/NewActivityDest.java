/*
 * Form step for a destination: a text field, a pin button that opens a map step with the current
 * coordinates, and a list of points of interest. The list shows cached entries first, then
 * Poi.list refreshes it through handler, which also re-caches the result. lat and lng travel with
 * the text. The first edit after each resume clears them. Picking a list entry or returning from
 * the map sets them. checkInput guards both the next step and the pin button.
 */
package com.seltanex.dougua.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.PoiListAdapter;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.helper.GeoLocationHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Poi;

import java.util.List;

public class NewActivityDest extends NewActivityBase {

	/**
	 * True until the first text change after a resume; only that first change resets the
	 * coordinates.
	 */
	private boolean isFirstModify = true;

	private ImageButton btnPin;
	private ListView listView;
	private PoiListAdapter adapter;
	private ProgressBar pgb;
	protected EditText txtDestination;
	// -255.0 marks an unknown coordinate
	protected double lat = -255.0;
	protected double lng = -255.0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		basicInitialize(R.layout.new_act_dest);
	}

	@Override
	protected void initialize() {
		// Coordinates are loaded before initialize(address) so the pin icon reflects them from the
		// start.
		lat = activity.getDestinationLat();
		lng = activity.getDestinationLng();
		initialize(activity.getDestinationAddress());
	}

	protected void initialize(String address) {
		txtDestination = (EditText) findViewById(R.id.txtDestination);
		// The listener is added after setText, so filling in the address is no edit and keeps the
		// coordinates just loaded, also on EditLocationActivity's second pass.
		txtDestination.setText(address);
		txtDestination.addTextChangedListener(watcher);
		txtDestination.requestFocus();
		// place cursor to end
		txtDestination.setSelection(txtDestination.getText().length());

		btnPin = (ImageButton) findViewById(R.id.btnPin);
		btnPin.setOnClickListener(onBtnPinClicked);
		// The pin shows map1 when the coordinates are valid and map2 otherwise.
		setPinButtonActive(GeoLocationHelper.isValid(lat, lng));

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(onListItemClicked);
		// Cached entries fill the list at once; the fresh list replaces them when handler receives
		// it.
		adapter = new PoiListAdapter(this, Poi.listFromCache(this));
		listView.setAdapter(adapter);

		pgb = (ProgressBar) findViewById(R.id.pgb);
		Poi.list(handler);
	}

	@Override
	protected void onNext() {
		// Only valid input is saved and moves on to NewActivity3; otherwise checkInput has already
		// shown a toast.
		if (checkInput()) {
			saveInput();
			Intent intent = new Intent(this, NewActivity3.class);
			startActivity(intent);
		}
	}

	@Override
	protected void saveInput() {
		String destination = txtDestination.getText().toString();
		activity.setDestinationAddress(destination);
		activity.setDestinationLat(lat);
		activity.setDestinationLng(lng);
	}

	protected boolean checkInput() {
		boolean result = false;
		String destination = txtDestination.getText().toString();
		if (Util.isNullOrEmpty(destination)) {
			ViewHelper.showToast(this, R.string.prompt_location_empty);
		} else if (!destination.matches("^.{1,20}$")) {
			ViewHelper.showToast(this, R.string.prompt_location_too_long);
		} else {
			hideSoftInput(txtDestination);
			result = true;
		}
		return result;
	}

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Example: valid coordinates are loaded and the user types one character, so lat and
			// lng become -255.0 and the pin turns inactive. Later keystrokes change nothing until
			// onResume re-arms the flag.
			if (isFirstModify && btnPin != null) {
				isFirstModify = false;
				lat = -255.0;
				lng = -255.0;
				setPinButtonActive(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener onBtnPinClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The pin also requires valid text. The current text and coordinates go to
			// NewActivity2, and the answer arrives in onActivityResult.
			if (checkInput()) {
				Intent intent = new Intent(NewActivityDest.this,
						NewActivity2.class);
				intent.putExtra("destination", txtDestination.getText().toString());
				intent.putExtra("destination_lat", lat);
				intent.putExtra("destination_lng", lng);
				startActivityForResult(intent, 0);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result replaces the coordinates, so cancelling the map keeps the previous
		// ones. Missing extras fall back to -255.0.
		if (resultCode == RESULT_OK) {
			lat = data.getDoubleExtra("destination_lat",
					-255.0);
			lng = data.getDoubleExtra("destination_lng",
					-255.0);
			setPinButtonActive(GeoLocationHelper.isValid(lat, lng));
		}
	}

	private AdapterView.OnItemClickListener onListItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Poi poi = (Poi) adapter.getItem(position);
			if (poi != null) {
				// setText can fire the watcher and reset lat and lng, so the entry's coordinates
				// are assigned after it, not before.
				txtDestination.setText(poi.getName());
				txtDestination.setSelection(txtDestination.getText().length());
				lat = poi.getLat();
				lng = poi.getLng();
				setPinButtonActive(GeoLocationHelper.isValid(lat, lng));
				// Clicking next runs onNext, so choosing an entry validates and advances in one
				// tap. An entry name over 20 characters only shows the toast.
				btnNext.performClick();
			}
		}
	};

	private void setPinButtonActive(boolean active) {
		btnPin.setImageResource(active ? R.drawable.map1 : R.drawable.map2);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// On failure the list keeps its cached entries; the progress bar stops either way.
			if (ViewHelper.checkResult(msg, NewActivityDest.this)) {
				List<Poi> pois = Poi.safelyGetListFromObj(msg.obj);
				adapter.updateDatasource(pois);
				Poi.cacheList(NewActivityDest.this, msg.obj);
			}
			pgb.stop();
			super.handleMessage(msg);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Re-arms the reset, so after coming back from the map the first edit again clears the
		// picked coordinates.
		isFirstModify = true;
		hideSoftInput(txtDestination);
	}
}
