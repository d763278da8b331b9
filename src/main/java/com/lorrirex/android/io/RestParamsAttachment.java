/*
 * Holds one file to upload with its MIME type, file name and form field name, the file given
 * directly or taken from a Uri.
 */
package com.lorrirex.android.io;

import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class RestParamsAttachment {
	private File mFile;
	
	private final String mMimeType;
	private final String mFileName;
	private final String mParamName;
	
	public RestParamsAttachment(File file, String mime_type, String file_name, String parameter_name) {
		mFile = file;
		mMimeType = mime_type;
		mFileName = file_name;
		mParamName = parameter_name;
	}
	
	/**
	 * On a URI syntax error the trace is printed and mFile stays null; File(URI) itself throws
	 * IllegalArgumentException unless the URI is an absolute file URI.
	 */
	public RestParamsAttachment(Uri fileUri, String mime_type, String file_name, String parameter_name) {
		try {
			mFile = new File(new URI(fileUri.toString()));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		mMimeType = mime_type;
		mFileName = file_name;
		mParamName = parameter_name;
	}
	
	public File getFile() {
		return mFile;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getParamName() {
		return mParamName;
	}
}
