package com.lorrirex.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.io.RestObjectManager;
import com.lorrirex.android.syncadapter.GGSyncService;
import com.lorrirex.android.ui.LaunchActivity;
import com.lorrirex.backend.BackendServer;

import java.io.IOException;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

	public static Intent awaitStartedActivity(Activity activity) {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (Shadows.shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null) {
				break;
			}
			sleep();
		}
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Idles the main looper until the condition holds, for at most five seconds.
	 */
	public static void await(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			sleep();
		}
		assertTrue("timed out; toast: " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
	}

	/**
	 * Lets the app's background work finish within the test that started it: each round queues an
	 * empty task behind the AsyncTasks already queued (they run one at a time) and idles the main
	 * looper until it has run, so their results, and the tasks those start, are handled. Three
	 * rounds cover the longest chain the app starts: a request, the load that maps its answer, and
	 * what that load's listener sends. Without it an answer could arrive during the next test's
	 * seeding.
	 */
	public static void drainBackgroundTasks() {
		for (int round = 0; round < 3; round++) {
			AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... none) {
					return null;
				}
			}.execute();
			await(() -> after.getStatus() == AsyncTask.Status.FINISHED);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Seeds the database the way a first run does, in the state of a newly started app: the
	 * singletons a process keeps (shared client, object manager, sync adapter, current user) are
	 * dropped first, since they would still hold an earlier test's application.
	 */
	public static void seed() {
		ReflectionHelpers.setStaticField(RestClient.class, "sSharedClient", null);
		ReflectionHelpers.setStaticField(RestObjectManager.class, "sSharedManager", null);
		ReflectionHelpers.setStaticField(GGSyncService.class, "mSyncAdapter", null);
		((GGApplication) RuntimeEnvironment.getApplication()).onLowMemory();
		GGApplication.setupObjectManager();
		launch(null);
	}

	/**
	 * Starts the backend stand-in on a free port and points the app at it.
	 */
	public static BackendServer startBackend() throws IOException {
		BackendServer server = BackendServer.start(0);
		System.setProperty("api.base.url", server.getBaseUrl());
		return server;
	}

	/**
	 * Stops a server startBackend gave (null when none was started).
	 */
	public static void stopBackend(BackendServer server) {
		drainBackgroundTasks();
		if (server != null) {
			server.stop();
			System.clearProperty("api.base.url");
		}
	}
}
