package com.ibm.fiesta.commons;

import java.util.Vector;

import javax.inject.Singleton;

import lotus.domino.Directory;
import lotus.domino.DirectoryNavigator;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Gets the primary internet address
 */
@Singleton
public class DefaultEmailAddressProvider implements EmailAddressProvider {

	protected static final String	SEARCH_VIEW	= "$Users";
	protected static final String	SEARCH_ITEM	= "internetaddress";

	/**
	 * 
	 * @see com.ibm.fiesta.commons.EmailAddressProvider#getPrimaryEmailAddress(lotus.domino.Session)
	 */
	@Override
	public String getPrimaryEmailAddress(Session s) throws NotesException {

		return getPrimaryEmailAddress(s, null);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.fiesta.commons.EmailAddressProvider#getPrimaryEmailAddress(lotus.domino.Session,
	 * java.lang.String)
	 */
	@Override
	public String getPrimaryEmailAddress(Session s, String user) throws NotesException {

		// A null user means the session's effective user name.
		if (user == null) {
			user = s.getEffectiveUserName();
		}

		Directory d = null;
		DirectoryNavigator dn = null;

		try {
			d = s.getDirectory();
			dn = d.lookupNames(SEARCH_VIEW, user, SEARCH_ITEM);
			// Only the first item value is checked; the result is null when none of its strings
			// has an '@' after the first character.
			return checkEmailAddress(dn.getFirstItemValue());

		} finally {
			// Runs on both return and exception. The navigator is recycled before the directory it
			// came from.
			NotesJarUtils.release(dn, d);

		}
	}

	/**
	 * Returns the first trimmed string value that contains an '@' after its first character.
	 * 
	 * @param emails
	 * @return the email address, or null if none was found
	 */
	protected String checkEmailAddress(Vector<?> emails) {
		if (emails != null) {
			for (Object obj : emails) {
				if (obj instanceof String) {
					String email = ((String) obj).trim();
					// An index above zero rejects a leading '@': "@host" fails, "a@host" passes.
					if (email.indexOf('@') > 0) {
						return email;
					}
				}
			}
		}
		return null;
	}
}
