/*
 * Walks the app's screens in Robolectric by building the activity an intent names and running the
 * main looper for five simulated seconds so its delayed posts fire. It then prints every visible
 * non-empty text and follows the intent that activity started. start drives the loop, classOf
 * turns the intent's component name into a class, and print walks the view tree depth first.
 */
package com.seltanex.dougua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltanex.dougua.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as Android's launcher would: SplashActivity first, then each activity it asks
 * for, letting the main looper run, and prints every screen's text. Run it with the README's
 * start command; -Ddougua.server points the app at a backend.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		Intent next = new Intent(Intent.ACTION_MAIN).setClassName("com.seltanex.dougua", SplashActivity.class.getName());
		// The loop stops when an activity starts nothing, or after ten screens, so screens that
		// open each other in a cycle cannot run it forever.
		for (int screens = 0; next != null && screens < 10; screens++) {
			Activity activity = Robolectric.buildActivity(classOf(next), next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			System.out.println("== " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView());
			next = shadowOf(activity).getNextStartedActivity();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The component is always set here, because the first intent names SplashActivity
			// explicitly.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view) {
		// A hidden view hides its whole subtree, since children are reached only through this
		// recursion.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
