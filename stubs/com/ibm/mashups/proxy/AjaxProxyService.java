/*
 * Stand-in for the Ajax proxy service of one mapping, part of the host server that this library
 * cannot have: it connects straight to the URL.
 */
package com.ibm.mashups.proxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AjaxProxyService {

	public HttpURLConnection createConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}
}
