/*
 * Serves the app's local database through the content-provider interface and reports every change
 * to the content resolver. Each operation resolves its URI to a SelectionBuilder through
 * GGUriMatcher and runs against the writable database held by GGDatabase. Queries also do sync
 * bookkeeping: when the URI has a sync URI, a new sync_status row is recorded and a background
 * sync is requested, which GGSyncAdapter later works through by calling back into this provider.
 */
package com.lorrirex.android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lorrirex.android.syncadapter.GGSyncAdapter;
import com.lorrirex.android.util.Logger;
import com.lorrirex.android.util.SelectionBuilder;

public class GGProvider extends ContentProvider {

	/**
	 * Created in onCreate and used by every operation; even query opens the database for writing
	 * because it may insert a sync_status row.
	 */
	private GGDatabase mDBOpenHelper;
	
	public String getDbName() {
		return "gateguru.db";
	}

	public int getDbVersion() {
		return 1;
	}
	
	@Override
	public boolean onCreate() {
		mDBOpenHelper = new GGDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SelectionBuilder builder = GGUriMatcher.getSelectionBuilder(uri);
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		
		// A null sync URI means this URI does not trigger a remote fetch, so the query goes
		// straight to the local data.
		Uri syncUri = GGUriMatcher.getSyncUri(uri);		
		if (syncUri != null) {
			long rowId = -1;
			ContentValues values = new ContentValues();
			values.put("uri", syncUri.toString());
			try {
				// A failed insert is swallowed and leaves rowId at -1, so only a newly created
				// sync_status row leads to a notification and a sync request.
				rowId = db.insertOrThrow("sync_status", null, values);			
			} catch (SQLException e) { /* no new sync row; nothing to request */ }
			if (rowId > 0) {
				Uri entryUri = ContentUris.withAppendedId(GGProviderContract.SyncStatus.CONTENT_URI, rowId);       	
				getContext().getContentResolver().notifyChange(entryUri, null);
				// fetch resource
				Logger.debug(getClass(), "query(): About to request sync for: " + uri.toString());
				GGSyncAdapter.requestSync();
			}
		}		
		
		// The returned cursor registers for change notifications on the query URI; Android also
		// delivers notifications for descendant URIs, so an insert notified as uri/id makes
		// observers of this cursor re-query.
		Cursor c = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Null or empty values are rejected before the database is touched.
		if ((values == null) || (values.size() == 0)) {
            throw new IllegalArgumentException("Attempted to insert an empty row with uri " + uri);
        }
		SelectionBuilder builder = GGUriMatcher.getSelectionBuilder(uri);		
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();		
		long rowId = builder.insert(db, values);
        // A positive row id becomes the new row's URI, e.g. row 12 gives uri/12; any other result
        // is reported as an SQLException.
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		SelectionBuilder builder = GGUriMatcher.getSelectionBuilder(uri);
		int count = builder.where(selection, selectionArgs).delete(db);
		// Observers are notified even when zero rows matched.
		getContext().getContentResolver().notifyChange(uri,  null);
        return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		SelectionBuilder builder = GGUriMatcher.getSelectionBuilder(uri);
		int count = builder.where(selection, selectionArgs).update(db, values);
		getContext().getContentResolver().notifyChange(uri,  null);
        return count;
	}

	@Override
	public String getType(Uri uri) {
		return GGUriMatcher.getType(uri);
	}
	
    /**
     * Inserts all rows in one transaction straight into the builder's table. If any insertOrThrow
     * fails, setTransactionSuccessful is skipped, endTransaction rolls back every row, and the
     * exception reaches the caller. The return value is the input length, e.g. 3 for three values.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int numValues = values.length;
        SelectionBuilder builder = GGUriMatcher.getSelectionBuilder(uri);
        SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
        final ContentResolver resolver = getContext().getContentResolver();

        final String table = builder.getTable();
        db.beginTransaction();
        try {
            for (int i = 0; i < numValues; i++) {
                final long rowId = db.insertOrThrow(table, null, values[i]);
                if (rowId > 0) {
                    final Uri newUri = ContentUris.withAppendedId(uri, rowId);
                    resolver.notifyChange(newUri, null);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return numValues;
    }
}
