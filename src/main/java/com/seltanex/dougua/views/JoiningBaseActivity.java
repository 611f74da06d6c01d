/*
 * Base list screen showing the people who joined an activity, whose id comes from the "id" intent
 * extra. Subclasses set their own layout, which must contain R.id.footer and R.id.pgb, set
 * isWaiting or isRefused, and pass handler to their data request. On a successful reply the
 * handler builds a JoiningsDetailAdapter configured with these values, and clicking a row opens
 * that user's details.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.JoiningsDetailAdapter;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.models.Joining;

import java.util.List;

public class JoiningBaseActivity extends ListActivity {
	protected int aid;
	/**
	 * Read when the reply is handled, so subclasses must set these flags before the request
	 * completes.
	 */
	protected boolean isWaiting = false;
	protected boolean isRefused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		aid = getIntent().getIntExtra("id", 0);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Joining e = (Joining) getListAdapter().getItem(position);
		// Only entries with a positive user id have a detail page; all others show a short prompt
		// instead.
		if (e != null && e.getUserId() > 0) {
			Intent intent = new Intent(this, UserDetailActivity.class);
			intent.putExtra("id", e.getUserId());
			intent.putExtra("username", e.getUsername());
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.prompt_unable_to_view_sms_user,
					Toast.LENGTH_SHORT).show();
		}
	}

	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, JoiningBaseActivity.this)) {
				// The footer is shown only on success; the progress bar is stopped in both cases.
				findViewById(R.id.footer).setVisibility(View.VISIBLE);

				List<Joining> users = Joining.safelyGetListFromObj(msg.obj);
				JoiningsDetailAdapter adapter = new JoiningsDetailAdapter(
						JoiningBaseActivity.this, users);
				adapter.setActivityId(aid);
				adapter.setIsWaiting(isWaiting);
				adapter.setIsRefused(isRefused);
				setListAdapter(adapter);
			}

			((ProgressBar) findViewById(R.id.pgb)).stop();
			super.handleMessage(msg);
		}
	};
}
