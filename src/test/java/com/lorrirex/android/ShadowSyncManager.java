package com.lorrirex.android;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * A synced query asks ContentResolver.isSyncPending, which Robolectric leaves to a sync manager it
 * does not have. This plays that part for every test (robolectric.properties): a requested sync
 * stays pending, since only a test runs the adapter.
 */
@Implements(ContentResolver.class)
public class ShadowSyncManager extends ShadowContentResolver {
	@Implementation
	protected static boolean isSyncPending(Account account, String authority) {
		return getStatus(account, authority, true).syncRequests > 0;
	}
}
