/*
 * Tests how DefaultEmailAddressProvider finds a person's internet address in a Notes address book
 * and how IdUtil turns an address into an id of the form domain:localpart. One address book, made
 * once for the class, holds three people and a $Users view keyed by FullName. ServerName names the
 * session's own user, so the session-only lookup is expected to find the Srv1 entry. The last test
 * has Guice statically inject the provider into IdUtil before calling the overload that takes a
 * session.
 */
package com.ibm.fiesta.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.inject.Guice;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IdentityTest {

	private static Session	session;
	private static Database	names;

	@BeforeClass
	public static void directory() throws Exception {
		session = NotesFactory.createSession();
		// The first assertion of primaryAddressOfOwnAndNamedUser depends on this matching the Srv1
		// entry below.
		session.setEnvironmentVar("ServerName", "CN=Srv1/O=Org", true);
		names = session.getDatabase(null, "identity.nsf", true);
		names.markAddressBook(true);
		names.createView("$Users", "FullName");
		person("CN=Srv1/O=Org", "srv1@example.com");
		// The spaces around the address are expected to be trimmed by the provider.
		person("CN=Jane Doe/O=Example", " jdoe@example.com ");
		// An address whose '@' is its first character; the test expects null for it, just as for a
		// name absent from the directory.
		person("CN=No Mail/O=Example", "@example.com");
	}

	private static void person(String name, String address) {
		Document doc = names.createDocument();
		doc.replaceItemValue("FullName", name);
		doc.replaceItemValue("internetaddress", address);
	}

	@AfterClass
	public static void removeDirectory() {
		names.remove();
	}

	@Test
	public void primaryAddressOfOwnAndNamedUser() throws Exception {
		DefaultEmailAddressProvider provider = new DefaultEmailAddressProvider();
		assertEquals("srv1@example.com", provider.getPrimaryEmailAddress(session));
		// The name is given in lower case and still finds the entry, so the lookup is expected to
		// ignore case.
		assertEquals("jdoe@example.com", provider.getPrimaryEmailAddress(session, "cn=jane doe/o=example"));
	}

	@Test
	public void noAddressWithAnAtAfterItsFirstCharacterGivesNull() throws Exception {
		DefaultEmailAddressProvider provider = new DefaultEmailAddressProvider();
		assertNull(provider.getPrimaryEmailAddress(session, "CN=No Mail/O=Example"));
		assertNull(provider.getPrimaryEmailAddress(session, "CN=Nobody/O=Example"));
	}

	@Test
	public void shindigIdFromAddress() {
		assertEquals("example.com:jdoe", IdUtil.getShindigId("jdoe@example.com"));
		// Each must throw: no '@' at all, two of them, and nothing after the '@'.
		for (String invalid : new String[] { "CN=Jane Doe/O=Example", "a@b@c", "a@" }) {
			try {
				IdUtil.getShindigId(invalid);
				fail(invalid);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void shindigIdThroughTheStaticallyInjectedProvider() throws Exception {
		// The injector is discarded; creating it is enough, because requestStaticInjection sets
		// IdUtil's static members at that moment.
		Guice.createInjector(binder -> {
			binder.bind(EmailAddressProvider.class).to(DefaultEmailAddressProvider.class);
			binder.requestStaticInjection(IdUtil.class);
		});
		assertEquals("example.com:jdoe", IdUtil.getShindigId(session, "CN=Jane Doe/O=Example"));
		try {
			// This person's address yields no primary address, so the id lookup is expected to
			// throw rather than return.
			IdUtil.getShindigId(session, "CN=No Mail/O=Example");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
