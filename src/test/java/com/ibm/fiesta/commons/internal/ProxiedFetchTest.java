package com.ibm.fiesta.commons.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.name.Names;
import com.ibm.fiesta.commons.Records;
import com.ibm.mashups.proxy.AjaxProxyService;
import com.ibm.mashups.proxy.AjaxProxyServiceHome;
import com.ibm.mashups.proxy.exceptions.AjaxProxyServiceHomeException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.shindig.auth.AnonymousSecurityToken;
import org.apache.shindig.common.uri.Uri;
import org.apache.shindig.config.BasicContainerConfig;
import org.apache.shindig.config.ContainerConfig;
import org.apache.shindig.gadgets.GadgetException;
import org.apache.shindig.gadgets.http.HttpFetcher;
import org.apache.shindig.gadgets.http.HttpRequest;
import org.apache.shindig.gadgets.http.HttpResponse;
import org.apache.shindig.gadgets.http.RequestPipeline;
import org.apache.shindig.gadgets.preload.PipelinedDataPreloader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ProxiedHttpFetcher and InternalPipelinedDataPreloader, bound as the gadget server binds them,
 * against a server on 127.0.0.1.
 */
public class ProxiedFetchTest {

  private static final Logger FETCHER_LOG = Logger.getLogger(ProxiedHttpFetcher.class.getName());
  /**
   * Mapping paths in fetch order, shared by all tests and never cleared, so tests read only the
   * last one.
   */
  private static final List<String> MAPPINGS = new CopyOnWriteArrayList<String>();
  private static HttpServer server;
  private static Injector injector;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 takes any free port; request reads the real one back from the server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // GET with X-Test "one" and no body gives "GET one "; getFirst returns null for a missing
      // header, which shows as "null".
      String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
          + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
      int status = 200;
      if (path.startsWith("/forbidden")) {
        status = 403;
        // Only the "BMWPX" body is expected to get the negative-cache Cache-Control;
        // "/forbidden/plain" gets "Denied" and none.
        body = path.endsWith("plain") ? "Denied" : "Denied BMWPX";
        if (path.endsWith("cached")) {
          exchange.getResponseHeaders().add("Cache-Control", "private");
        }
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("X-Path", path);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();

    injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(HttpFetcher.class).to(ProxiedHttpFetcher.class);
        bind(PipelinedDataPreloader.class).to(InternalPipelinedDataPreloader.class);
        bind(ContainerConfig.class).to(BasicContainerConfig.class);
        // In milliseconds; the test expects it as max-age=60 seconds.
        bindConstant().annotatedWith(Names.named("shindig.cache.http.negativeCacheTtl")).to("60000");
        // Records the mapping that each fetch asks the proxy service for.
        bind(AjaxProxyServiceHome.class).toInstance(new AjaxProxyServiceHome() {
          @Override
          public AjaxProxyService getAjaxProxyService(String entryPath) throws AjaxProxyServiceHomeException {
            MAPPINGS.add(entryPath);
            // The real service is still returned; the override only records the path.
            return super.getAjaxProxyService(entryPath);
          }
        });
      }

      @Provides
      RequestPipeline pipeline(HttpFetcher fetcher) {
        return fetcher::fetch;
      }
    });
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  private static HttpRequest request(String path) {
    return new HttpRequest(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path));
  }

  private static HttpResponse fetch(HttpRequest request) throws GadgetException {
    return injector.getInstance(HttpFetcher.class).fetch(request);
  }

  private static String lastMapping() {
    // Throws IndexOutOfBoundsException when no fetch has been recorded yet.
    return MAPPINGS.get(MAPPINGS.size() - 1);
  }

  @Test
  public void getAndPostWithABody() throws Exception {
    HttpResponse get = fetch(request("/get").addHeader("X-Test", "one"));
    assertEquals(200, get.getHttpStatusCode());
    assertEquals("/get", get.getHeader("X-Path"));
    assertEquals("GET one ", get.getResponseAsString());

    HttpResponse post = fetch(request("/post").setMethod("POST").setPostBody("a=1&b=2".getBytes(StandardCharsets.UTF_8)));
    assertEquals(200, post.getHttpStatusCode());
    // No X-Test header on this request, so its echo shows "null".
    assertEquals("POST null a=1&b=2", post.getResponseAsString());
  }

  @Test
  public void forbiddenByTheProxyGetsTheNegativeCacheTtl() throws Exception {
    HttpResponse denied = fetch(request("/forbidden"));
    assertEquals(403, denied.getHttpStatusCode());
    assertEquals("Denied BMWPX", denied.getResponseAsString());
    // 60000 ms divided by 1000 gives max-age=60.
    assertEquals("max-age=60", denied.getHeader("Cache-Control"));
    // A Cache-Control the server already sent is kept; the plain denial without the marker gets
    // none.
    assertEquals("private", fetch(request("/forbidden/cached")).getHeader("Cache-Control"));
    assertNull(fetch(request("/forbidden/plain")).getHeader("Cache-Control"));
  }

  @Test
  public void uriWithoutHostGivesStatus400() {
    try {
      // A URI with no host is expected to fail with status 400 rather than be fetched.
      fetch(new HttpRequest(Uri.parse("/relative")));
      fail();
    } catch (GadgetException e) {
      assertEquals(400, e.getHttpStatusCode());
    }
  }

  @Test
  public void mappingIsInternalAnonymousOrTheGadgets() throws Exception {
    // An internal request maps to PROXY_INTERNAL even though it carries a gadget's token.
    fetch(request("/internal").setInternalRequest(true)
        .setSecurityToken(new AnonymousSecurityToken("default", 0L, "http://gadgets.example.com/g.xml")));
    assertEquals(ProxiedHttpFetcher.PROXY_INTERNAL, lastMapping());

    // No security token at all maps to PROXY_ANONYMOUS.
    fetch(request("/anonymous"));
    assertEquals(ProxiedHttpFetcher.PROXY_ANONYMOUS, lastMapping());

    // The token's gadget URL is expected with scheme and host lower-cased, URL-encoded, after a
    // leading '/'.
    fetch(request("/gadget").setSecurityToken(new AnonymousSecurityToken("default", 0L, "HTTP://Gadgets.Example.COM/g.xml")));
    assertEquals("/" + URLEncoder.encode("http://gadgets.example.com/g.xml", "UTF-8"), lastMapping());
  }

  @Test
  public void socialRequestOfThePreloaderIsInternal() throws Exception {
    InternalPipelinedDataPreloader preloader = (InternalPipelinedDataPreloader) injector
        .getInstance(PipelinedDataPreloader.class);
    // A social request of the preloader is expected to go through the bound fetcher as an internal
    // request.
    HttpResponse response = preloader.executeSocialRequest(request("/social").setMethod("POST"));
    assertEquals(200, response.getHttpStatusCode());
    assertEquals(ProxiedHttpFetcher.PROXY_INTERNAL, lastMapping());
  }

  @Test
  public void loggedRequestHasItsSecretsMasked() throws Exception {
    // Saved so the shared logger gets its level back afterwards.
    Level level = FETCHER_LOG.getLevel();
    Records records = Records.on(FETCHER_LOG);
    // FINER makes the fetcher log the request under test.
    FETCHER_LOG.setLevel(Level.FINER);
    try {
      fetch(request("/logged?st=secret-token&x=1").addHeader("Cookie", "session=secret-cookie"));
    } finally {
      FETCHER_LOG.setLevel(level);
      FETCHER_LOG.removeHandler(records);
    }
    // The fetch entry and the CONFIG mapping line are filtered; getUrlConnection's own FINER trace
    // is not, and is left out here.
    records.list.removeIf(r -> r.getLevel() == Level.FINER && "getUrlConnection".equals(r.getSourceMethodName()));
    String logged = records.text();
    assertTrue(logged, logged.contains("/logged?st=****&x=1"));
    assertTrue(logged, logged.contains("Cookie: ****"));
    // Neither the token value nor the cookie value may appear anywhere in what is kept.
    assertFalse(logged, logged.contains("secret"));
  }
}
