/*
 * Builds a DefaultHttpClient through newInstance and writes every setting into that client's own
 * parameters before returning it.
 */
package com.meldavex.gcm.core;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The client HTTPServer runs its requests on. It sends the given User-Agent and leaves redirects,
 * gzip and cookies to HTTPServer: it follows no redirect, unwraps nothing and keeps no cookies.
 */
public class AndroidHttpClient extends DefaultHttpClient {
	public static AndroidHttpClient newInstance(String userAgent, int timeout){
		AndroidHttpClient httpClient = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
		// One timeout, in milliseconds, bounds both opening the connection and each wait for data
		// on the socket; 0 would mean no limit.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
		// With redirects off, callers see the 3xx status and its Location themselves.
		httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
		return httpClient;
	}
}
