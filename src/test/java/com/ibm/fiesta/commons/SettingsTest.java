/*
 * Tests the notes.ini readers of NotesJarUtils and the slow-response warning of PerformanceUtils.
 * Each setting is written through a new session and read back by name; blank, unset or unparsable
 * values are expected to give the caller's default. Warnings are captured by attaching Records to
 * the logger under test.
 */
package com.ibm.fiesta.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.Test;

/**
 * notes.ini settings through NotesJarUtils, and slow-response logging.
 */
public class SettingsTest {

	/**
	 * Same name NotesJarUtils logs under, so the attached Records sees its parse warnings.
	 */
	private static final Logger	NOTES_JAR_LOG	= Logger.getLogger(NotesJarUtils.class.getName());

	private static void set(String name, String value) throws Exception {
		Session s = NotesFactory.createSession();
		s.setEnvironmentVar(name, value, true);
	}

	@Test
	public void stringSettingElseTheDefault() throws Exception {
		set("FiestaTestString", "value");
		set("FiestaTestBlank", "  ");
		assertEquals("value", NotesJarUtils.getEnvironmentString("FiestaTestString", "default"));
		// A value of only spaces counts as unset.
		assertEquals("default", NotesJarUtils.getEnvironmentString("FiestaTestBlank", "default"));
		assertEquals("default", NotesJarUtils.getEnvironmentString("FiestaTestUnset", "default"));
	}

	@Test
	public void numbersThatDoNotParseGiveTheDefault() throws Exception {
		set("FiestaTestLong", "12x");
		set("FiestaTestInt", "99999999999");
		set("FiestaTestNumber", "42");
		Records records = Records.on(NOTES_JAR_LOG);
		try {
			assertEquals(30L, NotesJarUtils.getEnvironmentLong("FiestaTestLong", 30L));
			// 99999999999 exceeds the int maximum of 2147483647, so the int parse fails and the
			// default 5 comes back.
			assertEquals(5, NotesJarUtils.getEnvironmentInt("FiestaTestInt", 5));
			assertEquals(42, NotesJarUtils.getEnvironmentInt("FiestaTestNumber", 5));
			// "42" parses as both int and long, so it adds no warning.
			assertEquals(42L, NotesJarUtils.getEnvironmentLong("FiestaTestNumber", 5L));
		} finally {
			// Removed in finally so a failed assertion does not leave the handler on the shared
			// logger.
			NOTES_JAR_LOG.removeHandler(records);
		}
		// Exactly two warnings: "12x" as a long and "99999999999" as an int.
		assertEquals(2, records.count(Level.WARNING));
		assertTrue(records.text(), records.text().contains("The value 12x of the setting FiestaTestLong is not valid"));
	}

	@Test
	public void booleanIsTrueOnlyForOne() throws Exception {
		set("FiestaTestOne", "1");
		set("FiestaTestTrue", "true");
		assertTrue(NotesJarUtils.getEnvironmentBoolean("FiestaTestOne", false));
		// Only "1" reads as true; "true" gives false even with a default of true, and an unset
		// name gives the default.
		assertFalse(NotesJarUtils.getEnvironmentBoolean("FiestaTestTrue", true));
		assertTrue(NotesJarUtils.getEnvironmentBoolean("FiestaTestUnset", true));
	}

	@Test
	public void slowResponseWarnedOnlyAboveTheThreshold() {
		Logger log = Logger.getAnonymousLogger();
		Records records = Records.on(log);
		// The counts expect no warning at 10000 and one at 10001, so the warning fires only for a
		// time strictly above the default threshold.
		PerformanceUtils.profile(log, "op", 10000, PerformanceUtils.DEFAULT_SLOW_RESPONSE_WARNING, "c", "m");
		assertEquals(0, records.count(Level.WARNING));
		PerformanceUtils.profile(log, "op", 10001, PerformanceUtils.DEFAULT_SLOW_RESPONSE_WARNING, "c", "m");
		assertEquals(1, records.count(Level.WARNING));
	}
}
