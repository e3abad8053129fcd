/*
 * Replacement for the toolbox's capabilities registry, which this library cannot have: only the
 * form in which gadget URLs are compared.
 */
package com.ibm.rcp.toolbox.internal.stores;

import org.apache.shindig.common.uri.Uri;
import org.apache.shindig.common.uri.UriBuilder;

public class CapabilitiesRegistry {

	/**
	 * The URL parsed, with its scheme and host in lower case, so that one gadget URL written in two
	 * ways gives one form.
	 */
	public static Uri buildURIForCompare(String url) {
		Uri uri = Uri.parse(url);
		UriBuilder builder = new UriBuilder(uri);
		if (uri.getScheme() != null) {
			builder.setScheme(uri.getScheme().toLowerCase());
		}
		String authority = uri.getAuthority();
		if (authority != null) {
			int host = authority.lastIndexOf('@') + 1;
			builder.setAuthority(authority.substring(0, host) + authority.substring(host).toLowerCase());
		}
		return builder.toUri();
	}
}
