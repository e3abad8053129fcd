/*
 * Tests how ServerDocConfigProvider chooses a configuration document from the ($ServerConfig) view
 * and turns its items into Shindig, container and Ehcache properties. Every test makes a fresh
 * address book and sets ServerName, then adds documents and calls reload so the provider's static
 * cache is read again. The first test adds, in turn, a "*" default, a document for a group holding
 * the server, and one under the server's own name, expecting each to win over the one before.
 * %ShindigServerDNSMap% inside a value is expected to become this server's entry in the
 * ShindigServerDNSMap item.
 */
package com.ibm.fiesta.commons.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerDocConfigProviderTest {

	private Session		session;
	private Database	names;

	@Before
	public void addressBook() throws Exception {
		session = NotesFactory.createSession();
		session.setEnvironmentVar("ServerName", "CN=Srv1/O=Org", true);
		names = session.getDatabase(null, "serverconfig.nsf", true);
		names.markAddressBook(true);
		names.createView("($ServerConfig)", "ServerName");
	}

	@After
	public void removeAddressBook() {
		names.remove();
	}

	/**
	 * The provider loads once for the whole process; this forgets what it loaded.
	 */
	private static void reload() throws Exception {
		// These static fields hold what the provider loaded; nulling them makes the next getter
		// load again. The names must match the provider's private fields exactly or
		// getDeclaredField throws.
		for (String name : new String[] { "shindigProperties", "containerProperties", "ehCacheProperties", "isEnabled" }) {
			Field field = ServerDocConfigProvider.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * A configuration document under the key, with items given as name, value pairs; a value
	 * holding '|' is a list.
	 */
	private Document configDoc(String key, String... items) {
		Document doc = names.createDocument();
		doc.replaceItemValue("ServerName", key);
		for (int i = 0; i < items.length; i += 2) {
			// A value such as "a|b" becomes one item holding the two values "a" and "b".
			doc.replaceItemValue(items[i], new Vector<String>(Arrays.asList(items[i + 1].split("\\|"))));
		}
		return doc;
	}

	private static Properties props(String... pairs) {
		Properties p = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		return p;
	}

	@Test
	public void documentByServerNameElseGroupElseDefault() throws Exception {
		// The fallback document; its map has one value with no '=', and the test expects it used
		// as the host as it stands.
		configDoc("*", "Parameters_S", "from=default|host=%ShindigServerDNSMap%", "ShindigServerDNSMap",
						"plain.example.com");
		reload();
		assertEquals(props("from", "default", "host", "plain.example.com"), ServerDocConfigProvider.getShindigProperties());

		Document group = names.createDocument();
		group.replaceItemValue("Form", "Group");
		group.replaceItemValue("ListName", "OpenSocialServers");
		// The group OpenSocialServers lists Srv1, so its document is expected to beat "*"; its map
		// key "SRV1" matches the server's common name despite the case, giving common.example.com.
		group.replaceItemValue("Members", new Vector<String>(Arrays.asList("CN=Other/O=Org", "CN=Srv1/O=Org")));
		configDoc("OpenSocialServers", "Parameters_S", "from=group|host=%ShindigServerDNSMap%", "ShindigServerDNSMap",
						"other=other.example.com|SRV1=common.example.com");
		reload();
		assertEquals(props("from", "group", "host", "common.example.com"), ServerDocConfigProvider.getShindigProperties());

		// The server's own document: the map holds both "Srv1/Org" and "srv1", and the container
		// URI expects the abbreviated-name entry. SocialShindigFields maps shindig.port to the
		// item PortItem, whose value 8080 becomes the property.
		configDoc("CN=Srv1/O=Org", "OpenSocialEnabled", "1", "ShindigServerDNSMap",
						"Srv1/Org=abbreviated.example.com|srv1=common.example.com", "SocialShindigFields",
						"shindig.port=PortItem", "PortItem", "8080", "Parameters_S", "from=server|no separator",
						"SocialContainerFields", "gadgets.uri=UriItem", "UriItem", "http://%ShindigServerDNSMap%/gadgets",
						"Parameters_C", "gadgets.lock=true", "SocialEhcacheConfigFields", "maxElements=MaxItem", "MaxItem",
						"100");
		reload();
		assertTrue(ServerDocConfigProvider.isOpenSocialComponentEnabled());
		// Entries from Parameters_S and from the named items are merged; "no separator", lacking
		// '=', is dropped.
		assertEquals(props("shindig.port", "8080", "from", "server"), ServerDocConfigProvider.getShindigProperties());
		assertEquals(props("gadgets.uri", "http://abbreviated.example.com/gadgets", "gadgets.lock", "true"),
						ServerDocConfigProvider.getContainerProperties());
		assertEquals(props("maxElements", "100"), ServerDocConfigProvider.getEhCacheProperties());
	}

	@Test
	public void valueWithTabOrNewlineSkipped() throws Exception {
		configDoc("CN=Srv1/O=Org", "SocialShindigFields", "a=A|b=B|c=C", "A", "with space", "B", "with\ttab", "C",
						"with\nnewline");
		reload();
		// Values holding a tab or a newline are skipped; a plain space is kept.
		assertEquals(props("a", "with space"), ServerDocConfigProvider.getShindigProperties());
	}

	@Test
	public void disabledDocumentOrNoneDisablesTheComponent() throws Exception {
		// With no configuration document at all, the component is off and all three property sets
		// are empty.
		reload();
		assertFalse(ServerDocConfigProvider.isOpenSocialComponentEnabled());
		assertTrue(ServerDocConfigProvider.getShindigProperties().isEmpty());
		assertTrue(ServerDocConfigProvider.getContainerProperties().isEmpty());
		assertTrue(ServerDocConfigProvider.getEhCacheProperties().isEmpty());

		// With OpenSocialEnabled set to "TRUE" rather than "1", the test expects the component off
		// and Parameters_S ignored, while the earlier documents with no such item still gave
		// properties.
		configDoc("CN=Srv1/O=Org", "OpenSocialEnabled", "TRUE", "Parameters_S", "a=1");
		reload();
		assertFalse(ServerDocConfigProvider.isOpenSocialComponentEnabled());
		assertTrue(ServerDocConfigProvider.getShindigProperties().isEmpty());
	}
}
