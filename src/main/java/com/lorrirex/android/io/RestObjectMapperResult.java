package com.lorrirex.android.io;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One mapped object: the column values RestObjectMapper found for it and where they go. build()
 * turns it into an update of the object URI when there is one, else an insert into the collection
 * URI.
 */
public class RestObjectMapperResult {
	
	private Uri mCollectionUri;
	private Uri mObjectUri;
	private final Map<String, Object> mValues;
	
	/**
	 * uri is the object URI when is_object_uri is true, else the collection URI. The class and the
	 * primary key value are the ones the mapper resolved; build() needs neither.
	 */
	public RestObjectMapperResult(Class<?> klass, Uri uri, boolean is_object_uri, String primary_key_value) {
		if (is_object_uri) {
			mObjectUri = uri;
		} else {
			mCollectionUri = uri;
		}
		mValues = new LinkedHashMap<String, Object>();
	}
	
	public void setObjectUri(Uri object_uri) {
		mObjectUri = object_uri;
	}
	
	public RestObjectMapperResult withValue(String column, Object value) {
		mValues.put(column, value);
		return this;
	}
	
	public ContentProviderOperation build() {
		ContentProviderOperation.Builder builder = (mObjectUri != null) ?
				ContentProviderOperation.newUpdate(mObjectUri) : ContentProviderOperation.newInsert(mCollectionUri);
		for (Map.Entry<String, Object> value : mValues.entrySet()) {
			builder.withValue(value.getKey(), value.getValue());
		}
		return builder.build();
	}
}
