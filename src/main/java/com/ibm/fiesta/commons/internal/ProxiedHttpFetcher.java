package com.ibm.fiesta.commons.internal;

import com.google.common.base.Joiner;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.ibm.fiesta.commons.PerformanceUtils;
import com.ibm.mashups.proxy.AjaxProxyServiceHome;
import com.ibm.mashups.proxy.exceptions.AjaxProxyServiceHomeException;
import com.ibm.rcp.toolbox.internal.stores.CapabilitiesRegistry;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.common.uri.Uri;
import org.apache.shindig.gadgets.GadgetException;
import org.apache.shindig.gadgets.http.HttpFetcher;
import org.apache.shindig.gadgets.http.HttpRequest;
import org.apache.shindig.gadgets.http.HttpResponse;
import org.apache.shindig.gadgets.http.HttpResponseBuilder;

/**
 * HttpFetcher that performs all fetches through connections created by the Ajax proxy service.
 */
@Singleton
public class ProxiedHttpFetcher implements HttpFetcher {

  private final static String CLASS_NAME = ProxiedHttpFetcher.class.getName();
  private final static Logger LOG = Logger.getLogger(CLASS_NAME);

  /**
   * mapping for server level requests
   */
  public static final String PROXY_ANONYMOUS = "/anonymous";

  /**
   * mapping for internal requests
   */
  public static final String PROXY_INTERNAL = "/Internal";

  /**
   * The default number of seconds to cache error responses
   */
  private final static long DEFAULT_NEGATIVE_CACHE_TTL = 30L;

  /**
   * Held in seconds and written as max-age on matching 403 responses.
   */
  private long negativeCacheTtl = DEFAULT_NEGATIVE_CACHE_TTL;
  /**
   * A warning will be logged for any response slower than this. Measured in milliseconds.
   */
  private long slowResponseWarning;

  AjaxProxyServiceHome ajaxProxyServiceHome = null;

  @Inject
  public ProxiedHttpFetcher(AjaxProxyServiceHome ajaxProxyServiceHome) {
    this.ajaxProxyServiceHome = ajaxProxyServiceHome;
    // Defaults the threshold to 10 seconds. An injected setting can overwrite it after
    // construction.
    this.setSlowResponseWarning(PerformanceUtils.DEFAULT_SLOW_RESPONSE_WARNING);
  }

  /**
   * Set the negative cache TTL, in milliseconds. It is stored in seconds.
   */
  @Inject(optional = true)
  public void setNegativeCacheTTL(@Named("shindig.cache.http.negativeCacheTtl")
  long ttlMillis) {
    // Integer division, e.g. 30000 ms gives 30 s. Any value under 1000 ms gives 0.
    negativeCacheTtl = ttlMillis / 1000;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HttpResponse fetch(HttpRequest request) throws GadgetException {

    if (LOG.isLoggable(Level.FINER)) {
      LOG.entering(CLASS_NAME, "fetch", toLogString(request));
    }

    HttpURLConnection conn = null;
    HttpResponse response = null;

    // Validated outside the try, so that its status 400 is not rewrapped as a 500.
    Uri uri = validateRequest(request);
    try {
      URL url = new URL(uri.toString());
      conn = getUrlConnection(url, request);
      String method = request.getMethod();
      conn.setRequestMethod(method);
      conn.setInstanceFollowRedirects(request.getFollowRedirects());

      // Pull the keyset out for quick access.
      Set<Map.Entry<String, List<String>>> headers = request.getHeaders().entrySet();
      for (Map.Entry<String, List<String>> entry : headers) {
        String name = entry.getKey();
        List<String> values = entry.getValue();
        if (values != null) {
          // All values of a header are joined with commas into one request property. Headers whose
          // value list is null are skipped.
          conn.addRequestProperty(name, Joiner.on(',').join(values));
        }
      }

      if ("POST".equals(method) || "PUT".equals(method)) {
        // setDoOutput must be called before getOutputStream. Only POST and PUT send a body, and it
        // is fully written and closed before connect.
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        if (os != null) {
          IOUtils.copy(request.getPostBody(), os);
          IOUtils.closeQuietly(os);
        }
      }

      // The timing covers connect() only; any body written above is not included.
      long start = System.currentTimeMillis();
      conn.connect();
      long latency = (System.currentTimeMillis() - start);

      PerformanceUtils.profile(LOG, uri.toString(), latency, slowResponseWarning, CLASS_NAME, "fetch");

      // The body is read here, before the finally block disconnects.
      response = makeResponse(conn);
    } catch (Throwable t) {
      GadgetException ge = new GadgetException(GadgetException.Code.INTERNAL_SERVER_ERROR, t);
      LOG.throwing(CLASS_NAME, "fetch", ge);
      throw ge;
    } finally {
      // Close all streams and clean up.
      if (conn != null) {
        // Runs on both success and failure, after the response body has already been copied.
        conn.disconnect();
      }
    }

    // The response is non-null here because every failure path throws.
    if (LOG.isLoggable(Level.FINER)) {
      LOG.exiting(CLASS_NAME, "fetch", toLogEntry(response));
    }
    return response;
  }

  /**
   * Rejects a null request, a null URI, or a URI lacking authority or scheme, each with status
   * 400.
   */
  private Uri validateRequest(HttpRequest request) throws GadgetException {
    if (request == null) {
      throw new GadgetException(GadgetException.Code.INVALID_USER_DATA, "Request is null", 400);
    }
    Uri uri = request.getUri();
    if (uri == null) {
      throw new GadgetException(GadgetException.Code.INVALID_USER_DATA, "uri is null", 400);
    }
    if (uri.getAuthority() == null || uri.getAuthority().length() == 0) {
      throw new GadgetException(GadgetException.Code.INVALID_USER_DATA, "No domain : " + uri, 400);
    }
    if (uri.getScheme() == null || uri.getScheme().length() == 0) {
      throw new GadgetException(GadgetException.Code.INVALID_USER_DATA, "No schema : " + uri, 400);
    }
    return uri;
  }

  /**
   * Builds an HttpResponse using the results in the HttpURLConnection. Subclasses may want to override.
   * 
   * @param conn The connection that has the results
   * @return An HttpResponse
   * @throws IOException From connection call errors
   */
  protected HttpResponse makeResponse(HttpURLConnection conn) throws IOException {

    HttpResponseBuilder builder = new HttpResponseBuilder();

    // getHeaderFields may return null, so guard against it.
    if (conn.getHeaderFields() != null) {
      for (final Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
        if (entry.getValue() != null && !entry.getValue().isEmpty()) {
          // Only the first value of each header is kept. Entries with null or empty value lists
          // are skipped.
          builder.addHeader(entry.getKey(), entry.getValue().get(0));
        }
      }
    }

    int responseCode = conn.getResponseCode();
    builder.setHttpStatusCode(responseCode);

    // Bad response codes cause the stream to be retrieved
    // from a different place.
    if (responseCode < 400) {
      builder.setResponse(toByteArray(conn.getInputStream()));
    } else {
      builder.setResponse(toByteArray(conn.getErrorStream()));

      // Only responses with status 400 or above pass through updateErrorState.
      builder = updateErrorState(builder);
    }
    return builder.create();
  }

  protected byte[] toByteArray(InputStream is) throws IOException {
    if (is == null) {
      // On certain conditions there is no content body sent.
      return new byte[0];
    }
    // Uses a 16 KB read buffer and the same initial output capacity.
    ByteArrayOutputStream output = new ByteArrayOutputStream(16 * 1024);
    byte[] buffer = new byte[16 * 1024];
    try {
      int n = -1;
      while ((n = is.read(buffer)) != -1) {
        output.write(buffer, 0, n);
      }
    } catch (EOFException e) {
      // An EOFException ends the read normally only when nothing is available and the message is
      // null or exactly the text checked. The bytes read so far are then returned; any other
      // EOFException propagates.
      if (is.available() == 0
          && (e.getMessage() == null || e.getMessage().equals("EOFException not expected here"))) {
        // If there are more bytes to be read is.available() will return > 0
        LOG.logp(Level.FINER, CLASS_NAME, "toByteArray", "EOFException: ", e);
      } else {
        throw e;
      }
    } finally {
      // The input stream is closed whether reading succeeded or failed.
      is.close();
      output.flush();
      output.close();
    }
    return output.toByteArray();
  }

  /**
   * Get a connection from the Ajax proxy service mapped for the request.
   * 
   * @param url The URL to connect to
   * @param request The request being fetched
   * @return A URLConnection that can be used to process the request
   * @throws AjaxProxyServiceHomeException
   * @throws IOException If the connection cannot be established
   */
  protected HttpURLConnection getUrlConnection(URL url, HttpRequest request) throws IOException,
      AjaxProxyServiceHomeException {

    LOG.entering(CLASS_NAME, "getUrlConnection", new Object[] { url, request });

    HttpURLConnection connection = null;

    String entry = null;
    String entryPath = null;

    // The internal flag takes precedence over any security token.
    if (request.isInternalRequest()) {
      /**
       * If the request is internal (ie. for preloaded social resources), use the internal proxy mapping
       */
      entry = PROXY_INTERNAL;
      entryPath = PROXY_INTERNAL;
    } else {
      /**
       * Direct mapping from the gadget source host name to the proxy mapping entry
       */
      SecurityToken token = request.getSecurityToken();
      // Requests without a token, or with an empty app URL, use the anonymous mapping.
      if (token == null || StringUtils.isEmpty(token.getAppUrl())) {
        entry = PROXY_ANONYMOUS;
        entryPath = PROXY_ANONYMOUS;
      } else {
        Uri uri = CapabilitiesRegistry.buildURIForCompare(token.getAppUrl());
        entry = uri.toString();
        entryPath = "/" + URLEncoder.encode(entry, "UTF-8");
      }
    }

    // The URL passes through StringFilter before it is logged.
    if (LOG.isLoggable(Level.CONFIG))
      LOG.logp(Level.CONFIG, CLASS_NAME, "getUrlConnection", "Mapping: {0}\nURL: {1}", new Object[] { entry,
          StringFilter.filter(request.getUri().toString()) });

    long start = System.currentTimeMillis();
    // The proxy service is looked up by entryPath on every fetch.
    connection = getAjaxProxyServiceHome().getAjaxProxyService(entryPath).createConnection(url);
    long latency = (System.currentTimeMillis() - start);

    if (LOG.isLoggable(Level.FINEST)) {
      LOG.logp(Level.FINEST, CLASS_NAME, "getUrlConnection", "It took " + latency
          + " ms to create the URL Connection from the Ajax Proxy Service.");
    }
    LOG.exiting(CLASS_NAME, "getUrlConnection", connection);

    return connection;
  }

  protected AjaxProxyServiceHome getAjaxProxyServiceHome() throws AjaxProxyServiceHomeException {

    // Throws instead of returning null when no home was injected. fetch then wraps the exception
    // as a GadgetException.
    if (ajaxProxyServiceHome == null) {
      throw new AjaxProxyServiceHomeException("The home provider is not configured");
    }

    return ajaxProxyServiceHome;

  }

  /**
   * Update error state of the HTTP response
   * 
   * @param builder An HttpResponseBuilder
   * @return The updated response builder
   */
  protected HttpResponseBuilder updateErrorState(HttpResponseBuilder builder) {
    // No cache headers, set negative 403 cache TTL
    if (builder.getHttpStatusCode() == 403 && builder.getHeader("Cache-Control") == null
        && builder.getHeader("Expires") == null && builder.getContent().contains(" BMWPX")) {
      // Applies only to 403 responses that carry neither Cache-Control nor Expires and whose body
      // contains the marker text. With the default TTL this yields "max-age=30".
      builder.addHeader("Cache-Control", "max-age=" + negativeCacheTtl);
    }

    return builder;
  }

  /**
   * Convert a request to a loggable string
   * 
   * @param request
   * @return a loggable string
   */
  protected String toLogString(HttpRequest request) {
    // The request text is filtered before it is logged.
    return StringFilter.filter(request.toString());
  }

  /**
   * Convert a response to a loggable string
   * 
   * @param response
   * @return a loggable string
   */
  protected String toLogEntry(HttpResponse response) {
    // Only the status code is logged, never headers or body.
    return String.valueOf(response.getHttpStatusCode());
  }

  /**
   * @param slowResponseWarning the slowResponseWarning to set
   */
  @Inject(optional = true)
  public void setSlowResponseWarning(@Named("shindig.http.client.slow-response-warning")
  long slowResponseWarning) {
    this.slowResponseWarning = slowResponseWarning;
  }
}
