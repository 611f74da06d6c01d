/*
 * Lets the user pick a friend from the cached friend list to start a private conversation, with a
 * side letter bar for fast scrolling. Touching a letter scrolls to that letter's section and shows
 * the letter in a floating overlay window. OverlayThread hides the overlay 1.5 seconds after the
 * last touch. Picking a friend opens ConversationActivity by user id and name and closes the
 * picker. The overlay window is added in onCreate and removed in onDestroy.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.FriendsListAdapter;
import com.seltanex.dougua.controls.MyLetterListView;
import com.seltanex.dougua.models.Circle;
import com.seltanex.dougua.models.User;

import java.util.List;

public class ConversationCircleActivity extends ListActivity {

    private FriendsListAdapter adapter;
    private Handler contactHandler;
    private MyLetterListView navigate;
    private TextView overlay;
    private OverlayThread overlayThread = new OverlayThread();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_circle);

        // Friends come only from the local cache; no request is made here.
        List<User> friends = Circle.listFromCache(this);
        adapter = new FriendsListAdapter(this, friends, R.layout.friend_list_item);
        setListAdapter(adapter);

        ViewHelper.setBackButton(R.id.btnBack, this);

        initOverlay();
        contactHandler = new Handler();
        navigate = (MyLetterListView)findViewById(R.id.nav_letter);
        navigate.setColor(Color.GRAY);
        navigate.setOnTouchingLetterChangedListener(new LetterListView());

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        User user = (User)adapter.getItem(position);
        if (user != null) {
            Intent intent = new Intent(this, ConversationActivity.class);
            intent.putExtra("user_id", user.getId());
            intent.putExtra("username", user.getUsername());
            startActivity(intent);
            // Because the picker finishes, going back from the new conversation skips it.
            finish();
        }

    }

    private void initOverlay() {
        // The overlay is its own window, flagged as neither focusable nor touchable, so it floats
        // over the list without catching input. It starts invisible.
        overlay = (TextView)LayoutInflater.from(this).inflate(R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    private class LetterListView implements MyLetterListView.OnTouchingLetterChangedListener {

        public void onTouchingLetterChanged(final String s) {
            setSelection(((FriendsListAdapter)getListAdapter()).getPositionForCharSection(s.charAt(0)));
            overlay.setText(s);
            overlay.setVisibility(View.VISIBLE);
            // Cancelling the pending hide before posting a new one restarts the 1500 ms timer on
            // each letter change. The letter stays up while the finger moves and disappears 1.5 s
            // after it stops.
            contactHandler.removeCallbacks(overlayThread);
            contactHandler.postDelayed(overlayThread, 1500);
        }

    }

    /**
     * Runs on contactHandler's thread, not in a thread of its own.
     */
    private class OverlayThread implements Runnable {

        public void run() {
            overlay.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Detaches the window added in initOverlay so it does not outlive the activity.
        windowManager.removeView(overlay);
        super.onDestroy();
    }


}
