package com.ibm.fiesta.commons.config;

import com.ibm.fiesta.commons.NotesJarUtils;
import com.ibm.fiesta.commons.internal.FiestaCommons;
import com.ibm.fiesta.commons.internal.Messages;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.View;

import org.apache.commons.lang3.StringUtils;

/**
 * A helper class to load the configuration from the Notes server document
 * 
 */
public class ServerDocConfigProvider {

	/**
	 * Matches any whitespace except a plain space, such as tab, CR or newline: "a b" passes,
	 * "a\tb" is rejected.
	 */
	private static final Pattern	ILLEGAL_CHAR_PATTERN				= Pattern.compile("[\\s&&[^ ]]");
	private static final String		SOCIAL_CONTAINER_FIELDS				= "SocialContainerFields";
	private static final String		SOCIAL_SHINDIG_FIELDS				= "SocialShindigFields";
	private static final String		SOCIAL_EHCACHE_FIELDS				= "SocialEhcacheConfigFields";
	private static final String		SOCIAL_SERVER_MAP_FIELD				= "ShindigServerDNSMap";
	private static final String		CONFIG_SETTINGS_SERVER_NAME			= "ServerName";
	private static final String		DEFAULT_CONFIG_KEY					= "*";

	private static final String		CONTAINER_JS_ITEM_NAME				= "Parameters_C";
	private static final String		SHINDIG_PROPERTIES_ITEM_NAME		= "Parameters_S";

	private static final String		SERVER_CONFIG_VIEW					= "($ServerConfig)";
	private static final Logger		logger								= FiestaCommons.getLogger();
	private static final String		clazz								= ServerDocConfigProvider.class.getName();

	/**
	 * Cached after the first load and never reloaded; null means not yet loaded. One load fills
	 * all four fields together.
	 */
	private static Properties		shindigProperties;
	private static Properties		containerProperties;
	private static Properties		ehCacheProperties;
	private static Boolean			isEnabled;

	/**
	 * Obtains shindig.properties file sections for the server that is currently running.
	 * 
	 * @return
	 */
	public static Properties getShindigProperties() {
		logger.entering(clazz, "getShindigProperties");
		if (shindigProperties == null) {
			loadPropertiesFromServer();
		}
		logger.exiting(clazz, "getShindigProperties", shindigProperties);
		return shindigProperties;
	}

	/**
	 * Obtains containers.xml file sections for the server that is currently running.
	 * 
	 * @return
	 */
	public static Properties getContainerProperties() {
		logger.entering(clazz, "getContainerProperties");
		if (containerProperties == null) {
			loadPropertiesFromServer();
		}
		logger.exiting(clazz, "getContainerProperties", containerProperties);
		return containerProperties;
	}

	/**
	 * Obtains ehcache.xml file sections for the server that is currently running.
	 * 
	 * @return
	 */
	public static Properties getEhCacheProperties() {
		logger.entering(clazz, "getEhCacheProperties");
		if (ehCacheProperties == null) {
			loadPropertiesFromServer();
		}
		logger.exiting(clazz, "getEhCacheProperties", ehCacheProperties);
		return ehCacheProperties;
	}

	/**
	 * Whether or not the OpenSocial component is enabled for the current server
	 * 
	 * @return
	 */
	public static boolean isOpenSocialComponentEnabled() {
		logger.entering(clazz, "isOpenSocialComponentEnabled");
		if (isEnabled == null) {
			loadPropertiesFromServer();
		}
		logger.exiting(clazz, "isOpenSocialComponentEnabled", isEnabled);
		// Never null here, because every load ends by setting it.
		return isEnabled.booleanValue();
	}

	/**
	 * Load the properties from the server document.
	 */
	@SuppressWarnings("unchecked")
	private static void loadPropertiesFromServer() {
		logger.entering(clazz, "loadPropertiesFromServer");

		// Capture into local variables so that a partial set can be made available in case of error
		Properties shindigSet = new Properties();
		Properties containerSet = new Properties();
		Properties ehcacheSet = new Properties();
		boolean openSocialEnabled = false;

		// Locally scoped for convenience and prep for the finally clause

		Session s = null;
		Enumeration<Database> addressBooks = null;
		Database addressBook = null;
		View serverConfigView = null;
		Document serverConfigDoc = null;

		try {
			NotesJarUtils.sinitThread();
			s = NotesFactory.createSession();

			String serverName = s.getServerName();

			// Address books are tried in session order. The first public one with an enabled
			// config document is used.
			addressBooks = s.getAddressBooks().elements();
			while (addressBooks.hasMoreElements()) {

				addressBook = addressBooks.nextElement();
				if (!addressBook.isOpen()) {
					addressBook.open();
				}

				if (!addressBook.isPublicAddressBook()) {
					logger.logp(Level.INFO, clazz, "loadPropertiesFromServer",
									Messages.NonPublicAddressBook, new String[] { addressBook.getFileName(),
													serverName });
					NotesJarUtils.release(addressBook);
					continue;
				}

				serverConfigView = addressBook.getView(SERVER_CONFIG_VIEW);
				if (serverConfigView == null) {
					logger.logp(Level.WARNING, clazz, "loadPropertiesFromServer",
									Messages.NoServerConfigViewInAddressBook,
									new String[] { SERVER_CONFIG_VIEW, addressBook.getFileName(), serverName });
					NotesJarUtils.release(addressBook);
					continue;

				}

				/*
				 * Search order for the config doc of the current server: 1. the doc matching the server name, 2. a doc
				 * matching one of the user's groups, 3. the doc with the "*" key as the fallback
				 */
				serverConfigDoc = findMatchingDocForServer(serverName, s, serverConfigView);

				if (serverConfigDoc == null) {
					logger.logp(Level.WARNING, clazz, "loadPropertiesFromServer",
									Messages.NoConfigDocFoundInAddressBook, new String[] {
													addressBook.getFileName(), serverName });
					NotesJarUtils.release(serverConfigView);
					NotesJarUtils.release(addressBook);
					continue;
				}

				// A disabled document moves the search on to the next address book.
				if (!isOpenSocialComponentEnabled(serverConfigDoc)) {
					logger.logp(Level.WARNING, clazz, "loadPropertiesFromServer",
									Messages.DisabledConfigDocFound);
					NotesJarUtils.release(serverConfigDoc, serverConfigView, addressBook);
					serverConfigDoc = null;
					continue;
				}

				// Built before the copies below so the host name token can be substituted into
				// every value.
				Properties replacements = getReplacements(s, serverConfigDoc);

				// Transfer the properties from the document into java Properties for use
				addPropertiesFromFieldMap(serverConfigDoc, shindigSet,
								(Vector<String>) serverConfigDoc.getItemValue(SOCIAL_SHINDIG_FIELDS), replacements);
				addPropertiesFromFieldMap(serverConfigDoc, containerSet,
								(Vector<String>) serverConfigDoc.getItemValue(SOCIAL_CONTAINER_FIELDS), replacements);
				addPropertiesFromFieldMap(serverConfigDoc, ehcacheSet,
								(Vector<String>) serverConfigDoc.getItemValue(SOCIAL_EHCACHE_FIELDS), replacements);
				addPropertiesFromItemValue(shindigSet,
								(Vector<String>) serverConfigDoc.getItemValue(SHINDIG_PROPERTIES_ITEM_NAME),
								replacements);
				addPropertiesFromItemValue(containerSet,
								(Vector<String>) serverConfigDoc.getItemValue(CONTAINER_JS_ITEM_NAME), replacements);

				// Clean up any remaining open objects
				NotesJarUtils.release(serverConfigDoc);
				NotesJarUtils.release(serverConfigView);
				NotesJarUtils.release(addressBook);

				// Set only after every copy succeeded. An exception above leaves it false.
				openSocialEnabled = true;

				// Only the first config will be used
				break;
			}
		} catch (Exception e) {
			// The exception is logged and swallowed. Whatever was collected so far is still
			// published below, with the component marked disabled.
			LogRecord lr = new LogRecord(Level.WARNING, Messages.ExceptionWhileLoadingConfig);

			lr.setParameters(new String[] { e.getMessage() });
			lr.setSourceClassName(clazz);
			lr.setSourceMethodName("loadPropertiesFromServer");
			lr.setThrown(e);

			logger.log(lr);
		} finally {

			// This is null only when no document was found or the last one was disabled. After a
			// success it still holds the released document.
			if (serverConfigDoc == null) {
				logger.logp(Level.WARNING, clazz, "loadPropertiesFromServer",
								Messages.NoConfigFound);
			}

			// Release the remaining address books
			if (addressBooks != null) {
				// Address books never reached because of the break are released here.
				while (addressBooks.hasMoreElements()) {
					NotesJarUtils.release(addressBooks.nextElement());
				}
			}

			NotesJarUtils.release(serverConfigDoc, serverConfigView, addressBook, s);
			NotesJarUtils.stermThread();
		}

		// Published only after cleanup. On failure the sets may be partial or empty.
		shindigProperties = shindigSet;
		containerProperties = containerSet;
		ehCacheProperties = ehcacheSet;
		isEnabled = Boolean.valueOf(openSocialEnabled);

		logger.exiting(clazz, "loadPropertiesFromServer");
	}

	/**
	 * Checks the OpenSocialEnabled item; a document without that item counts as enabled.
	 * 
	 * @param serverConfigDoc
	 * @return
	 * @throws NotesException
	 */
	private static boolean isOpenSocialComponentEnabled(Document serverConfigDoc) throws NotesException {
		final String OS_ENABLED = "OpenSocialEnabled";

		// A missing item counts as enabled. Otherwise only exactly "true" or "1" enables, so
		// "TRUE" or "yes" disable.
		if (!serverConfigDoc.hasItem(OS_ENABLED)) {
			return true;
		}

		String enabledValue = serverConfigDoc.getItemValueString(OS_ENABLED);

		return enabledValue != null && (enabledValue.equals("true") || enabledValue.equals("1"));
	}

	/**
	 * Build up an arbitrary properties object that is meant to house settings to be replaced in the main set of
	 * properties.
	 * 
	 * @param s
	 * @param serverConfigDoc
	 * @return
	 * @throws NotesException
	 */
	@SuppressWarnings("unchecked")
	private static Properties getReplacements(Session s, Document serverConfigDoc) throws NotesException {
		logger.entering(clazz, "getReplacements");
		Properties replacements = new Properties();

		Properties hostnameMap = new Properties();
		Properties loweredHostnameMap = new Properties();
		// Holds either "server=host" entries or a single plain host name for the current server.
		Vector<String> shindigServerDNSMap = serverConfigDoc.getItemValue(SOCIAL_SERVER_MAP_FIELD);

		// No replacements are applied, so the map itself is taken literally.
		addPropertiesFromItemValue(hostnameMap, shindigServerDNSMap, null);
		String hostname = "";
		String server = "";

		if (hostnameMap.size() != 0) {
			// Map of server names to host names
			@SuppressWarnings("rawtypes")
			Set servers = hostnameMap.keySet();

			for (Object o : servers) {

				server = o.toString();
				// Keys differing only in case collapse to one entry; which value survives depends
				// on hash iteration order.
				loweredHostnameMap.setProperty(server.toLowerCase(), hostnameMap.getProperty(server));
			}

			// Server names are compared in lower case so that the lookup is case-insensitive
			Name userName = s.getUserNameObject();
			// Looked up by the session's own name, first in abbreviated and then in common form:
			// for "CN=Srv1/O=Org" the keys tried are "srv1/org" and "srv1".
			server = userName.getAbbreviated().toLowerCase();
			hostname = loweredHostnameMap.getProperty(server);

			if (StringUtils.isBlank(hostname)) {
				// Fall back to the common name
				server = userName.getCommon().toLowerCase();
				hostname = loweredHostnameMap.getProperty(server);
			}

		} else {

			// No key/value entries; a single plain value is the host name of the current server
			if (shindigServerDNSMap.size() == 1) {
				hostname = shindigServerDNSMap.get(0).toString();
			}
			server = "<current server>";
		}

		if (StringUtils.isNotBlank(hostname)) {
			logger.logp(Level.CONFIG, clazz, "getReplacements", "Found hostname for server {0}: {1}", new String[] {
							server, hostname });
			// Substituted literally wherever this token appears in a property value.
			replacements.setProperty("%ShindigServerDNSMap%", hostname);

		} else {
			logger.logp(Level.WARNING, clazz, "getReplacements", Messages.NoHostNameMappingForServer, new String[] { server });
		}

		logger.exiting(clazz, "getReplacements", replacements);
		return replacements;
	}

	/**
	 * Finds the config doc by server name, then by the user's groups, then by the default key.
	 * 
	 * @return the matching document, or null if none was found
	 * @throws NotesException
	 */
	private static Document findMatchingDocForServer(String serverName, Session s, View v) throws NotesException {
		String keyUsed = serverName;
		// Exact key match, here and for the group and default keys.
		Document document = v.getDocumentByKey(serverName, true);
		if (document == null) {
			document = getDocFromGroupList(s, v);

			if (document == null) {
				keyUsed = DEFAULT_CONFIG_KEY;
				document = v.getDocumentByKey(keyUsed, true);

				if (document == null) {
					return null;
				}
			} else {
				// Use the server name of the matched document for logging
				keyUsed = document.getItemValueString(CONFIG_SETTINGS_SERVER_NAME);
			}
		}

		logger.logp(Level.INFO, clazz, "findMatchingDocForServer", Messages.UsingConfigFromDoc, new String[] {
						keyUsed, document.getUniversalID() });

		return document;
	}

	/**
	 * Returns the first document whose key matches one of the user's group names.
	 * 
	 * @return the matching document, or null if none was found
	 * @throws NotesException
	 */
	@SuppressWarnings("unchecked")
	private static Document getDocFromGroupList(Session s, View v) throws NotesException {
		Document d = null;
		// Stops at the first matching group. Each Name is recycled once its canonical form has
		// been tried.
		for (Iterator<Name> i = s.getUserGroupNameList().iterator(); i.hasNext() && d == null;) {
			Name n = i.next();
			d = v.getDocumentByKey(n.getCanonical(), true);
			NotesJarUtils.release(n);
		}
		return d;
	}

	/**
	 * Convenience method to hide the implementation of this
	 * 
	 * @param p
	 * @param itemValue
	 * @param replacements
	 */
	private static void addPropertiesFromItemValue(Properties p, Vector<?> itemValue, Properties replacements) {
		parseKeyValueString(p, itemValue, replacements);
	}

	/**
	 * 
	 * @param p
	 *            The properties map to append to
	 * @param doc
	 *            Document to obtain key/value data from
	 * @param map
	 *            Values where the key is the JAVA property name and the value is the name of the document item holding
	 *            the property value.
	 */
	private static void addPropertiesFromFieldMap(Document doc, Properties p, Vector<String> map,
					Properties replacements) throws NotesException {
		Properties keyValuePairs = new Properties();
		parseKeyValueString(keyValuePairs, map, null);

		String socialKey;
		String itemFieldname;
		String value;

		// Each entry maps a property name to an item name: "a.key=SomeItem" sets a.key from the
		// SomeItem item.
		for (Object o : keyValuePairs.keySet()) {
			socialKey = o.toString();
			itemFieldname = keyValuePairs.getProperty(socialKey);

			value = doc.getItemValueString(itemFieldname);

			// Skip values containing whitespace other than plain spaces
			if (!ILLEGAL_CHAR_PATTERN.matcher(value).find()) {
				p.setProperty(socialKey, processReplacements(value, replacements));
			} else {
				logger.logp(Level.WARNING, clazz, "addPropertiesFromFieldMap",
								Messages.IllegalCharacters, new String[] { socialKey, value });
			}
		}

	}

	/**
	 * Parses "key=value" entries into the given properties.
	 * 
	 * @param p
	 * @param valueSet
	 * @param replacements
	 */
	private static void parseKeyValueString(Properties p, Vector<?> valueSet, Properties replacements) {

		if (valueSet == null) {
			return;
		}

		String keyValuePair;
		for (Object o : valueSet) {
			keyValuePair = o.toString();

			// Splits at the first '=' only and trims nothing: "a = b=c" gives key "a " and value "
			// b=c". Entries without '=' are skipped, and a later duplicate key overwrites the
			// earlier one.
			int index = keyValuePair.indexOf('=');
			if (index == -1) {
				logger.logp(Level.FINEST, clazz, "parseKeyValueString",
								"({0}) does not contain an \"=\" and will be ignored", keyValuePair);
				continue;
			}

			String value = keyValuePair.substring(index + 1);

			String key = keyValuePair.substring(0, index);
			p.setProperty(key, processReplacements(value, replacements));
		}
	}

	/**
	 * Allow all entries in the replacements to be substituted in this string.
	 * 
	 * @param value
	 * @param replacements
	 * @return
	 */
	private static String processReplacements(String value, Properties replacements) {
		if (replacements == null || replacements.isEmpty()) {
			return value;
		}

		@SuppressWarnings("rawtypes")
		Set tokens = replacements.keySet();

		String token;
		String replacement;
		for (Object o : tokens) {
			token = o.toString();
			replacement = replacements.getProperty(token);

			if (replacement != null) {
				value = value.replace(token, replacement);
			}
		}
		return value;
	}

}
