/*
 * Tests how ProxyRulesXMLProvider turns GadgetProxy documents from GadgetProxyView, plus a
 * metadata profile document, into proxy rules XML. The Provider subclass supplies the database
 * name and serializes getProxyRules with an identity Transformer so tests can search the text.
 * Each test gets a fresh proxyrules.nsf with that view, removed afterwards. The tests cover
 * merging documents for one gadget URL, dropping disabled or malformed entries, the /anonymous and
 * /Internal mappings, and change detection through getProxyConfigState.
 */
package com.ibm.fiesta.commons.internal.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProxyRulesXMLProviderTest {

    /**
     * Names the database, as the gadget server's subclass does.
     */
    static class Provider extends ProxyRulesXMLProvider {
        /**
         * Set per test; "nosuch.nsf" names a database that is never created.
         */
        private final String dbName;

        Provider(String dbName) {
            this.dbName = dbName;
        }

        @Override
        public String getDBName() {
            return dbName;
        }

        String rules() throws Exception {
            StringWriter xml = new StringWriter();
            // newTransformer with no stylesheet copies the source unchanged, so the string is the
            // rules XML as built.
            TransformerFactory.newInstance().newTransformer().transform(getProxyRules(), new StreamResult(xml));
            return xml.toString();
        }
    }

    private Database db;

    @Before
    public void proxyDatabase() throws Exception {
        db = NotesFactory.createSession().getDatabase(null, "proxyrules.nsf", true);
        db.createView("GadgetProxyView", "Form");
    }

    @After
    public void removeDatabase() {
        db.remove();
    }

    /**
     * A document with items given as name, value pairs; a value holding '|' is a list.
     */
    private Document doc(String... items) {
        Document doc = db.createDocument();
        for (int i = 0; i < items.length; i += 2) {
            // A value such as "a|b" becomes one item holding the two values "a" and "b".
            doc.replaceItemValue(items[i], new Vector<String>(Arrays.asList(items[i + 1].split("\\|"))));
        }
        return doc;
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty strings, so the piece count minus one is the match
        // count: "xaxa" split on "a" gives three pieces, so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String contextPath(String gadgetUrl) throws Exception {
        // The mapping's contextpath is '/' plus the URL-encoded gadget URL.
        return "contextpath=\"/" + URLEncoder.encode(gadgetUrl, "UTF-8") + "\"";
    }

    @Test
    public void rulesFromTheGadgetProxyDocuments() throws Exception {
        // This URL, padded and in mixed case, is expected to merge with the next document's into
        // one mapping. A policy is url=methods;headers;mime types;cookies; and the test expects
        // "no separator" and the short "GET;" entry dropped.
        doc("Form", "GadgetProxy", "gadgetURL", " HTTP://Gadgets.Example.com/a.xml ",
            "currentPolicies", "http://api.example.com/*=GET,POST;[default],X-Custom;text/plain;sid;"
                + "|no separator|http://short.example.com/*=GET;",
            "allowlist", "10.1.*.*", "denylist", "192.168.0.1",
            "CurrentContentPolicies", "http://cdn.example.com/*=GET;;;;");
        doc("Form", "GadgetProxy", "gadgetURL", "http://gadgets.example.com/a.xml", "ProxyEnabled", "true",
            "currentPolicies", "http://api.example.com/*=PUT;*;;;");
        // ProxyEnabled "false" is expected to leave this gadget out.
        doc("Form", "GadgetProxy", "gadgetURL", "http://gadgets.example.com/off.xml", "ProxyEnabled", "false",
            "currentPolicies", "http://off.example.com/*=GET;;;;");
        // A deny entry "10.1.1" is expected to drop the whole gadget.
        doc("Form", "GadgetProxy", "gadgetURL", "http://gadgets.example.com/badip.xml",
            "currentPolicies", "http://badip.example.com/*=GET;;;;", "denylist", "10.1.1");
        // Form "Other" is not a GadgetProxy document, so it is expected to be ignored.
        doc("Form", "Other", "gadgetURL", "http://gadgets.example.com/other.xml",
            "currentPolicies", "http://other.example.com/*=GET;;;;");
        // Entries are name=value with an optional trailing ';', so "timeout=30;" gives the value
        // 30.
        db.getProfileDocument(ProxyRulesXMLProvider.METADATA_DOC_NAME, ProxyRulesXMLProvider.PROFILE_DOC_USER)
            .replaceItemValue("CurrentMetaData", new Vector<String>(Arrays.asList("timeout=30;", "retries=2")));

        String xml = new Provider("proxyrules.nsf").rules();

        assertEquals(xml, 1, count(xml, contextPath("http://gadgets.example.com/a.xml")));
        // The two documents' policies for the same URL become one, with methods GET, POST and PUT.
        assertEquals(xml, 1, count(xml, "url=\"http://api.example.com/*\""));
        assertTrue(xml, xml.contains("<proxy:actions><proxy:method>GET</proxy:method><proxy:method>POST</proxy:method>"
            + "<proxy:method>PUT</proxy:method></proxy:actions>"));
        // "*" in the merged headers keeps the list as it is; alone, "[default]" adds the defaults.
        assertTrue(xml, xml.contains("<proxy:headers><proxy:header>*</proxy:header><proxy:header>X-Custom</proxy:header>"
            + "<proxy:header>[default]</proxy:header></proxy:headers>"));
        assertTrue(xml, xml.contains("<proxy:mime-types><proxy:mime-type>text/plain</proxy:mime-type></proxy:mime-types>"
            + "<proxy:cookies><proxy:cookie>sid</proxy:cookie></proxy:cookies>"));
        assertTrue(xml, xml.contains("<proxy:ipfilter><proxy:deny>192.168.0.1</proxy:deny><proxy:allow>10.1.*.*"
            + "</proxy:allow></proxy:ipfilter>"));
        // CurrentContentPolicies go to the /anonymous mapping, which is expected to get the
        // default header list with X-Shindig* first.
        assertTrue(xml, xml.contains("<proxy:mapping contextpath=\"/anonymous\"><proxy:policy url=\"http://cdn.example.com/*\">"
            + "<proxy:actions><proxy:method>GET</proxy:method></proxy:actions><proxy:headers><proxy:header>X-Shindig*"
            + "</proxy:header><proxy:header>User-Agent</proxy:header><proxy:header>Accept*</proxy:header><proxy:header>"
            + "Content*</proxy:header><proxy:header>Pragma</proxy:header><proxy:header>Cache-Control</proxy:header>"
            + "</proxy:headers></proxy:policy></proxy:mapping>"));
        // The /Internal mapping with url "*" is expected even though no document asks for it.
        assertTrue(xml, xml.contains("<proxy:mapping contextpath=\"/Internal\"><proxy:policy url=\"*\">"));
        assertTrue(xml, xml.contains("<proxy:meta-data><proxy:name>timeout</proxy:name><proxy:value>30</proxy:value>"));
        assertTrue(xml, xml.contains("<proxy:name>retries</proxy:name><proxy:value>2</proxy:value>"));
        // "off" covers both off.xml and off.example.com.
        for (String dropped : new String[] { "short.example.com", "off", "badip", "other" }) {
            assertFalse(dropped, xml.contains(dropped));
        }
    }

    @Test
    public void defaultHeadersAddedOnRequest() throws Exception {
        doc("Form", "GadgetProxy", "gadgetURL", "http://gadgets.example.com/a.xml",
            "currentPolicies", "http://api.example.com/*=GET;[default],X-Custom;;;");
        String xml = new Provider("proxyrules.nsf").rules();
        // Without "*", "[default]" is replaced by the default headers after X-Custom and does not
        // appear itself.
        assertTrue(xml, xml.contains("<proxy:headers><proxy:header>X-Custom</proxy:header><proxy:header>User-Agent"
            + "</proxy:header><proxy:header>Accept*</proxy:header><proxy:header>Content*</proxy:header><proxy:header>"
            + "Pragma</proxy:header><proxy:header>Cache-Control</proxy:header><proxy:header>X-Shindig*</proxy:header>"
            + "</proxy:headers>"));
    }

    @Test
    public void missingDatabaseOrViewLeavesOnlyTheInternalMapping() throws Exception {
        // noview.nsf exists but lacks GadgetProxyView, while nosuch.nsf does not exist; both are
        // expected to give only /Internal.
        Database noView = NotesFactory.createSession().getDatabase(null, "noview.nsf", true);
        for (String dbName : new String[] { "nosuch.nsf", "noview.nsf" }) {
            String xml = new Provider(dbName).rules();
            assertEquals(xml, 1, count(xml, "<proxy:mapping "));
            assertTrue(xml, xml.contains("<proxy:mapping contextpath=\"/Internal\">"));
        }
        noView.remove();
    }

    @Test
    public void modifiedOnACountChangeOrNewerTimes() throws Exception {
        Document gadget = doc("Form", "GadgetProxy", "gadgetURL", "http://gadgets.example.com/a.xml");
        // Two providers over one database; each rules call refreshes that provider's state.
        Provider first = new Provider("proxyrules.nsf");
        Provider second = new Provider("proxyrules.nsf");
        first.rules();
        second.rules();
        // Same data on both sides, so no change is reported.
        assertFalse(first.getProxyConfigState().isModified(second.getProxyConfigState()));

        // A new document changes the count, which counts as modified.
        doc("Form", "GadgetProxy", "gadgetURL", "http://gadgets.example.com/b.xml");
        second.rules();
        assertTrue(first.getProxyConfigState().isModified(second.getProxyConfigState()));

        first.rules();
        // Editing a document gives newer times; the change is expected to show only when compared
        // with the newer state as argument, not the other way round.
        gadget.replaceItemValue("ProxyEnabled", "true");
        second.rules();
        assertTrue(first.getProxyConfigState().isModified(second.getProxyConfigState()));
        assertFalse(second.getProxyConfigState().isModified(first.getProxyConfigState()));

        first.rules();
        // A change to the metadata profile document is expected to count as a modification too.
        db.getProfileDocument(ProxyRulesXMLProvider.METADATA_DOC_NAME, ProxyRulesXMLProvider.PROFILE_DOC_USER)
            .replaceItemValue("CurrentMetaData", "timeout=30;");
        second.rules();
        assertTrue(first.getProxyConfigState().isModified(second.getProxyConfigState()));
    }
}
