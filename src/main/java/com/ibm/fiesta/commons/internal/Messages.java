/*
 * Holds localized messages: when the class loads, the static initializer has Eclipse NLS read the
 * messages bundle and put its text into each public static String field whose name matches a key,
 * so callers read text as plain fields.
 */
package com.ibm.fiesta.commons.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  /**
   * The bundle is found as messages properties files in this package, with locale variants chosen
   * by NLS.
   */
  private static final String BUNDLE_NAME = "com.ibm.fiesta.commons.internal.messages"; //$NON-NLS-1$

  /**
   * Each field name must match a bundle key exactly, so renaming a field without its key breaks
   * the lookup for that message.
   */
  public static String NoProxyConfigExtensionPoint;
  public static String NoProxyConfigExtension;
  public static String ProxyConfigClassFailure;
  public static String ProxyDBNotFound;
  public static String OldTemplate;
  public static String NotImplemented;
  public static String NotSupported;
  public static String ActivityDeprecated;
  public static String BadDataType;
  public static String CachingServlet_1;
  public static String PluginFailure;
  public static String GadgetRenderingError;

  public static String ConfigParmNotValid;
  public static String NonPublicAddressBook;
  public static String NoServerConfigViewInAddressBook;
  public static String NoConfigDocFoundInAddressBook;
  public static String ExceptionWhileLoadingConfig;
  public static String NoConfigFound;
  public static String NoHostNameMappingForServer;
  public static String UsingConfigFromDoc;
  public static String IllegalCharacters;
  public static String DisabledConfigDocFound;

  public static String URICreationExeception;
  public static String FailureReadingProxyDoc;
  public static String FailureParsingProxyRule;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * A private constructor allows static field access only.
   */
  private Messages() {
  }
}
