package com.lorrirex.android.io;

import android.content.Context;
import android.net.Uri;

/**
 * Ties the shared RestClient to one RestObjectMapper and hands out loaders that move provider rows
 * to and from the backend. The mapper starts empty; GGApplication.setupObjectManager registers its
 * element names.
 */
public class RestObjectManager {
	
	private static RestObjectManager sSharedManager;
	
	private final Context mContext;
	private final RestClient mClient;
	private final RestObjectMapper mMapper;
	
	private RestObjectManager(String base_url, Context context) {
		mContext = context;
		mClient = RestClient.getSharedClient(base_url, context);
		mMapper = new RestObjectMapper();
	}
	
	/**
	 * Like the shared client, the first caller's base URL is kept. The application context is held.
	 */
	public static synchronized RestObjectManager getSharedManager(String base_url, Context context) {
		if (sSharedManager == null) {
			sSharedManager = new RestObjectManager(base_url, context.getApplicationContext());
		}
		return sSharedManager;
	}
	
	public RestClient getClient() {
		return mClient;
	}
	
	public RestObjectMapper getMapper() {
		return mMapper;
	}
	
	public boolean hasMappings() {
		return mMapper.hasMappings();
	}
	
	/**
	 * Returns an unsent loader; run it with executeSynchronously or executeAsync.
	 */
	public RestObjectLoader loaderWithUri(Uri uri, RestRequest.RequestMethod method, RestObjectLoader.OnObjectLoadedListener listener) {
		return new RestObjectLoader(this, uri, method, listener, mContext);
	}
	
	/**
	 * Fetches the object or collection at uri in the background and stores the answer.
	 */
	public RestObjectLoader getObject(Uri uri, RestObjectLoader.OnObjectLoadedListener listener) {
		RestObjectLoader loader = loaderWithUri(uri, RestRequest.RequestMethod.GET, listener);
		loader.executeAsync();
		return loader;
	}
	
	/**
	 * Sends the local row at uri in the background and stores the answer.
	 */
	public RestObjectLoader putObject(Uri uri, RestObjectLoader.OnObjectLoadedListener listener) {
		RestObjectLoader loader = loaderWithUri(uri, RestRequest.RequestMethod.PUT, listener);
		loader.executeAsync();
		return loader;
	}
}
