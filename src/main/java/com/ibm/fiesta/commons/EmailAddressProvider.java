/*
 * Declares how to look up a user's primary email address through a Notes session; IdUtil turns the
 * result into an OpenSocial id.
 */
package com.ibm.fiesta.commons;

import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Interface for getting an email address.
 * 
 * 
 */
public interface EmailAddressProvider {

	/**
	 * DefaultEmailAddressProvider treats this as the two-argument form with a null user, meaning
	 * the session's effective user.
	 */
	public String getPrimaryEmailAddress(Session s) throws NotesException;

	/**
	 * DefaultEmailAddressProvider returns null when no address is found, and IdUtil then throws
	 * IllegalArgumentException.
	 */
	public String getPrimaryEmailAddress(Session s, String user) throws NotesException;
}
