/*
 * Pushes pending local changes to the REST service and then refreshes remote collections, keeping
 * progress in the provider's sync_status rows. onPerformSync reads two sync_status views in turn:
 * object rows whose status selects a DELETE, POST or PUT, then collection rows fetched with GET.
 * Every request runs synchronously through the shared RestObjectManager, and each result goes to
 * completeObjectSync or completeCollectionSync. Those methods update or remove the row through the
 * content resolver. requestSync is the static entry point that GGProvider.query calls to ask the
 * framework for a run.
 */
package com.lorrirex.android.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.io.RestObjectLoader;
import com.lorrirex.android.io.RestObjectManager;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.io.RestResponse;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.util.Logger;

import java.util.Date;

public class GGSyncAdapter extends AbstractThreadedSyncAdapter {
	
  public static final long PERIODIC_SYNC_FREQUENCY = 86400L;	// one day in seconds
	
  /**
   * Columns are read by index, so this order (id, uri, status) must match the
   * getInt(0)/getString(1)/getString(2) calls below.
   */
  private static final String[] OBJECTS_PROJECTION = new String[] {
	 "_id", 
	 "uri", 
	 "status"
  };
  
  /**
   * Read by index as id then uri in the GET pass.
   */
  private static final String[] COLLECTIONS_PROJECTION = new String[] {
	 "_id", 
	 "uri"
  };
	
  /**
   * Held only for the duration of onPerformSync; each is closed and nulled in its finally block.
   */
  private Cursor mObjectsCursor;
  private Cursor mCollectionsCursor;	
  
  public GGSyncAdapter(Context context, boolean autoInitialize) {
	super(context, autoInitialize);
  }  
  
  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
	  Logger.debug(getClass(), "onPerformSync(account<" + account.name + ">) entered");		  
	  ContentResolver resolver = getContext().getContentResolver();
	  
	  // do updates, deletes, posts first
	  mObjectsCursor = resolver.query(GGProviderContract.SyncStatus.buildSyncStatusObjectsUri(), OBJECTS_PROJECTION, null, null, null);
	  if (mObjectsCursor != null) {
		  try {
			  mObjectsCursor.setNotificationUri(resolver, GGProviderContract.SyncStatus.CONTENT_URI);
			  // An empty cursor skips the whole pass, so no object manager is fetched and no
			  // request is made.
			  if (mObjectsCursor.moveToFirst()) {
				  RestObjectManager objectManager = RestObjectManager.getSharedManager(
					  "https://api.travel-app.example", getContext());
				  // Mappings are installed lazily, before any loader is built.
				  if (!objectManager.hasMappings())
					  GGApplication.setupObjectManager();
				  do {
				     int syncStatusId = mObjectsCursor.getInt(0);
					 Uri uri = Uri.parse(mObjectsCursor.getString(1));
					 String status = mObjectsCursor.getString(2);
				 Logger.debug(getClass(), "onPerformSync(): About to sync url<" + uri + ">: " + (new Date().toGMTString()));							 
					 // Status is compared case-insensitively; a row with any other status is
					 // skipped and left in place.
					 if (status.equalsIgnoreCase("deleting")) {
						 RestObjectLoader loader = objectManager.loaderWithUri(uri, RestRequest.RequestMethod.DELETE, null);						 
	     				 loader.executeSynchronously();
	     				 // The row is removed only on success, so a failed request is retried on
	     				 // the next sync.
	     				 completeObjectSync(syncStatusId, loader);
					 } else if (status.equalsIgnoreCase("posting")) {
						 RestObjectLoader loader = objectManager.loaderWithUri(uri, RestRequest.RequestMethod.POST, null);						 
	     				 loader.executeSynchronously();
	     				 completeObjectSync(syncStatusId, loader);
					 } else if (status.equalsIgnoreCase("updating")) {
						 RestObjectLoader loader = objectManager.loaderWithUri(uri, RestRequest.RequestMethod.PUT, null);						 
	     				 loader.executeSynchronously();
	     				 completeObjectSync(syncStatusId, loader);
					 } 				 
				  } while (mObjectsCursor.moveToNext());
			  } 
		  } finally {
			  mObjectsCursor.close();
			  mObjectsCursor = null;
		  }
	  }
	  
	  // then we'll do gets
	  mCollectionsCursor = resolver.query(GGProviderContract.SyncStatus.buildLastUpdatedUri(), COLLECTIONS_PROJECTION, null, null, null);
	  if (mCollectionsCursor != null) {
		  try {
			  mCollectionsCursor.setNotificationUri(resolver, GGProviderContract.SyncStatus.CONTENT_URI);
			  if (mCollectionsCursor.moveToFirst()) {
				  RestObjectManager objectManager = RestObjectManager.getSharedManager(
					  "https://api.travel-app.example", getContext());
				  if (!objectManager.hasMappings())
					  GGApplication.setupObjectManager();
				  do {
					     int syncStatusId = mCollectionsCursor.getInt(0);
						 Uri uri = Uri.parse(mCollectionsCursor.getString(1));
					 Logger.debug(getClass(), "onPerformSync(): About to sync url<" + uri + ">: " + (new Date().toGMTString()));
					 RestObjectLoader loader = objectManager.loaderWithUri(uri, RestRequest.RequestMethod.GET, null);
		    		 loader.executeSynchronously();			
		    		 completeCollectionSync(syncStatusId, loader);
				  } while (mCollectionsCursor.moveToNext());
			  }
		  } finally {
			  mCollectionsCursor.close();
			  mCollectionsCursor = null;
		  }
	  }
  }
  
  /**
   * On success the object's sync_status row is deleted through the provider, which notifies
   * sync_status observers. A delete count other than 1 is only logged. On failure the row stays
   * for the next run.
   */
  private void completeObjectSync(int rowId, RestObjectLoader loader) {
	  if (loader.isSuccessful()) {
	     ContentResolver resolver = getContext().getContentResolver();
	     Uri rowUri = GGProviderContract.SyncStatus.buildSyncStatusUri(rowId);
	     if (resolver.delete(rowUri, null, null) != 1)
	    	 Logger.error(getClass(), "completeObjectSync(): Failed to delete row for Uri<" + rowUri + ">");
	  } // else some error; we'll try again next time...
  }
  
  /**
   * On success the row's updated_at is set to the current time in whole seconds, e.g. 5,250 ms
   * becomes 5.
   */
  private void completeCollectionSync(int rowId, RestObjectLoader loader) {
	  if (loader.isSuccessful()) {
		 ContentResolver resolver = getContext().getContentResolver();
		 Uri rowUri = GGProviderContract.SyncStatus.buildSyncStatusUri(rowId);
		 ContentValues values = new ContentValues();
		 values.put("updated_at", (new Date()).getTime() / 1000L);		 
		 int rowsUpdated = resolver.update(rowUri, values, null, null);
     	 if (rowsUpdated != 1)
     		 Logger.error(getClass(), "completeCollectionSync(): Failed to set UPDATED_AT for Uri<" + rowUri + ">");
	  } else {	   	  
		  // A failure is acted on only when the server answered unauthorized and the current user
		  // is not signed in; the row is then deleted instead of kept. Any other failure leaves
		  // the row unchanged.
		  RestResponse response = loader.getResponse();
		  if (response != null && response.isUnauthorized()) {
			  if (! User.getCurrentUser(getContext()).isAuthenticated()) {
				  ContentResolver resolver = getContext().getContentResolver();
				  Uri rowUri = GGProviderContract.SyncStatus.buildSyncStatusUri(rowId);
				  int rowsDeleted = resolver.delete(rowUri, null, null);
		     	  if (rowsDeleted != 1)
		     		 Logger.error(getClass(), "completeCollectionSync(): Failed to delete row for Uri<" + rowUri + ">");
			  }			  				 
		  }
	  }
  }
  
  /**
   * Only the first account of the app's type is used, and nothing happens when there is none.
   * Skipping the request while a sync is active or pending keeps repeated provider queries from
   * stacking requests. The empty bundle passes no extras.
   */
  public static void requestSync() {
	  Account[] accounts = AccountManager.get(GGApplication.getContext()).getAccountsByType("com.lorrirex.android");
	  if (accounts != null && accounts.length > 0) {
		  final boolean isActive = ContentResolver.isSyncActive(accounts[0], "com.lorrirex.android");
		  final boolean isPending = ContentResolver.isSyncPending(accounts[0], "com.lorrirex.android");
		  if (!isActive && !isPending)
			  ContentResolver.requestSync(accounts[0], "com.lorrirex.android", new Bundle());
	  }
  }
}
