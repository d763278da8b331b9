package com.lorrirex.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.lorrirex.android.provider.GGUriMatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * Moves the provider rows at one URI to or from the backend. The request goes to the URI's
 * resource path (GGUriMatcher.getResourcePath). POST and PUT send the local row as
 * "model[element]" parameters. A successful JSON answer is mapped with the shared mapper and
 * applied to the provider before the listener hears of it.
 */
public class RestObjectLoader {
	
	public interface OnObjectLoadedListener {
		/**
		 * A response arrived and, when it was mapped, was stored. Check isSuccessful() or
		 * getResponse().
		 */
		public void onObjectLoadCompleted(RestObjectLoader loader);
		/**
		 * No response arrived, or a successful one could not be mapped or stored.
		 */
		public void onObjectLoadFailed(RestObjectLoader loader);
	}
	
	private final RestObjectManager mObjectManager;
	private final Uri mUri;
	private final Context mContext;
	private final RestRequest mRequest;
	private WeakReference<OnObjectLoadedListener> mObjectLoadedListener;
	
	private boolean mStored;
	
	/**
	 * The resource path is resolved here, on the calling thread.
	 */
	public RestObjectLoader(RestObjectManager object_manager, Uri uri, RestRequest.RequestMethod method, OnObjectLoadedListener listener, Context context) {
		mObjectManager = object_manager;
		mUri = uri;
		mContext = context;
		
		mRequest = object_manager.getClient().requestWithResourcePath(GGUriMatcher.getResourcePath(uri, context), null);
		mRequest.setRequestMethod(method);
		
		// Held weakly, as RestRequest holds its listener.
		mObjectLoadedListener = new WeakReference<OnObjectLoadedListener>(listener);
	}
	
	public RestResponse getResponse() {
		return mRequest.getResponse();
	}
	
	/**
	 * The request URL without its query string, which may carry the access token.
	 */
	public String getURL() {
		String url = mRequest.getURL();
		int queryStart = url.indexOf('?');
		return (queryStart >= 0) ? url.substring(0, queryStart) : url;
	}
	
	public boolean wasSentToResourcePath(String path) {
		return mRequest.wasSentToResourcePath(path);
	}
	
	/**
	 * True when the request met RestRequest.isSuccessful() (200, or 201 for POST) and its answer,
	 * if there was one to map, was stored.
	 */
	public boolean isSuccessful() {
		return mRequest.isSuccessful() && mStored;
	}
	
	/**
	 * Blocks the calling thread and reports to the listener on it.
	 */
	public void executeSynchronously() {
		load();
		notifyListener();
	}
	
	/**
	 * Runs the request and the provider writes on a background thread, then reports to the
	 * listener on the main thread.
	 */
	public void executeAsync() {
		new RestObjectLoaderAsyncTask().execute();
	}
	
	private class RestObjectLoaderAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			load();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			notifyListener();
		}
	}
	
	private void notifyListener() {
		OnObjectLoadedListener listener = mObjectLoadedListener.get();
		if (listener != null) {
			if ((getResponse() != null) && (mStored || !mRequest.isSuccessful())) {
				listener.onObjectLoadCompleted(this);
			} else {
				listener.onObjectLoadFailed(this);
			}
		}
	}
	
	private void load() {
		try {
			RestRequest.RequestMethod method = mRequest.getRequestMethod();
			if ((method == RestRequest.RequestMethod.POST) || (method == RestRequest.RequestMethod.PUT)) {
				addObjectParams();
			}
			
			mRequest.executeSynchronously();
			
			// The answer to a DELETE has no local row left to go to.
			if (mRequest.isSuccessful()) {
				RestResponse response = mRequest.getResponse();
				if ((method != RestRequest.RequestMethod.DELETE) && response.isJSON()) {
					storeObjects(mObjectManager.getMapper().mapFromResponse(response, mUri, mContext));
				}
				mStored = true;
			}
		} catch (RestObjectMapper.RestObjectMapperException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the first row at the URI as "model[element]" parameters, e.g. "review[body]". Columns
	 * that are null or not in the row are left out.
	 */
	private void addObjectParams() throws RestObjectMapper.RestObjectMapperException {
		RestObjectMapper mapper = mObjectManager.getMapper();
		Class<?> klass = GGUriMatcher.getContractClass(mUri);
		Map<String, String> elementToColumnMappings = (Map<String, String>) mapper.callStaticMethodOnClass("getElementToColumnMappings", klass);
		String modelName = (String) mapper.callStaticMethodOnClass("getRemoteModelName", klass);
		
		Cursor cursor = mContext.getContentResolver().query(mUri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					for (Map.Entry<String, String> mapping : elementToColumnMappings.entrySet()) {
						int index = cursor.getColumnIndex(mapping.getValue());
						if ((index != -1) && !cursor.isNull(index)) {
							// getString would give a REAL column only six significant digits.
							mRequest.addParam(modelName + "[" + mapping.getKey() + "]", (cursor.getType(index) == Cursor.FIELD_TYPE_FLOAT)
									? Double.toString(cursor.getDouble(index)) : cursor.getString(index));
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
	}
	
	/**
	 * All results go to the provider in one batch.
	 */
	private void storeObjects(ArrayList<RestObjectMapperResult> results) throws RemoteException, OperationApplicationException {
		if (results != null) {
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(results.size());
			for (RestObjectMapperResult result : results) {
				batch.add(result.build());
			}
			mContext.getContentResolver().applyBatch("com.lorrirex.android", batch);
		}
	}
}
