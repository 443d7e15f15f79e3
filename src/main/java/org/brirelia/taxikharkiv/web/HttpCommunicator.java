/*
 * Sends JSON POSTs and GETs to SERVER_URL plus a path and returns the response body as text. Both
 * kinds of request meet in execute, which adds an "Authorization: Token …" header when a token is
 * given and runs the request on a new DefaultHttpClient. Failures are logged and turned into null,
 * never thrown, so callers must check for both null and "" themselves.
 */
package org.brirelia.taxikharkiv.web;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.brirelia.taxikharkiv.activities.BaseActivity;

/**
 * Talks to the taxi company's server. Each request returns the response body, "" when it has
 * none, or null when the server could not be reached.
 */
public class HttpCommunicator {

	/**
	 * Not final: the tests point it at their local server, and it is read anew for each request.
	 */
	public static String SERVER_URL = "http://api.example";
	private static final String TAG = "HttpCommunicator";

	private Context mContext;

	public HttpCommunicator(Context context) {
		mContext = context;
	}

	public boolean isOnline() {
		return BaseActivity.checkInternetConnection(mContext);
	}

	/**
	 * Without a token no Authorization header is sent.
	 */
	public String sendRequest(String json, String path) {
		return sendRequest(json, path, null);
	}

	/**
	 * POSTs the JSON in UTF-8, since street names are Cyrillic.
	 */
	public String sendRequest(String json, String path, String token) {
		HttpPost post = new HttpPost(SERVER_URL + path);
		try {
			StringEntity entity = new StringEntity(json, "UTF-8");
			entity.setContentType("application/json; charset=utf-8");
			post.setEntity(entity);
		} catch (IOException e) {
			Log.e(TAG, "Can't encode the request", e);
			return null;
		}
		return execute(post, token);
	}

	public String sendGetRequest(String path, String token) {
		return execute(new HttpGet(SERVER_URL + path), token);
	}

	private String execute(HttpRequestBase request, String token) {
		if (token != null) {
			request.setHeader("Authorization", "Token " + token);
		}
		try {
			HttpResponse response = new DefaultHttpClient().execute(request);
			HttpEntity entity = response.getEntity();
			// A response with no entity gives "", so null means only a failed request; UTF-8 is
			// used when the response names no charset.
			return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "Request to " + request.getURI() + " failed", e);
			return null;
		}
	}
}
