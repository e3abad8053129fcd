package com.ibm.fiesta.commons;

import com.ibm.fiesta.commons.internal.Messages;

import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Base;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.notes.NotesThread;

/**
 * 
 * Utilities to help deal with the Notes API
 * 
 */
public class NotesJarUtils {

	private static final String		CLASS	= NotesJarUtils.class.getName();
	private static final Logger	LOG		= Logger.getLogger(CLASS);

	/**
	 * Release an Notes resource
	 */
	public static void release(Base... lotusResources) {
		// Recycles in argument order, so pass children before their parents. Null entries are
		// skipped, and one failing recycle does not stop the rest.
		for (Base notesObject : lotusResources) {
			if (notesObject != null) {
				try {
					notesObject.recycle();
				} catch (Throwable ignored) {
					// Ignore issues during unloading
				}
			}
		}
	}

	/**
	 * Init the Notes api for the current thread
	 */
	public static void sinitThread() {
		// Each call must be matched by stermThread on the same thread.
		NotesThread.sinitThread();
	}

	/**
	 * Terminate the Notes api for the current thread
	 */
	public static void stermThread() {
		NotesThread.stermThread();
	}

	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getEnvironmentString(String key, String defaultValue) {
		// Each call initializes the thread and opens its own session, then tears both down. It
		// works on any thread but pays that cost every time.
		LOG.entering(CLASS, "getEnvironmentValue", new Object[] { key, defaultValue });

		Session s = null;
		String value = defaultValue;
		try {
			sinitThread();
			s = NotesFactory.createSession();

			value = s.getEnvironmentString(key, true);
			// Treat empty string (ie, blank strings) as an unset value
			if (value == null || value.trim().length() == 0) {

				value = defaultValue;
			}
			LOG.exiting(CLASS, "getEnvironmentValue", value);
			return value;
		} catch (Throwable e) {
			// Any failure, including session creation, logs at FINE and falls through to
			// defaultValue.
			LOG.logp(Level.FINE, CLASS, "getEnvironmentValue", e.getMessage(), e);
		} finally {
			release(s);
			stermThread();
		}

		LOG.exiting(CLASS, "getEnvironmentValue", defaultValue);
		return defaultValue;
	}

	/**
	 * Tries to acceess an environment value and return it as a long.
	 * 
	 * @param valueName
	 * @param defaultValue
	 * @return
	 */
	public static long getEnvironmentLong(String valueName, long defaultValue) {
		LOG.entering(CLASS, "getEnvironmentLong", new Object[] { valueName, defaultValue });
		
		long value = defaultValue;

		// The default is passed as text so an unset key parses back to it: unset with default 30
		// gives "30", then 30. Non-numeric or out-of-range text logs a warning and returns the
		// default.
		String rawValue = getEnvironmentString(valueName, String.valueOf(defaultValue));
		try {
			value = Long.parseLong(rawValue);
		} catch (Throwable ignored) {
			LOG.logp(Level.WARNING, CLASS, "getEnvironmentLong", Messages.ConfigParmNotValid, new Object[] { rawValue,
							valueName, defaultValue });
		}
		LOG.exiting(CLASS, "getEnvironmentLong", value);
		return value;

	}

	/**
	 * Tries to acceess an environment value and return it as an integer
	 * 
	 * @param valueName
	 * @param defaultValue
	 * @return
	 */
	public static int getEnvironmentInt(String valueName, int defaultValue) {
		LOG.entering(CLASS, "getEnvironmentInt", new Object[] { valueName, defaultValue });
		
		int value = defaultValue;
		String rawValue = getEnvironmentString(valueName, String.valueOf(defaultValue));
		try {
			value = Integer.parseInt(rawValue);
		} catch (Throwable ignored) {
			LOG.logp(Level.WARNING, CLASS, "getEnvironmentInt", Messages.ConfigParmNotValid, new Object[] { rawValue,
							valueName, defaultValue });
		}
		LOG.exiting(CLASS, "getEnvironmentInt", value);
		return value;

	}

	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static boolean getEnvironmentBoolean(String key, boolean defaultValue) {
		LOG.entering(CLASS, "getEnvironmentBoolean", new Object[] { key, defaultValue });
		
		String value = getEnvironmentString(key, defaultValue ? "1" : "0");

		// Only "1" means true, so "true" or "yes" read as false.
		boolean returnValue = "1".equalsIgnoreCase(value);
		LOG.exiting(CLASS, "getEnvironmentBoolean", returnValue);
		return returnValue;
	}

}
