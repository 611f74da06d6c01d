/*
 * Confirmation screen shown after an event is created. The is_private extra picks either the
 * invite-only message with its HTML tip or the public message. View opens the event detail. Invite
 * opens the invite screen and goes on to the detail if that screen returns RESULT_OK. The detail
 * opens through ActivityHost with every extra of the launching intent plus totally_reload, and
 * this screen then closes.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.mobclick.android.MobclickAgent;

public class CreateSucceed extends Activity {

    private Intent oldIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_succeed);

        oldIntent = getIntent();

        boolean isInviteOnly = oldIntent.getBooleanExtra("is_private", false);
        if (isInviteOnly) {
            ((TextView)findViewById(R.id.tvPrivateEventCreated)).setVisibility(View.VISIBLE);
            TextView tv = (TextView)findViewById(R.id.tvPrivateEventTip);
            tv.setText(Html.fromHtml(getString(R.string.label_private_event_created_tip)));
            tv.setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.tvPublicEventCreated)).setVisibility(View.VISIBLE);
        }

        // The Home button leads to MainActivity through ViewHelper.
        ViewHelper.setBackButton((Button)this.findViewById(R.id.btnHome), this, MainActivity.class);

        Button btnView = (Button)findViewById(R.id.btnView);
        btnView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoActivityDetail();
            }
        });

        Button btnInvite = (Button)findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CreateSucceed.this, InviteHostActivity.class);
                intent.putExtra("id", oldIntent.getIntExtra("id", 0));
                intent.putExtra("back", getString(R.string.back_activity_created));
                // Request code 0 is never checked in onActivityResult; only the result code
                // matters.
                startActivityForResult(intent, 0);
            }
        });

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, such as backing out of the invite screen, keeps this screen open.
        if (resultCode == Activity.RESULT_OK) {
            gotoActivityDetail();
        }

	}

    private void gotoActivityDetail() {
        Intent intent = new Intent(this, ActivityHost.class);
        // Copying all extras forwards the event id and whatever else the creating screen sent;
        // totally_reload is added on top.
        intent.putExtras(oldIntent);
        intent.putExtra("totally_reload", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back restarts MainActivity with CLEAR_TOP rather than returning to the creation form;
        // this screen is not finished here.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses and resumes are reported to MobclickAgent for usage statistics.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
