/*
 * Replacement for the proxy's IP filter rule, which this library cannot have. It only checks the
 * address: an IPv4 address whose octets may be "*", as in "10.1.*.*".
 */
package com.ibm.mm.proxy.rules;

import java.io.IOException;
import java.util.regex.Pattern;

public class IPRule {

	public static enum Mode {
		allow, deny
	}

	private static final String		OCTET	= "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d|\\*)";
	private static final Pattern	ADDRESS	= Pattern.compile(OCTET + "(\\." + OCTET + "){3}");

	public IPRule(String address, Mode mode) throws IOException {
		if (address == null || !ADDRESS.matcher(address).matches()) {
			throw new IOException("Invalid IP address for a " + mode + " rule: " + address);
		}
	}
}
