/*
 * A plain holder with public, mutable fields and no logic; any field left unset stays 0 or null.
 */
package com.meldavex.gcm.core;

/**
 * What one HTTPServer call hands back: status code (-1 on failure), cookies, redirect target,
 * referer and body text.
 */
public class HttpResult {
	public int code;
	public String headerCookie;
	public String headerLocaltion;
	public String referer;
	public String response;
}
