package com.ibm.fiesta.commons;

import com.google.common.base.Joiner;

import javax.inject.Inject;

import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.Platform;

/**
 * Utility to get an OpenSocial container identifier
 * 
 */
public class IdUtil {

	private static EmailAddressProvider	EMAIL_PROVIDER;

	/**
	 * Injects during runtime
	 * 
	 * @param emailAddressProvider
	 */
	@Inject
	private static void setEmailAddressProvider(EmailAddressProvider emailAddressProvider) {
		EMAIL_PROVIDER = emailAddressProvider;
	}

	/**
	 * Combine an email address into an OpenSocial id.
	 * 
	 * @param emailAddress
	 * @return
	 * @throws IllegalArgumentException
	 *             Invalid email address
	 */
	public static String getShindigId(String emailAddress) throws IllegalArgumentException {

		// A null address is what the provider returns when none is found. "CN=" marks a
		// hierarchical Notes name rather than an address.
		if (emailAddress == null || emailAddress.contains("CN=")) {
			throw new IllegalArgumentException("Invalid format: " + emailAddress);
		}

		// Exactly one '@' is required, so "a@b@c" splits into three parts. Trailing empty parts
		// are dropped, so "a@" yields one part and fails.
		String[] addressParts = emailAddress.split("@");
		if (addressParts.length != 2) {
			throw new IllegalArgumentException("Invalid format: " + emailAddress);
		}

		return Joiner.on(':').join(addressParts[1], addressParts[0]);
	}

	/**
	 * Combine an email address into an OpenSocial id.
	 * 
	 * @param s
	 * @return
	 * @throws NotesException
	 * @throws IllegalArgumentException
	 *             Invalid email address
	 */
	public static String getShindigId(Session s) throws NotesException, IllegalArgumentException {
		String emailAddress;

		// Falls back to reflective loading when injection has not set the provider. A failed load
		// throws IllegalStateException with its cause.
		if (EMAIL_PROVIDER == null) {
			loadEmailAddressProvider();
		}

		emailAddress = EMAIL_PROVIDER.getPrimaryEmailAddress(s);
		return getShindigId(emailAddress);
	}

	/**
	 * Combine an email address into an OpenSocial id.
	 * 
	 * @param s
	 * @param user
	 * @return
	 * @throws NotesException
	 * @throws IllegalArgumentException
	 *             Invalid email address
	 */
	public static String getShindigId(Session s, String user) throws NotesException, IllegalArgumentException {
		String emailAddress;

		if (EMAIL_PROVIDER == null) {
			loadEmailAddressProvider();
		}

		emailAddress = EMAIL_PROVIDER.getPrimaryEmailAddress(s, user);
		return getShindigId(emailAddress);
	}

	/**
	 * Loads the Notes email address provider from the com.ibm.fiesta.notes bundle.
	 */
	private static void loadEmailAddressProvider() {
		try {
			EMAIL_PROVIDER = (EmailAddressProvider) Platform.getBundle("com.ibm.fiesta.notes")
							.loadClass("com.ibm.fiesta.notes.security.NotesEmailAddressProvider").newInstance();

		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
			throw new IllegalStateException(e);
		}
	}

}
