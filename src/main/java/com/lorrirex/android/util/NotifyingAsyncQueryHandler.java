package com.lorrirex.android.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.syncadapter.GGSyncAdapter;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Slightly more abstract {@link AsyncQueryHandler} that keeps only weak
 * references to its query, insert, update and delete listeners, and records
 * sync status entries for syncable operations.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

	/**
	 * Token reserved for sync status inserts. Their completions request a sync instead of reaching
	 * the insert listener or adding another status row, so a status insert never records itself.
	 * Callers must not use 99 as a token for their own inserts.
	 */
	private static final int SYNC_INSERT_TOKEN = 99;

	/**
	 * Each holder is null after its clear call, and a set holder may still yield null once the
	 * listener is collected. In either case the matching event is dropped.
	 */
	private WeakReference<AsyncQueryListener> mQueryListener;
	private WeakReference<AsyncDeleteListener> mDeleteListener;
	private WeakReference<AsyncInsertListener> mInsertListener;
	private WeakReference<AsyncUpdateListener> mUpdateListener;

	/**
	 * Interface to listen for completed query operations.
	 */
	public interface AsyncQueryListener {
		void onQueryComplete(int token, Object cookie, Cursor cursor);
	}

	/**
	 * Interface to listen for completed insert operations.
	 */
	public interface AsyncInsertListener {
		void onInsertComplete(int token, Object cookie, Uri uri);
	}

	/**
	 * Interface to listen for completed update operations.
	 */
	public interface AsyncUpdateListener {
		void onUpdateComplete(int token, Object cookie, int result);
	}

	/**
	 * Interface to listen for completed delete operations.
	 */
	public interface AsyncDeleteListener {
		void onDeleteComplete(int token, Object cookie, int result);
	}

	/**
	 * Create a new {@link AsyncQueryHandler} that will trigger events on the
	 * given {@link AsyncQueryListener}, which will be converted into a
	 * {@link WeakReference} to avoid memory leaks.
	 */
	public NotifyingAsyncQueryHandler(ContentResolver resolver,
			AsyncQueryListener listener) {
		super(resolver);
		setQueryListener(listener);
	}

	/**
	 * Create a new {@link AsyncQueryHandler} that will trigger events on the
	 * given {@link AsyncDeleteListener}, which will be converted into a
	 * {@link WeakReference} to avoid memory leaks.
	 */
	public NotifyingAsyncQueryHandler(ContentResolver resolver,
			AsyncDeleteListener listener) {
		super(resolver);
		setDeleteListener(listener);
	}

	/**
	 * Create a new {@link AsyncQueryHandler} that will trigger events on the
	 * given {@link AsyncInsertListener}, which will be converted into a
	 * {@link WeakReference} to avoid memory leaks.
	 */
	public NotifyingAsyncQueryHandler(ContentResolver resolver,
			AsyncInsertListener listener) {
		super(resolver);
		setInsertListener(listener);
	}

	/**
	 * Create a new {@link AsyncQueryHandler} that will trigger events on the
	 * given {@link AsyncUpdateListener}, which will be converted into a
	 * {@link WeakReference} to avoid memory leaks.
	 */
	public NotifyingAsyncQueryHandler(ContentResolver resolver,
			AsyncUpdateListener listener) {
		super(resolver);
		setUpdateListener(listener);
	}

	/**
	 * Create a new {@link AsyncQueryHandler} that will trigger events on the
	 * given {@link AsyncQueryListener}, {@link AsyncInsertListener},
	 * {@link AsyncUpdateListener} and {@link AsyncDeleteListener}, which will
	 * be converted into {@link WeakReference}s to avoid memory leaks.
	 */
	public NotifyingAsyncQueryHandler(ContentResolver resolver,
			AsyncQueryListener queryListener,
			AsyncInsertListener insertListener,
			AsyncUpdateListener updateListener,
			AsyncDeleteListener deleteListener) {
		super(resolver);
		setQueryListener(queryListener);
		setInsertListener(insertListener);
		setUpdateListener(updateListener);
		setDeleteListener(deleteListener);
	}

	/**
	 * Assign the given {@link AsyncQueryListener} to receive query events from
	 * asynchronous calls. Will replace any existing listener.
	 */
	public void setQueryListener(AsyncQueryListener listener) {
		mQueryListener = new WeakReference<AsyncQueryListener>(listener);
	}

	/**
	 * Clear any {@link AsyncQueryListener} set through
	 * {@link #setQueryListener(AsyncQueryListener)}
	 */
	public void clearQueryListener() {
		mQueryListener = null;
	}

	/**
	 * Assign the given {@link AsyncDeleteListener} to receive delete events from
	 * asynchronous calls. Will replace any existing listener.
	 */
	public void setDeleteListener(AsyncDeleteListener listener) {
		mDeleteListener = new WeakReference<AsyncDeleteListener>(listener);
	}

	/**
	 * Clear any {@link AsyncDeleteListener} set through
	 * {@link #setDeleteListener(AsyncDeleteListener)}
	 */
	public void clearDeleteListener() {
		mDeleteListener = null;
	}

	/**
	 * Assign the given {@link AsyncInsertListener} to receive insert events from
	 * asynchronous calls. Will replace any existing listener.
	 */
	public void setInsertListener(AsyncInsertListener listener) {
		mInsertListener = new WeakReference<AsyncInsertListener>(listener);
	}

	/**
	 * Clear any {@link AsyncInsertListener} set through
	 * {@link #setInsertListener(AsyncInsertListener)}
	 */
	public void clearInsertListener() {
		mInsertListener = null;
	}

	/**
	 * Assign the given {@link AsyncUpdateListener} to receive update events from
	 * asynchronous calls. Will replace any existing listener.
	 */
	public void setUpdateListener(AsyncUpdateListener listener) {
		mUpdateListener = new WeakReference<AsyncUpdateListener>(listener);
	}

	/**
	 * Clear any {@link AsyncUpdateListener} set through
	 * {@link #setUpdateListener(AsyncUpdateListener)}
	 */
	public void clearUpdateistener() {
		mUpdateListener = null;
	}

	/**
	 * Overloads without a token pass -1, and none of these pass a cookie, so their completions
	 * arrive with a null cookie.
	 */
	public void startQuery(Uri uri, String[] projection) {
		startQuery(-1, null, uri, projection, null, null, null);
	}

	public void startQuery(int token, Uri uri, String[] projection) {
		startQuery(token, null, uri, projection, null, null, null);
	}

	public void startQuery(int token, Object cookie, Uri uri,
			String[] projection) {
		startQuery(token, cookie, uri, projection, null, null, null);
	}

	public void startQuery(Uri uri, String[] projection, String sortOrder) {
		startQuery(-1, null, uri, projection, null, null, sortOrder);
	}

	public void startQuery(int token, Uri uri, String[] projection,
			String sortOrder) {
		startQuery(token, null, uri, projection, null, null, sortOrder);
	}

	public void startQuery(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		startQuery(-1, null, uri, projection, selection, selectionArgs, orderBy);
	}

	/** Perform the standard update operation, but add metadata for api syncing. */
	public void startSyncableUpdate(Uri uri, ContentValues values) {
		// The Uri doubles as the cookie. onUpdateComplete writes an "updating" status row only
		// when the cookie is a Uri, so a plain startUpdate with any other cookie is not tracked.
		startUpdate(-1, uri, uri, values, null, null);
	}

	/**
	 * Inserts an entry into the sync status table so the sync adapter knows
	 * what records it's expected to push.
	 */
	private void startSyncEntryInsert(ContentValues values) {
		// This runs through the same handler, so its completion returns to onInsertComplete, where
		// SYNC_INSERT_TOKEN turns it into a sync request.
		startInsert(SYNC_INSERT_TOKEN, null, GGProviderContract.SyncStatus.CONTENT_URI, values);
	}

	/** Perform the standard insert operation, but add metadata for api syncing. */
	public void startSyncableInsert(Uri uri, ContentValues values) {
		startSyncableInsert(-1, uri, values);
	}

	/** Perform the standard insert operation, but add metadata for api syncing. */
	public void startSyncableInsert(int token, Uri uri, ContentValues values) {
		// Passing the Uri as cookie is what marks the insert as syncable. The "posting" row then
		// stores the Uri the provider returned for the new row, not this table Uri.
		startInsert(token, uri, uri, values);
	}

	/** Perform the standard delete operation, but add metadata for api syncing. */
	public void startSyncableDelete(Uri uri) {
		// Unlike insert and update, the status row is queued before the delete starts, and
		// onDeleteComplete records nothing.
		ContentValues statusValues = new ContentValues();
		statusValues.put("uri", uri.toString());
		statusValues.put("status",
				"deleting");
		// updated_at holds milliseconds since the epoch, from Date.getTime().
		statusValues
				.put("updated_at", new Date().getTime());
		startSyncEntryInsert(statusValues);
		startDelete(-1, null, uri, null, null);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		final AsyncQueryListener listener = mQueryListener == null ? null
				: mQueryListener.get();
		if (listener != null) {
			listener.onQueryComplete(token, cookie, cursor);
		} else if (cursor != null) {
			// With no listener to take the cursor, it is closed here so it does not leak. A
			// listener that receives it is responsible for closing it.
			cursor.close();
		}
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		final AsyncDeleteListener listener = mDeleteListener == null ? null
				: mDeleteListener.get();
		if (listener != null) {
			listener.onDeleteComplete(token, cookie, result);
		}
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		if (token != SYNC_INSERT_TOKEN) {
			// Only inserts carrying a Uri cookie get a status row, and only when the provider
			// returned the new row's Uri. All other inserts still reach the listener.
			if (cookie != null && cookie instanceof Uri && uri != null) {
				ContentValues statusValues = new ContentValues();
				statusValues.put("uri", uri.toString());
				statusValues.put("status",
						"posting");
				statusValues.put("updated_at", new Date()
						.getTime());
				startSyncEntryInsert(statusValues);
			}
			final AsyncInsertListener listener = mInsertListener == null ? null
					: mInsertListener.get();
			if (listener != null) {
				listener.onInsertComplete(token, cookie, uri);
			}
		} else {
			GGSyncAdapter.requestSync();
		}
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		if (cookie != null && cookie instanceof Uri) {
			Uri uri = (Uri) cookie;
			ContentValues statusValues = new ContentValues();
			statusValues.put("uri", uri.toString());
			statusValues.put("status",
					"updating");
			statusValues.put("updated_at", new Date().getTime());
			// The status row is written whatever the count of updated rows, including zero.
			startSyncEntryInsert(statusValues);
		}
		final AsyncUpdateListener listener = mUpdateListener == null ? null
				: mUpdateListener.get();
		if (listener != null) {
			listener.onUpdateComplete(token, cookie, result);
		}
	}
}
