package com.lorrirex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrirex.android.ui.HomeTabActivity;
import com.lorrirex.android.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app as the phone's launcher does (or with the deep link in system
 * property start.link), start.launches times in a row in the same app, and prints what each screen
 * shows. Not part of the default test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.RealAsyncQueryHandler.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		String link = System.getProperty("start.link");
		int launches = Integer.getInteger("start.launches", 1);
		System.out.println("api.base.url: " + System.getProperty("api.base.url", "(unset: the app's own hosts)"));
		for (int i = 1; i <= launches; i++) {
			Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
					: RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			System.out.println("== launch " + i + ": " + (link != null ? "link " + link : "from the launcher"));
			int toasts = ShadowToast.shownToastCount();
			// The first run's seeding task is held back until the first screen is shown, then run
			// and its progress followed step by step until the next screen starts.
			List<Runnable> seeding = new ArrayList<Runnable>();
			ShadowPausedAsyncTask.overrideExecutor(seeding::add);
			LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
			ShadowPausedAsyncTask.overrideExecutor(null);
			System.out.println("LaunchActivity " + texts(launch.getWindow().getDecorView()));
			ProgressBar bar = (ProgressBar) launch.findViewById(R.id.progressbar);
			if (bar != null) {
				for (Runnable task : seeding) {
					task.run();
				}
				StringBuilder progress = new StringBuilder();
				for (int n = 0; n < 1000 && shadowOf(launch).peekNextStartedActivity() == null; n++) {
					shadowOf(launch.getMainLooper()).runOneTask();
					if (!progress.toString().endsWith(" " + bar.getProgress() + "%")) {
						progress.append(" ").append(bar.getProgress()).append('%');
					}
				}
				System.out.println("  seeding progress:" + progress);
			}
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			Activity next = show(shadowOf(launch).getNextStartedActivity());
			if (next instanceof HomeTabActivity) {
				// Robolectric's TabHost does not embed the tab's activity as LocalActivityManager
				// does, so the current tab's activity is opened here with the tab's own intent.
				TabHost tabs = ((HomeTabActivity) next).getTabHost();
				StringBuilder tabList = new StringBuilder();
				for (String tag : new String[] { "airports", "trips", "highflyers", "account" }) {
					tabList.append(' ').append(tag).append('=').append(shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent().getComponent().getShortClassName());
				}
				System.out.println("  tabs:" + tabList + "; current: " + tabs.getCurrentTabTag());
				show(shadowOf(shadowOf(tabs).getSpecByTag(tabs.getCurrentTabTag())).getContentAsIntent());
			}
		}
	}

	private static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		System.out.println(screen.getSimpleName() + " " + texts(activity.getWindow().getDecorView()));
		return activity;
	}

	/**
	 * Lets queued work finish: query answers from the worker thread, then what they post back.
	 */
	public static void idle() {
		for (int n = 0; n < 5; n++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
	}

	/**
	 * The visible texts under a view: [text] for a text view or button, (hint) for an empty text
	 * field, <description> for an image button, {n%} for a progress bar, {n stars} for a rating.
	 */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		walk(view, sb);
		return sb.toString();
	}

	private static void walk(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				sb.append('[').append(text.getText()).append(']');
			} else if (text instanceof EditText && text.getHint() != null) {
				sb.append('(').append(text.getHint()).append(')');
			}
		} else if (view instanceof ImageButton && view.getContentDescription() != null) {
			sb.append('<').append(view.getContentDescription()).append('>');
		} else if (view instanceof RatingBar) {
			sb.append('{').append(((RatingBar) view).getRating()).append(" stars}");
		} else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
			sb.append('{').append(((ProgressBar) view).getProgress() * 100 / ((ProgressBar) view).getMax()).append("%}");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				walk(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
