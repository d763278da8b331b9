package com.lorrirex.android;

import android.content.Intent;

import com.lorrirex.android.ui.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does: LaunchActivity seeds the database on a first run, then
 * starts the next activity.
 */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/**
	 * Launches with the given intent (null for the launcher's own) and returns the activity intent
	 * LaunchActivity started, or null when it started none (a toast says why).
	 */
	public static Intent launch(Intent intent) {
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		return awaitStartedActivity(activity);
	}

	public static Intent awaitStartedActivity(android.app.Activity activity) {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (Shadows.shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Seeds the database the way a first run does.
	 */
	public static void seed() {
		launch(null);
	}
}
