/*
 * Builds and sends one HTTP request with Apache HttpClient: callers collect URL, method,
 * parameters, headers and file attachments, then execute turns them into a GET, POST, PUT or
 * DELETE. GET and DELETE carry parameters in the query string. POST and PUT send them as a
 * URL-encoded form, or as multipart parts after the files when attachments exist. The response is
 * wrapped in a RestResponse and reported through a weakly held listener, either on the calling
 * thread or, via executeAsync, after an AsyncTask.
 */
package com.lorrirex.android.io;

import android.os.AsyncTask;

import com.lorrirex.android.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RestRequest {
	
	/**
	 * Weakly held, so a listener referenced nowhere else may be collected; every callback site
	 * checks get() for null and then skips the call.
	 */
	protected WeakReference<OnRequestCompletedListener> mRequestCompletedListener;
    
	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}
	
	private String mUrl;
	
	/**
	 * Null when built from a plain URL string, which makes getResourcePath return null and
	 * wasSentToResourcePath return false.
	 */
	private final RestRequestURL mRequestUrl;
	private final List<NameValuePair> mParams;
	private final List<RestParamsAttachment> mAttachments;
	private final List<NameValuePair> mHeaders;
	
	private RequestMethod mMethod;
	
	/**
	 * Null until the first execute creates it; cancel aborts this object.
	 */
	private HttpUriRequest mRequest;
	/**
	 * Set only when the HTTP call returns; a protocol or I/O failure leaves it at its previous
	 * value, which is null on a first run.
	 */
	private RestResponse mResponse;
	
	private Object mUserData;
	
	public RestRequest(String url) {
		mUrl = url;
		mRequestUrl = null;
		
		// The lists are synchronized wrappers so callers on other threads can add entries. The
		// request is built from copies of them, which are taken under their locks.
		mParams = Collections.synchronizedList(new ArrayList<NameValuePair>());
		mHeaders = Collections.synchronizedList(new ArrayList<NameValuePair>());		
		mAttachments = Collections.synchronizedList(new ArrayList<RestParamsAttachment>());
	}
	
	public RestRequest(RestRequestURL url) {
		mUrl = url.getURL();
		mRequestUrl = url;
		
		mParams = Collections.synchronizedList(new ArrayList<NameValuePair>());
		mHeaders = Collections.synchronizedList(new ArrayList<NameValuePair>());		
		mAttachments = Collections.synchronizedList(new ArrayList<RestParamsAttachment>());
	}
	
    public interface OnRequestCompletedListener {
    	public void onRequestCompleted(RestRequest request);
    	public void onRequestFailed(RestRequest request);
    }
	
	public HttpRequest getHttpRequest() {
		return mRequest;
	}
	
	public RestResponse getResponse() {
		return mResponse;
	}
	
	public String getURL() {
		return mUrl;
	}
	
	public String getResourcePath() {
		return (mRequestUrl != null) ? mRequestUrl.getResourcePath() : null;
	}
	
	/**
	 * The token is added as an ordinary parameter, so it lands in the query string for GET and
	 * DELETE and in the body for POST and PUT.
	 */
	public void setAccessToken(String access_token) {
		if ((access_token != null) && (access_token.length() > 0)) {
			addParam("access_token", access_token);
		}
	}
	
	public RequestMethod getRequestMethod() {
		return mMethod;
	}
	
	public void setRequestMethod(RequestMethod method) {
		mMethod = method;
	}
	
	public List<NameValuePair> getParams() {
		return mParams;
	}
	
	public List<RestParamsAttachment> getAttachments() {
		return mAttachments;
	}
	
	public List<NameValuePair> getHeaders() {
		return mHeaders;
	}
	
	public Object getUserData() {
		return mUserData;
	}
	
	public void setUserData(Object user_data) {
		mUserData = user_data;
	}
	
	public void addParam(String name, String value) {
		mParams.add(new BasicNameValuePair(name, value));
	}
	
	public void addParams(List<NameValuePair> params) {
		mParams.addAll(params);
	}
	
	public void addAttachment(RestParamsAttachment attachment) {
		mAttachments.add(attachment);
	}
	
	public void addAdditionalHeader(String name, String value) {
		mHeaders.add(new BasicNameValuePair(name, value));
	}
	
	public void addAdditionalHeaders(List<NameValuePair> headers) {
		mHeaders.addAll(headers);
	}
	
	public void setOnRequestCompletedListener(OnRequestCompletedListener onRequestCompletedListener) {
		mRequestCompletedListener = new WeakReference<OnRequestCompletedListener>(onRequestCompletedListener);
	}
	
	/**
	 * Switching on mMethod throws NullPointerException if no method was set. Each branch creates
	 * mRequest and copies the headers onto it before building any body, then sends it through
	 * executeRequest; silent suppresses the listener callbacks there.
	 */
	public void execute(boolean silent) {
		switch (mMethod) {
			case GET:
				// Runs before HttpGet is made because the query string must already be in mUrl;
				// mUrl is changed in place, so a second execute appends the parameters again.
				addParamsToQueryString();
				
				mRequest = new HttpGet(mUrl);
				addHeadersToRequest();
				
				executeRequest(mUrl, silent);				
				break;
				
			case POST:
				mRequest = new HttpPost(mUrl);
				addHeadersToRequest();
				
				if (!mAttachments.isEmpty()) {
					// Files come first, then each parameter as a UTF-8 text/plain part; a
					// parameter whose part cannot be built is skipped with a printed trace.
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); // 'BROWSER_COMPATIBLE' rather than 'STRICT'
					
					// Append attachments:
					Iterator<RestParamsAttachment> i = new ArrayList<RestParamsAttachment>(mAttachments).iterator();
					while (i.hasNext()) {
						RestParamsAttachment attachment = i.next();
						
						entity.addPart(attachment.getParamName(),
								new FileBody(attachment.getFile(), attachment.getMimeType()));
					}
					
					// Append request parameters:
					if (!mParams.isEmpty()) {
						Iterator<NameValuePair> j = new ArrayList<NameValuePair>(mParams).iterator();
						while (j.hasNext()) {
							NameValuePair param = j.next();
							
							try {
								entity.addPart(param.getName(),
										new StringBody(param.getValue(), "text/plain", Charset.forName("UTF-8")));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					
					((HttpPost) mRequest).setEntity(entity);

				} else if (!mParams.isEmpty()) {
					// Without attachments the parameters go as a UTF-8
					// application/x-www-form-urlencoded body; with no parameters either, the
					// request has no entity.
					try {
						((HttpPost) mRequest).setEntity(new UrlEncodedFormEntity(new ArrayList<NameValuePair>(mParams), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				executeRequest(mUrl, silent);
				break;
				
			case PUT:
				mRequest = new HttpPut(mUrl);
				addHeadersToRequest();
				
				if (!mAttachments.isEmpty()) {
					// Uses the no-argument MultipartEntity, which is STRICT mode, and StringBody
					// parts without an explicit text/plain type, unlike the POST branch.
					MultipartEntity entity = new MultipartEntity();
					
					// Append attachments:
					Iterator<RestParamsAttachment> i = new ArrayList<RestParamsAttachment>(mAttachments).iterator();
					while (i.hasNext()) {
						RestParamsAttachment attachment = i.next();
						
						entity.addPart(attachment.getParamName(),
								new FileBody(attachment.getFile(), attachment.getMimeType()));
					}
					
					// Append request parameters:
					if (!mParams.isEmpty()) {
						Iterator<NameValuePair> j = new ArrayList<NameValuePair>(mParams).iterator();
						while (j.hasNext()) {
							NameValuePair param = j.next();
							
							try {
								entity.addPart(param.getName(),
										new StringBody(param.getValue(), Charset.forName("UTF-8")));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					
					((HttpPut) mRequest).setEntity(entity);

				} else if (!mParams.isEmpty()) {
					try {
						((HttpPut) mRequest).setEntity(new UrlEncodedFormEntity(new ArrayList<NameValuePair>(mParams), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				executeRequest(mUrl, silent);
				break;
				
			case DELETE:
				// Same order as GET: the query string goes into mUrl before HttpDelete captures
				// it.
				addParamsToQueryString();
				
				mRequest = new HttpDelete(mUrl);
				addHeadersToRequest();
				
				executeRequest(mUrl, silent);
				break;
		}
	}
	
	/**
	 * Does nothing before execute has built mRequest or when it is already aborted.
	 */
	public void cancel() {
		if ((mRequest != null) && !mRequest.isAborted()) {
			mRequest.abort();
		}
	}
	
	/**
	 * Runs execute(true) on a background thread, so executeRequest fires no callback; the
	 * completion report comes from onPostExecute instead.
	 */
	public void executeAsync() {
		new RestRequestAsyncTask().execute(this);
	}
    
    private class RestRequestAsyncTask extends AsyncTask<RestRequest, Void, RestRequest> {
		@Override
		protected RestRequest doInBackground(RestRequest... request) {
			if (request.length != 0) {
				RestRequest r = request[0];
				
				try {
					// Any runtime exception is printed and swallowed so onPostExecute still runs
					// with the request.
					r.execute(true);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				
				return r;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(RestRequest request) {			
			// Always onRequestCompleted, even when the HTTP call failed, so the listener must
			// check getResponse or isSuccessful; onRequestFailed is reached only through
			// executeSynchronously.
			if (request.mRequestCompletedListener != null && mRequestCompletedListener.get() != null) {
				request.mRequestCompletedListener.get().onRequestCompleted(request);
			}
		}
	}
	
	public void executeSynchronously() {
		execute(false);
	}
	
	/**
	 * Requires a 2xx response and then the exact code expected for the method: 200 for GET, PUT
	 * and DELETE, 201 for POST. A POST answered with 200, or a DELETE with 204, therefore counts
	 * as unsuccessful.
	 */
	public boolean isSuccessful() {
		RestResponse response = getResponse();
		
		boolean status = false;
		
		if ((response != null) && response.isSuccessful()) {
			switch (getRequestMethod()) {
				case GET:
				case PUT:
					// Expect this request to succeed with an 'OK' response:
					status = response.isOK();
					break;
					
				case POST:
					// Expect this request to succeed with a 'Created' response:
					status = response.isCreated();
					break;
					
				case DELETE:
					// Expect this request to succeed with an 'OK' response:
					status = response.isOK();
					break;
			}
		}
		
		return status;
	}

	/**
	 * Compares the resource path ignoring case, so a request to "/Users" matches "/users";
	 * requests built from a plain string never match.
	 */
	public boolean wasSentToResourcePath(String path) {
		return ((mRequestUrl != null) ? mRequestUrl.getResourcePath().equalsIgnoreCase(path) : false);
	}
	
	private void executeRequest(String url, boolean silent) {
		// Leave the query string (which may carry the access token) out of the log:
		int queryStart = (url != null) ? url.indexOf('?') : -1;
		// For example "/items?access_token=t" is logged as "/items"; a URL with no '?' is logged
		// whole.
		Logger.debug(this.getClass(), "executeRequest(url<" + ((queryStart >= 0) ? url.substring(0, queryStart) : url) + ">) entered");
		// A new client per call; its connection manager is shut down only on the two failure
		// paths.
		HttpClient httpClient = new DefaultHttpClient();
        
        try {
			HttpResponse httpResponse = httpClient.execute(mRequest);
			
			mResponse = new RestResponse(mRequest, httpResponse);
			
			// Report results to callback:
			if (!silent && mRequestCompletedListener != null && mRequestCompletedListener.get() != null) {
				mRequestCompletedListener.get().onRequestCompleted(this);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Releases any allocated resources:
			httpClient.getConnectionManager().shutdown();
			
			// Report error to callback:
			if (!silent && mRequestCompletedListener != null && mRequestCompletedListener.get() != null) {
				mRequestCompletedListener.get().onRequestFailed(this);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Releases any allocated resources:
			httpClient.getConnectionManager().shutdown();
			
			// Report error to callback:
			if (!silent && mRequestCompletedListener != null && mRequestCompletedListener.get() != null) {
				mRequestCompletedListener.get().onRequestFailed(this);
			}
		}
	}
	
	private void addHeadersToRequest() {
		for (NameValuePair h : new ArrayList<NameValuePair>(mHeaders)) {
			mRequest.addHeader(h.getName(), h.getValue());
		}
	}
	
	/**
	 * Only values are URL-encoded; names go in as they are. Parameters a=1 and b="x y" give
	 * "?a=1&b=x+y", and with no parameters mUrl is unchanged. The prefix is '?', not '&', even if
	 * mUrl already has a query.
	 */
	private void addParamsToQueryString() {
		String params_string = "";
		
		if (!mParams.isEmpty()) {
			// Append a '?' to the query string:
			params_string += "?";
			
			for (NameValuePair p : new ArrayList<NameValuePair>(mParams)) {
				// Format the parameter into a pair:
				String paramString = "";
				
				try {
					paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					continue;
				}
				
				// Length above 1 means a pair already follows the '?', so later pairs need an '&';
				// a skipped first pair moves this check to the next one.
				if (params_string.length() > 1) {
					params_string += "&" + paramString;
				} else {
					params_string += paramString;
				}
			}
		}
		
		// Append formed parameters to ensure the correct URL:
		mUrl += params_string;
	}
}
