/*
 * Checks the launcher's first start: seeding the database ends on the home screen, and a user who
 * leaves LaunchActivity while seeding runs gets no screen opened, yet seeding still finishes so
 * that a later launch goes straight to home.
 */
package com.lorrirex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;

import com.lorrirex.android.ui.HomeTabActivity;
import com.lorrirex.android.ui.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	@Test
	public void firstRunSeedsAndOpensHome() {
		// If LaunchActivity only showed a toast, launch returns null and getComponent throws here,
		// which fails the test.
		assertEquals(HomeTabActivity.class.getName(), AppTestSupport.launch(null).getComponent().getClassName());
	}

	@Test
	public void leavingDuringSeedingOpensNothingAndSeedingCompletes() {
		// Not drawn yet, so the seeding's end waits until the test idles, after the user has left.
		ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).create().start().resume();
		launch.get().finish();
		// The activity is finished and destroyed before seeding is idled, so the end of seeding
		// finds its screen gone.
		launch.pause().stop().destroy();
		Context context = RuntimeEnvironment.getApplication();
		// The test takes one account of the app's type as its sign that seeding ran to its end;
		// await fails after about five seconds otherwise.
		AppTestSupport.await(() -> AccountManager.get(context).getAccountsByType("com.lorrirex.android").length == 1);
		assertNull(shadowOf(launch.get()).getNextStartedActivity());
		assertEquals(HomeTabActivity.class.getName(), AppTestSupport.launch(null).getComponent().getClassName());
	}
}
