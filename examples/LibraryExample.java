/*
 * Does the gadget server's part, and no more: binds this library's classes with Guice, puts one
 * person into the directory of the Notes stand-in, prints that person's OpenSocial id, and fetches
 * a URL from a small server on 127.0.0.1 through the injector's HttpFetcher.
 */
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.ibm.fiesta.commons.DefaultEmailAddressProvider;
import com.ibm.fiesta.commons.EmailAddressProvider;
import com.ibm.fiesta.commons.IdUtil;
import com.ibm.fiesta.commons.internal.InternalPipelinedDataPreloader;
import com.ibm.fiesta.commons.internal.ProxiedHttpFetcher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.apache.shindig.common.uri.Uri;
import org.apache.shindig.config.BasicContainerConfig;
import org.apache.shindig.config.ContainerConfig;
import org.apache.shindig.gadgets.http.HttpFetcher;
import org.apache.shindig.gadgets.http.HttpRequest;
import org.apache.shindig.gadgets.http.HttpResponse;
import org.apache.shindig.gadgets.http.RequestPipeline;
import org.apache.shindig.gadgets.preload.PipelinedDataPreloader;

public class LibraryExample {

  public static void main(String[] args) throws Exception {
    Injector injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(HttpFetcher.class).to(ProxiedHttpFetcher.class);
        bind(PipelinedDataPreloader.class).to(InternalPipelinedDataPreloader.class);
        bind(EmailAddressProvider.class).to(DefaultEmailAddressProvider.class);
        requestStaticInjection(IdUtil.class);
        // Shindig's own modules bind these in the gadget server.
        bind(ContainerConfig.class).to(BasicContainerConfig.class);
      }

      // Shindig's caching and rewriting pipeline needs its full modules; this one only fetches.
      @Provides
      RequestPipeline requestPipeline(HttpFetcher fetcher) {
        return fetcher::fetch;
      }
    });

    Session session = NotesFactory.createSession();
    Database names = session.getDatabase(null, "names.nsf", true);
    names.markAddressBook(true);
    names.createView("$Users", "FullName");
    Document person = names.createDocument();
    person.replaceItemValue("FullName", "CN=Jane Doe/O=Example");
    person.replaceItemValue("internetaddress", "jdoe@example.com");
    System.out.println("id: " + IdUtil.getShindigId(session, "CN=Jane Doe/O=Example"));

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "Hello from 127.0.0.1".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/hello");
      HttpResponse response = injector.getInstance(HttpFetcher.class).fetch(new HttpRequest(uri));
      System.out.println("status: " + response.getHttpStatusCode());
      System.out.println("body: " + response.getResponseAsString());
    } finally {
      server.stop(0);
    }
  }
}
