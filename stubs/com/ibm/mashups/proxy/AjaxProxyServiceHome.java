/*
 * Stand-in for the Ajax proxy service's home, part of the host server that this library cannot
 * have. The real one is a proxy server with its own rules; this one gives, for every mapping, a
 * service that opens a direct connection.
 */
package com.ibm.mashups.proxy;

import com.ibm.mashups.proxy.exceptions.AjaxProxyServiceHomeException;

public class AjaxProxyServiceHome {

	public AjaxProxyService getAjaxProxyService(String entryPath) throws AjaxProxyServiceHomeException {
		return new AjaxProxyService();
	}
}
