/*
 * Lazily creates one static map from string keys to string-to-string maps and returns that same
 * instance to every caller.
 */
package com.meldavex.gcm.core;

import java.util.HashMap;

public class Storage {
	public static HashMap<String,HashMap<String, String>> mapCookie = null;
	public static HashMap<String,HashMap<String, String>> initMapCookies(){
		if(mapCookie==null)
			mapCookie = new HashMap<String,HashMap<String, String>>();
		return mapCookie;
	}
}
