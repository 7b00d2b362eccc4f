/*
 * Checks that repeated calls to Storage.initMapCookies return one shared map, the same object held
 * in the static field Storage.mapCookie.
 */
package com.meldavex.gcm.core;

import static org.junit.Assert.assertSame;

import java.util.HashMap;

import org.junit.Test;

public class StorageTest {
	@Test
	public void initMapCookiesKeepsOneSharedMap() {
		HashMap<String, HashMap<String, String>> first = Storage.initMapCookies();
		first.put("127.0.0.1", new HashMap<String, String>());
		assertSame(first, Storage.initMapCookies());
		assertSame(first, Storage.mapCookie);
	}
}
