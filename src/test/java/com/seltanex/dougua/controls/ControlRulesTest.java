/*
 * Exercises RefreshButton, RefreshImage and AudioPlayer each on its own, with no activity around
 * them.
 */
package com.seltanex.dougua.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.seltanex.dougua.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Refresh controls and the audio player, each on its own. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aRefreshThatCompletesAtOnceLetsTheNextOneStart() {
		// Holds one counter per control, and an array lets the lambdas update it.
		int[] refreshes = new int[2];
		RefreshButton button = new RefreshButton(context);
		button.setOnRefreshListener(() -> {
			refreshes[0]++;
			// Completing from inside the listener must re-arm the control, otherwise the second
			// click would not reach the listener and the count would stay at 1.
			button.onRefreshComplete();
		});
		RefreshImage image = new RefreshImage(context);
		image.setOnRefreshListener(() -> {
			refreshes[1]++;
			image.onRefreshComplete();
		});
		for (int i = 0; i < 2; i++) {
			button.performClick();
			image.performClick();
		}
		assertEquals(2, refreshes[0]);
		assertEquals(2, refreshes[1]);
	}

	@Test
	public void aPlayerReleasedWhileItPreparesStaysStopped() throws Exception {
		// Registers the path with the shadow media player as 2000 ms long with no preparation
		// delay, so it can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/voice.3gp"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		AudioPlayer player = new AudioPlayer(context, null);
		player.setSource("/voice.3gp", 2000);
		shadowOf(Looper.getMainLooper()).idle();
		player.findViewById(R.id.btnPlay).performClick();
		// Once the prepared message waits, the player is released, as a screen's pause does.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		// The loop above polls real time for up to five seconds until preparation posts its
		// message to the main looper, so release runs while that message still waits.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		player.release();
		// Handling the waiting message after release must leave the play button showing, not
		// switch the player to playing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, player.findViewById(R.id.btnPlay).getVisibility());
	}
}
