package com.lorrirex.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Where Robolectric, the app's host here, does less than a phone. All but RealAsyncQueryHandler
 * apply to every test and to the start (robolectric.properties).
 */
public final class HostShadows {
	private HostShadows() {
	}

	/**
	 * A synced query asks ContentResolver.isSyncPending, which Robolectric leaves to a sync
	 * manager it does not have. This plays that part: a requested sync stays pending, since only a
	 * test runs the adapter.
	 */
	@Implements(ContentResolver.class)
	public static class ShadowSyncManager extends ShadowContentResolver {
		@Implementation
		protected static boolean isSyncPending(Account account, String authority) {
			return getStatus(account, authority, true).syncRequests > 0;
		}
	}

	/**
	 * Robolectric's showDialog asks only onCreateDialog(int), where a phone asks
	 * onCreateDialog(int, Bundle), which the screens implement. This runs the phone's managed
	 * dialogs.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface ManagedDialogs {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(ManagedDialogs.class, realActivity).removeDialog(id);
		}
	}

	/**
	 * Failure paths toast a null error: a phone shows an empty toast at the app's target SDK, where
	 * Robolectric's toast throws.
	 */
	@Implements(Toast.class)
	public static class ShadowEmptyToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			return ShadowToast.makeText(context, (text == null) ? "" : text, duration);
		}
	}

	/**
	 * Robolectric answers AsyncQueryHandler queries at once, inside the call; this keeps the real
	 * one, which answers later on the main thread from its worker thread, as on a phone. Only the
	 * start and the screens' tests that need it ask for it.
	 */
	@Implements(AsyncQueryHandler.class)
	public static class RealAsyncQueryHandler {
	}
}
