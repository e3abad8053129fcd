package com.ibm.fiesta.commons.internal.proxy;

import com.google.inject.Inject;
import com.ibm.fiesta.commons.internal.Messages;
import com.ibm.fiesta.commons.internal.ProxiedHttpFetcher;
import com.ibm.mm.proxy.rules.IPRule;
import com.ibm.rcp.toolbox.internal.stores.CapabilitiesRegistry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.View;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the proxy-rules XML from the gadget proxy documents of a Notes database. Subclasses name
 * the database through getDBName. The state records what the last successful read saw, so callers
 * can tell whether the database has changed since.
 */
public abstract class ProxyRulesXMLProvider extends Observable {

    private static final String                 LOG_CLASS                    = ProxyRulesXMLProvider.class.getName();
    private static final Logger                 LOGGER                       = Logger.getLogger(LOG_CLASS);

    private static final String                 GADGET_PROXY                 = "GadgetProxy";
    private static final String                 GADGET_PROXY_VIEW            = "GadgetProxyView";
    public static final String                  METADATA_DOC_NAME            = "gadgetproxymetadata";
    public static final String                  PROFILE_DOC_USER             = "toolbox_metadatauniquekey";

    private static final String                 GADGET_URL                   = "gadgetURL";
    private static final String                 GADGET_PROXY_ENABLED         = "ProxyEnabled";
    private static final String                 GADGET_POLICIES              = "currentPolicies";
    private static final String                 GADGET_ALLOW_LIST            = "allowlist";
    private static final String                 GADGET_DENY_LIST             = "denylist";

    private static final String                 CONTENT_PROXY_POLICIES       = "CurrentContentPolicies";
    private static final String                 CONTENT_PROXY_ALLOW_LIST     = "ContentProxyAllowList";
    private static final String                 CONTENT_PROXY_DENY_LIST      = "ContentProxyDenyList";

    private static final String                 PROXY_NS                     = "xmlns:proxy";
    private static final String                 XSI_NS                       = "xmlns:xsi";
    private static final String                 XSI_URI                      = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String                 PROXY_URI                    = "http://www.ibm.com/xmlns/prod/sw/ajax/proxy-config/1.1";
    private static final String                 PROXY_RULES                  = "proxy:proxy-rules";
    private static final String                 PROXY_MAPPING                = "proxy:mapping";
    private static final String                 CONTEXT_PATH                 = "contextpath";
    private static final String                 PROXY_POLICY                 = "proxy:policy";
    private static final String                 URL                          = "url";
    private static final String                 PROXY_ACTIONS                = "proxy:actions";
    private static final String                 PROXY_METHOD                 = "proxy:method";
    private static final String                 PROXY_HEADERS                = "proxy:headers";
    private static final String                 PROXY_HEADER                 = "proxy:header";
    private static final String                 PROXY_MIMETYPES              = "proxy:mime-types";
    private static final String                 PROXY_MIMETYPE               = "proxy:mime-type";
    private static final String                 PROXY_COOKIES                = "proxy:cookies";
    private static final String                 PROXY_COOKIE                 = "proxy:cookie";
    private static final String                 PROXY_IPFILTER               = "proxy:ipfilter";
    private static final String                 PROXY_DENY                   = "proxy:deny";
    private static final String                 PROXY_ALLOW                  = "proxy:allow";
    private static final String                 PROXY_METADATA               = "proxy:meta-data";
    private static final String                 PROXY_NAME                   = "proxy:name";
    private static final String                 PROXY_VALUE                  = "proxy:value";

    // This is where we store the state information about the current values of the DB
    private ProxyConfigState                    proxyConfigState             = new ProxyConfigState();

    /**
     * Snapshot of the database as of the last successful populateCache. All access is synchronized
     * on the instance, so the three values and the flag are read and written together.
     */
    protected static class ProxyConfigState
    {
        private static final String CLASS = ProxyConfigState.class.getName();

        // documentsLastModified is updated to the latest modified time of the documents in the database. It uses the java
        // time zero offset time for the date storage.
        private long                                      documentsLastModified       = 0L;

        // profileLastModified is updated to the latest modified time of the profile document in the database.
        private long                                      profileLastModified         = 0L;

        // The number of proxy documents that have been put into the rules XML file.
        private long                                     lastCount                   = -1L;

        /**
         * Set to true if the cache should repopulate at the next safe spot.
         */
        private boolean waitingOnRefresh = false;

        public ProxyConfigState()
        {
        }

        /**
         * Update all the state information and clear the pending refresh flag.
         * 
         * @param docLastModified - the latest modified time of the proxy documents
         * @param profileLastModified - the modified time of the profile document
         * @param count - the number of proxy documents
         */
        public synchronized void setState(final long docLastModified, final long profileLastModified, final long count)
        {
            this.documentsLastModified = docLastModified;
            this.profileLastModified = profileLastModified;
            this.lastCount = count;
            // A completed read satisfies any pending refresh request.
            this.waitingOnRefresh = false;
        }

        /**
         * Compare our version of the database with the argument version to see if there is any difference in the documents
         * 
         * @param db
         *            State to compare against
         * @return true if the document count differs or the argument State holds newer documents or a newer profile
         */
        public synchronized boolean isModified(ProxyConfigState db) {
            LOGGER.entering(CLASS, "isModified", new Object[]{this, db});
            
            boolean isModified;
            // Lock order is this instance first, then the argument.
            synchronized (db) {
    

                // lastCount starts at -1 while a real count is never below 0, so a fresh state
                // always reads as modified against the first snapshot. The count is compared for
                // any difference, so deletions are caught even though they leave no newer
                // timestamp. Times count only when newer.
                isModified = db.lastCount != lastCount // Size change of the list 
                    || db.documentsLastModified > documentsLastModified // either documents has changed   
                    || db.profileLastModified > profileLastModified; // Profile document has changed
            }
            
            

            LOGGER.exiting(CLASS, "isModified", isModified);

            return isModified;
        }

        public synchronized boolean isWaitingOnRefresh(){
            return waitingOnRefresh;
        }

        public synchronized void setWaitingOnRefresh(boolean waitingOnRefresh){
            this.waitingOnRefresh = waitingOnRefresh;
        }

        @Override
        public synchronized String toString()
        {
            StringBuilder sb = new StringBuilder(200);
            sb.append("[ProxyConfigState: count=").append(lastCount);
            sb.append(", docLastModified=").append(documentsLastModified);
            sb.append(", profileLastModified=").append(profileLastModified).append("]");
            return sb.toString();
        }
    }

    /**
     * Public and mutable; initHeaders reads it on every call, so changes to its elements show up
     * in later output.
     */
    public static final String[]                DEFAULT_HEADER_ARRAY         = {
            "User-Agent",
            "Accept*",
            "Content*",
            "Pragma",
            "Cache-Control" };

    public static final String                  SHINDIG_HEADER               = "X-Shindig*";
    private static final String                 INCLUDE_DEFAULT_HEADERS      = "[default]";
    private static final char                   POLICY_SEPARATOR             = '=';
    private static final String                 PROPERTY_SEPARATOR           = ";";
    private static final String                 VALUE_SEPARATOR              = ",";

    @Inject
    public ProxyRulesXMLProvider()
    {
    }

    public abstract String getDBName() throws Throwable;
    

    protected ProxyConfigState getProxyConfigState(){
        return proxyConfigState;
    }

    /**
     * Gets the proxy rules as a Source from the proxy configuration database.
     * 
     * @return A Source containing the proxy rules
     */
    public synchronized Source getProxyRules() { 
        LOGGER.entering(LOG_CLASS, "getProxyRules");
        Map<String, GadgetProxyConfig> gadgetMap = new HashMap<String, GadgetProxyConfig>();
        Map<String, String> metaData = new HashMap<String, String>();

        // Create the Proxy Rules Cache and Retrieve the Proxy Rules XML
        populateCache(gadgetMap, metaData);
        Source source = generateXML(gadgetMap, metaData);

        LOGGER.exiting(LOG_CLASS, "getProxyRules");
        return source;
    }

    private Source generateXML(Map<String, GadgetProxyConfig> gadgetMap, Map<String, String> metaData)
    {
        final String methodName = "generateXML";
        DOMSource source = null;

        try
        {
            // Get a DocumentBuilderFactory to create our configuration document object
            Document proxyConfigDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            // Generate the appropriate namespaces
            Element proxyConfigElement = proxyConfigDoc.createElement(PROXY_RULES);
            proxyConfigElement.setAttribute(XSI_NS, XSI_URI);
            proxyConfigElement.setAttribute(PROXY_NS, PROXY_URI);
            proxyConfigDoc.appendChild(proxyConfigElement);

            // Now populate the configuration document using the defined policies stored
            // in gadgetMap and the metadata stored in the metaData map
            for (GadgetProxyConfig gadgetProxy : gadgetMap.values())
            {
                // Create a mapping node
                Element mappingElement = proxyConfigDoc.createElement(PROXY_MAPPING);
                
                // Test the gadget to see if it falls under the special rule for all anonymous requests
                String gaduri = gadgetProxy.getGadgetURI(); 
                if(! gaduri.equals(ProxiedHttpFetcher.PROXY_ANONYMOUS)){
                	// URL-encode the gadget URI to use it as the context path
                	gaduri = "/"+URLEncoder.encode(gadgetProxy.getGadgetURI(), "UTF-8");
                }
                mappingElement.setAttribute(CONTEXT_PATH, gaduri);
                proxyConfigElement.appendChild(mappingElement);

                // Iterate through the policies of the current gadget, populating the mapping node we've created
                for (ProxyPolicy policy : gadgetProxy.getPolicies())
                {
                    Element policyElement = proxyConfigDoc.createElement(PROXY_POLICY);
                    policyElement.setAttribute(URL, policy.getURL().toString());
                    mappingElement.appendChild(policyElement);

                    Element actionsElement = proxyConfigDoc.createElement(PROXY_ACTIONS);
                    policyElement.appendChild(actionsElement);
                    // Actions and headers are always written. Mime types and cookies appear only
                    // when non-empty.
                    createTextNodes(policy.getActions(), proxyConfigDoc, actionsElement, PROXY_METHOD);

                    String[] headerArray = initHeaders(policy.getHeaders());
                    Element headersElement = proxyConfigDoc.createElement(PROXY_HEADERS);
                    policyElement.appendChild(headersElement);
                    createTextNodes(headerArray, proxyConfigDoc, headersElement, PROXY_HEADER);

                    if (policy.getMimeTypes().length > 0)
                    {
                        Element mimeTypesElement = proxyConfigDoc.createElement(PROXY_MIMETYPES);
                        policyElement.appendChild(mimeTypesElement);
                        createTextNodes(policy.getMimeTypes(), proxyConfigDoc, mimeTypesElement, PROXY_MIMETYPE);
                    }
                    if (policy.getCookies().length > 0)
                    {
                        Element cookiesElement = proxyConfigDoc.createElement(PROXY_COOKIES);
                        policyElement.appendChild(cookiesElement);
                        createTextNodes(policy.getCookies(), proxyConfigDoc, cookiesElement, PROXY_COOKIE);
                    }
                }

                // Process the IP filters
                String[] allowList = gadgetProxy.getAllowList();
                String[] denyList = gadgetProxy.getDenyList();

                // The filter appears only when some list is non-empty, with deny entries written
                // before allow entries.
                if ((denyList.length > 0) || (allowList.length > 0))
                {
                    Element ipFilterElement = proxyConfigDoc.createElement(PROXY_IPFILTER);
                    mappingElement.appendChild(ipFilterElement);
                    createTextNodes(denyList, proxyConfigDoc, ipFilterElement, PROXY_DENY);
                    createTextNodes(allowList, proxyConfigDoc, ipFilterElement, PROXY_ALLOW);
                }
            }

            // Now process the metadata map and add it to the configuration document
            appendMetaData(proxyConfigDoc, metaData);

            source = new DOMSource(proxyConfigDoc);
        } catch (ParserConfigurationException pcE)
        {
            LOGGER.logp(Level.WARNING, LOG_CLASS, methodName, pcE.getMessage());
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
        	 LOGGER.logp(Level.WARNING, LOG_CLASS, methodName, unsupportedEncodingException.getMessage());
		}

        LOGGER.exiting(LOG_CLASS, methodName);

        return source;
    }

    /**
     * Fills the proxy configuration cache with a list of gadgets and the proxy
     * policies and configuration file headers.
     * 
     * @param gadgetMap Map of gadget/proxy policies that is filled
     * @param metaData Map that is filled with name/value pairs
     */
    protected void populateCache(Map<String, GadgetProxyConfig> gadgetMap, Map<String, String> metaData)
    {
        LOGGER.entering(LOG_CLASS, "populateCache");

        Session session = null;
        try
        {
            // Every Notes call on this thread must lie between sinitThread and stermThread. The
            // session is recycled in finally before the thread is terminated.
            NotesThread.sinitThread();
            session = NotesFactory.createSession();

            Database db = null;
            lotus.domino.Document doc = null;
            View view = null;

            String dbName = getDBName();         
            
            db = session.getDatabase(null, dbName, false);
            if ((db != null) && (db.isOpen()))
            {
                  // The set of gadget proxy documents is a snapshot of the proxy database at one point in time.
                long docLastModifiedTime = 0L;
                long profileLastModifiedTime = 0L;
                long proxyDocCount = 0L;

                // Clear out the gadget Map and the metaData map prior to trying to populate the cache
                gadgetMap.clear();
                metaData.clear();

                // Locate the view that contains the gadget proxy policies
                view = db.getView(GADGET_PROXY_VIEW);
                if (view != null)
                {
                    for (doc = view.getFirstDocument(); doc != null;)
                    {

                        // only accept documents that match GADGET_PROXY. If there are other form types on the db then skip them
                        if (doc.getItemValueString("Form").equalsIgnoreCase(GADGET_PROXY)){
                            // Counted before parsing, so disabled or unreadable gadget documents
                            // still count. Adding or removing one therefore shows up in
                            // isModified.
                            proxyDocCount++;
                            long modifiedTime = doc.getLastModified().toJavaDate().getTime();
                            if(modifiedTime > docLastModifiedTime){
                                docLastModifiedTime = modifiedTime;
                            }

                            GadgetProxyConfig[] gadgetProxies = createGadgetProxyConfig(doc);

                            for (GadgetProxyConfig gadget : gadgetProxies)
                            {
                                if (gadget != null)
                                {
                                    GadgetProxyConfig current = gadgetMap.get(gadget.getGadgetURI());
                                    if (current == null)
                                    {
                                        // this is the first entry of the gadget, add the entry
                                        gadgetMap.put(gadget.getGadgetURI(), gadget);
                                    } else
                                    {
                                        // A gadget URI seen in several documents ends up as one
                                        // config.
                                        current.merge(gadget);
                                    }
                                }
                            }
                        }
                        // The next document is fetched before the current one is recycled, because
                        // getNextDocument needs the live handle of the current one.
                        lotus.domino.Document nextDoc = view.getNextDocument(doc);
                        doc.recycle();
                        doc = nextDoc;
                    }
                    
                    doc = db.getProfileDocument(METADATA_DOC_NAME, PROFILE_DOC_USER);
                    if (doc != null)
                    {
                        profileLastModifiedTime = doc.getLastModified().toJavaDate().getTime();
                        Vector<String> currentMetaData = doc.getItemValue("CurrentMetaData");

                        for (String token : currentMetaData)
                        {
                            // Each entry is expected as "name=value" with ';' anywhere being
                            // discarded. For example, "timeout=30;" gives timeout -> 30. Only the
                            // text between the first and second '=' is kept as the value. An entry
                            // with no '=' throws, the outer catch ends the read, and the state is
                            // left unchanged.
                            token = token.replace(";", "");
                            String[] nameValuePair = token.split("=");
                            metaData.put(nameValuePair[0], nameValuePair[1]);
                        }
                    }
                    // Reached only when the view exists. A missing view or database leaves the
                    // previous state in place.
                    getProxyConfigState().setState(docLastModifiedTime, profileLastModifiedTime, proxyDocCount);
                } else
                {
                    String errmsg = NLS.bind(Messages.OldTemplate, dbName);
                    LOGGER.logp(Level.SEVERE, LOG_CLASS, "populateCache", errmsg);
                }

            } else
            {
                String errmsg = NLS.bind(Messages.ProxyDBNotFound, dbName);
                LOGGER.logp(Level.SEVERE, LOG_CLASS, "populateCache", errmsg);
            }

        } catch (Throwable th)
        {
            LOGGER.logp(Level.WARNING, LOG_CLASS, "populateCache", th.getMessage());
        } finally
        {
            if (session != null)
            {
                try
                {
                    session.recycle();
                } catch (NotesException notesException)
                {
                    LOGGER.logp(Level.WARNING, LOG_CLASS, "populateCache", notesException.getMessage());
                }
            }

            NotesThread.stermThread();
        }
        
        String[] internal = new String[0];
        String internalURI;
        try {
            // add a policy allowing GET and POST to any URL for internal requests
            internalURI = ProxiedHttpFetcher.PROXY_INTERNAL.substring(1);
            GadgetProxyConfig internalGadget = new GadgetProxyConfig(internalURI);
            // Only the actions are filled; the empty arrays leave headers to the defaults in
            // initHeaders and omit the mime-type and cookie elements.
            internalGadget.addPolicy(new URI("*"), new String[]{"GET", "POST"}, internal, internal, internal);
            gadgetMap.put(internalGadget.getGadgetURI(), internalGadget);
        } catch (URISyntaxException e) {
            // Do nothing - not possible.
        }
        LOGGER.exiting(LOG_CLASS, "populateCache");
    }

    /**
     * Creates a set of elements as children of a parent node, using a specified 
     * element name, and string array for generating values.
     * 
     * @param elements String array of values to be used as child values
     * @param doc The Document object for the gadget configuration
     * @param parent The Element to be used as the parent for the new elements
     * @param elementName The name of the elements to be created
     */
    private void createTextNodes(String[] elements, Document doc, Element parent, String elementName)
    {
        // One child per value, in array order; an empty array adds nothing.
        for (String value : elements)
        {
            Element elem = doc.createElement(elementName);
            parent.appendChild(elem);
            elem.appendChild(doc.createTextNode(value));
        }
    }

    /**
     * Populates the configuration XML, based on the map of parsed
     * metadata values.
     * 
     * @param doc The Document object for the gadget configuration
     * @param metaData The map of name/value pairs to be used
     */
    private void appendMetaData(Document doc, Map<String, String> metaData)
    {
        Element root = doc.getDocumentElement();

        for (Iterator<Entry<String, String>> i = metaData.entrySet().iterator(); i.hasNext();)
        {
            Entry<String, String> entry = i.next();
            generateNameValuePairs(doc, root, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Generates a set of name/value pairs.
     * 
     * @param doc The Document object for the gadget configuration
     * @param parent The Element to be used as the parent for the new elements
     * @param name The metadata name
     * @param value The metadata value
     */
    private void generateNameValuePairs(Document doc, Element parent, String name, String value)
    {
        Element nameValue = doc.createElement(PROXY_METADATA);
        parent.appendChild(nameValue);

        Element nameElement = doc.createElement(PROXY_NAME);
        nameValue.appendChild(nameElement);
        nameElement.appendChild(doc.createTextNode(name));

        Element valueElement = doc.createElement(PROXY_VALUE);
        nameValue.appendChild(valueElement);
        valueElement.appendChild(doc.createTextNode(value));
    }

    /**
     * If the header includes the default header indicator string, this method
     * indicates that we should modify the list of headers by adding in the 
     * default headers.  This is initiated if the headers array contains the
     * String "[default]".
     * 
     * @param headers String array of header values
     * @return A modified set of headers based on the template rules
     */
    private String[] initHeaders(String[] headers)
    {
        ArrayList<String> al = new ArrayList<String>(Arrays.asList(headers));

        if (al.size() == 0)
        {
            al.add(SHINDIG_HEADER);
            al.addAll(Arrays.asList(DEFAULT_HEADER_ARRAY));

        } else if (!al.contains("*"))
        {
            if (al.contains(INCLUDE_DEFAULT_HEADERS))
            {
                // remove(Object) drops only the first "[default]".
                al.remove(INCLUDE_DEFAULT_HEADERS);
                for (String header : DEFAULT_HEADER_ARRAY)
                {
                    if (!al.contains(header))
                    {
                        al.add(header);
                    }
                }
            }
            // Appended whether or not the list already holds it.
            al.add(SHINDIG_HEADER);
        }

        return al.toArray(new String[al.size()]);
    }

    /**
     * Creates a set of proxy policies, based on a document containing proxy configuration information.
     * The first policy describes the gadget itself. The second holds the content
     * proxy rules, mapped to "/anonymous".
     * 
     * @param gadgetProxyConfigDoc Document containing the proxy configuration info
     * @return An array of GadgetProxyConfig objects
     */
    private GadgetProxyConfig[] createGadgetProxyConfig(lotus.domino.Document gadgetProxyConfigDoc)
    {
        LOGGER.entering(LOG_CLASS, "createGadgetProxyConfig");
        GadgetProxyConfig anonPolicy = null;
        GadgetProxyConfig policy = null;
        String gadgetId = null;
        try
        {
            gadgetId = gadgetProxyConfigDoc.getItemValueString(GADGET_URL);

            // Strip away leading and trailing spaces from the GADGET_URL string if they exist...

            if (gadgetId != null)
            {
                gadgetId = gadgetId.trim();
                // if the gadget has no value then leave both policies null so that we don't 
                // have storage entry of a gadget with no name.
                if(gadgetId.length() != 0){
                    gadgetId = CapabilitiesRegistry.buildURIForCompare(gadgetId.trim()).toString();

                    // Check if the gadget is supposed to be proxied
                    String proxyEnabled = null;
                    // A missing ProxyEnabled item means enabled. Any present value other than
                    // "true" (case-insensitive) disables the gadget.
                    if(gadgetProxyConfigDoc.hasItem(GADGET_PROXY_ENABLED)){
                        proxyEnabled = gadgetProxyConfigDoc.getItemValueString(GADGET_PROXY_ENABLED);
                    }

                    // Only process the proxy entries if there is no proxy enabled value at all 
                    // or if there is an enabled value and it is set to true
                    if ( (proxyEnabled == null) || Boolean.parseBoolean(proxyEnabled) ) {
                        policy = new GadgetProxyConfig(gadgetId);
                        // Update the gadget policy rules
                        update(policy, gadgetProxyConfigDoc.getItemValue(GADGET_POLICIES), gadgetProxyConfigDoc.getItemValue(GADGET_ALLOW_LIST), gadgetProxyConfigDoc.getItemValue(GADGET_DENY_LIST) );
                        // Update the non-gadget policy rules
                        anonPolicy = new GadgetProxyConfig(ProxiedHttpFetcher.PROXY_ANONYMOUS); 
                        update(anonPolicy, gadgetProxyConfigDoc.getItemValue(CONTENT_PROXY_POLICIES), gadgetProxyConfigDoc.getItemValue(CONTENT_PROXY_ALLOW_LIST), gadgetProxyConfigDoc.getItemValue(CONTENT_PROXY_DENY_LIST) );
                    }else LOGGER.logp(Level.FINER, LOG_CLASS, "createGadgetProxyConfig", "Skipping gadget {0} since proxy enabled is false", gadgetId);
                }
            }
        } catch (Throwable th)
        {
            policy = null;
            anonPolicy = null;
            LOGGER.logp(Level.WARNING, LOG_CLASS, "createGadgetProxyConfig", NLS.bind(Messages.FailureReadingProxyDoc, gadgetId), th);
        }    
        
        // Always two slots, and either may be null. Both are null when the URL is blank, when
        // proxying is disabled, or when anything failed. Callers must skip nulls.
        GadgetProxyConfig[] configs = new GadgetProxyConfig[] {policy, anonPolicy};
        if(LOGGER.isLoggable(Level.FINER)){
            LOGGER.exiting(LOG_CLASS, "createGadgetProxyConfig", Arrays.toString(configs)); // $NON-NLS-1$
        }
        return configs;
    }
    
    private void update(GadgetProxyConfig gadgetConfig, Vector<String> policyVecs, Vector<String> allowlistVec, Vector<String> denylistVec) throws IOException {
        if(LOGGER.isLoggable(Level.FINER)){
            LOGGER.entering(LOG_CLASS, "update", new Object[]{gadgetConfig, policyVecs, allowlistVec, denylistVec});
        }
        URI urlPattern;
        if (policyVecs != null)
        {
            for (String policyStr : policyVecs)
            {
                try
                {
                    int separator = policyStr.lastIndexOf(POLICY_SEPARATOR);

                    if (separator == -1)
                    {
                        LOGGER.logp(Level.WARNING, LOG_CLASS, "update", Messages.FailureParsingProxyRule, new Object[] { policyStr, gadgetConfig.getGadgetURI() });

                    } else
                    {
                        urlPattern = new URI(policyStr.substring(0, separator));

                        // The details are four ';'-terminated sections of ','-separated values
                        String policyDetails = policyStr.substring(separator + 1);
                        // Each section must end with ';'. Text after the last ';' is dropped.
                        // Fewer than four sections leave nulls, and more than four overrun the
                        // array. Either way the exception is caught below, and only this rule is
                        // skipped.
                        String[] propertyArr = new String[4];
                        int propSeparator = policyDetails.indexOf(PROPERTY_SEPARATOR);
                        int i = 0;
                        while (propSeparator != -1)
                        {
                            propertyArr[i] = policyDetails.substring(0, propSeparator);
                            policyDetails = policyDetails.substring(propSeparator + 1);
                            propSeparator = policyDetails.indexOf(PROPERTY_SEPARATOR);
                            i++;
                        }

                        // Sections are passed in order: actions, headers, mime types, cookies.
                        // These match the getters that generateXML reads.
                        gadgetConfig.addPolicy(urlPattern,
                                               propertyArr[0].split(VALUE_SEPARATOR),
                                               propertyArr[1].split(VALUE_SEPARATOR),
                                               propertyArr[2].split(VALUE_SEPARATOR),
                                               propertyArr[3].split(VALUE_SEPARATOR));
                    }
                } catch (Throwable t)
                {
                    // A bad rule is logged and skipped, so the other rules of the same document
                    // still apply.
                    LOGGER.logp(Level.WARNING, LOG_CLASS, "update", NLS.bind(Messages.FailureParsingProxyRule, new Object[] { policyStr, gadgetConfig.getGadgetURI() }), t);
                }
            }
        }
        if (allowlistVec != null && !allowlistVec.isEmpty())
        {
            // prevalidate throws on the first invalid address. That exception leaves update, and
            // createGadgetProxyConfig then discards both configs for the document.
            gadgetConfig.addToAllowList(prevalidate(allowlistVec.toArray(new String[allowlistVec.size()])));
        }

        if (denylistVec != null && !denylistVec.isEmpty())
        {
            gadgetConfig.addToDenyList(prevalidate(denylistVec.toArray(new String[denylistVec.size()])));
        }
        LOGGER.exiting(LOG_CLASS, "update", gadgetConfig);
    }

    // Builds an IPRule for each address so that invalid entries throw
    private String[] prevalidate(String[] ips) throws IOException {

        for (String addr : ips) {
            new IPRule(addr, IPRule.Mode.deny);
        }

        return ips;
    }

}
