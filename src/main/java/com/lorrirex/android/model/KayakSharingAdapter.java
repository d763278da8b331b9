/*
 * Signs a user in to Kayak with a username and password, then keeps the resulting auth token,
 * session id and cluster id. authenticate(String, String, Context, OnLoginListener) posts the
 * credentials asynchronously. onRequestCompleted parses the XML reply, saves the three values both
 * on the current User and in fields, and reports to the login listener. The three values are
 * treated as one unit: isAuthenticated needs all of them, and logout clears them together to the
 * "0" sentinel that the constructor treats as absent.
 */
package com.lorrirex.android.model;

import android.app.Activity;
import android.content.Context;

import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.io.RestResponse;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class KayakSharingAdapter extends SharingAdapter implements RestRequest.OnRequestCompletedListener {

	public static final String ADAPTER_EVENT_NAME = "tripit";

	/**
	 * Held weakly and set to null after the first report, so each login attempt notifies its
	 * listener at most once.
	 */
	private WeakReference<OnLoginListener> mOnLoginListener;
	private String mAuthToken;
	private String mSessionId;
	private String mClusterId;
	
	public KayakSharingAdapter(String authToken, String sessionId, String clusterId, Context context) {
		super(null, context);
		// All three values must be non-null and not "0"; if any check fails, none is kept and the
		// adapter starts signed out.
		if (authToken != null && !authToken.equalsIgnoreCase("0") && sessionId != null && !sessionId.equalsIgnoreCase("0") 
				&& clusterId != null && !clusterId.equalsIgnoreCase("0")) {
			
			mAuthToken = authToken;
			mSessionId = sessionId;
			mClusterId = clusterId;
		}
	}
	
	@Override
	public void authenticate(Activity context) { 
		// Login goes through authenticate(String, String, Context, OnLoginListener) instead.
	}

	@Override
	public boolean isAuthenticated() {
		return mAuthToken != null && mSessionId != null && mClusterId != null;
	}

	@Override
	public void logout() {
		User currentUser = User.getCurrentUser(mContext);
		currentUser.setKayakAuthToken("0");
		currentUser.setKayakClusterId("0");
		currentUser.setKayakSessionId("0");

		mAuthToken = null;
		mSessionId = null;
		mClusterId = null;
	}
	
	public void setOnLoginListener(OnLoginListener listener) {
		mOnLoginListener = new WeakReference<OnLoginListener>(listener);
	}
	
	public static interface OnLoginListener {
		public void onLoginSucceeded();
		public void onLoginFailed(String errorMessage);
	}
	
	public void authenticate(String username, String password, Context context, OnLoginListener listener) {
		// The listener is stored before the request starts, so the asynchronous callbacks can find
		// it.
		setOnLoginListener(listener);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		
		// The context argument serves only this client lookup; the reply handler writes to the
		// User through the adapter's own application context.
		RestClient client = RestClient.getSharedClient("https://api.airportguide.example", context);
		RestRequest request = client.requestWithURL("https://kayak.com/k/ident/apisession", this);
		// POST puts the credentials in the form body, out of the URL and its logs.
		request.setRequestMethod(RestRequest.RequestMethod.POST);
		request.addParams(params);

		request.executeAsync();
	}
	
	@Override
	public void onRequestCompleted(RestRequest request) {
		RestResponse response = request.getResponse();
		if (response != null && response.isSuccessful()) {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Don't resolve entities or DOCTYPEs from the remote response
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser; continue with the defaults.
			}
			try {
			    DocumentBuilder builder = factory.newDocumentBuilder();

			    Document dom = builder.parse(new InputSource(new StringReader(response.getBodyAsString())));
			    
			    XPathFactory xPathFactory = XPathFactory.newInstance();
		        XPath xPath = xPathFactory.newXPath();
		        
		        XPathExpression error = xPath.compile("//error");
		        XPathExpression token = xPath.compile("//token");
		        XPathExpression sid = xPath.compile("//sid");
		        
		        // evaluate returns the text of the first matching element, or an empty string when
		        // there is none, which is why the checks below test length.
		        String parsedError = error.evaluate(dom);
		        String parsedToken = token.evaluate(dom);
		        String parsedSid = sid.evaluate(dom);
		        // The cluster id comes from a response cookie rather than the XML body and is
		        // stored as returned; if it is null, isAuthenticated stays false.
		        String parsedCluster = response.getCookie("cluster");
		        
	        	// A token and a session id take precedence over any error element, so a reply that
	        	// carries both of them succeeds even if error text is also present.
	        	if (parsedToken != null && parsedToken.length() > 0 && parsedSid != null && parsedSid.length() > 0) {
	        		User currentUser = User.getCurrentUser(mContext);
	        		currentUser.setKayakAuthToken(parsedToken);
	        		currentUser.setKayakSessionId(parsedSid);
	        		currentUser.setKayakClusterId(parsedCluster);

					mAuthToken = parsedToken;
					mSessionId = parsedSid;
					mClusterId = parsedCluster;

					if (mOnLoginListener != null && mOnLoginListener.get() != null) {
						mOnLoginListener.get().onLoginSucceeded();
						mOnLoginListener = null;
					}
				
					// Returning here skips the generic failure report at the end of the method.
					return;
	        		
	        	} else if (parsedError != null && parsedError.length() > 0) {
	        		if (mOnLoginListener != null && mOnLoginListener.get() != null) {
	        			mOnLoginListener.get().onLoginFailed(parsedError);
	        			mOnLoginListener = null;
	        		}
	        		
	        		return;
	        	}
			} catch (ParserConfigurationException e) {
			    // Parse failures are only printed and then fall through to the generic failure
			    // below.
			    e.printStackTrace();
			} catch (SAXException e) {
			    e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			} catch (XPathExpressionException e) {
	            e.printStackTrace();
	        } 
			
		} 
		// Reached on an unsuccessful response, on a parse failure, or on a reply with neither a
		// token and session id nor error text; the listener then gets a null message.
		if (mOnLoginListener != null && mOnLoginListener.get() != null) {
			mOnLoginListener.get().onLoginFailed(null);
			mOnLoginListener = null;
		}
	}

	@Override
	public void onRequestFailed(RestRequest request) {
		// A request that fails outright reports the same null message as an unreadable reply.
		if (mOnLoginListener != null && mOnLoginListener.get() != null) {
			mOnLoginListener.get().onLoginFailed(null);
			mOnLoginListener = null;
		}
	}
}
