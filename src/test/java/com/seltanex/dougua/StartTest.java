/*
 * Checks SplashActivity on a fresh application: the loading text appears first, and LoginActivity
 * is started later.
 */
package com.seltanex.dougua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seltanex.dougua.views.LoginActivity;
import com.seltanex.dougua.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void withoutTokenSplashShowsLoadingThenOpensLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Loading.  ", AppTest.text(splash, R.id.tvLoading));

		// The looper's clock adds up, so this second wait brings the total to 1.6 simulated
		// seconds from setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
