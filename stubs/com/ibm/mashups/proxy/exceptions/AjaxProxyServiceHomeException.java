/*
 * Stand-in for the Ajax proxy service's exception, part of the host server that this library
 * cannot have.
 */
package com.ibm.mashups.proxy.exceptions;

public class AjaxProxyServiceHomeException extends Exception {

	private static final long	serialVersionUID	= 1L;

	public AjaxProxyServiceHomeException(String message) {
		super(message);
	}
}
