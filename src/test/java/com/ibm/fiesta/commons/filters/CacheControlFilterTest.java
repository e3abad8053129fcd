/*
 * Tests that CacheControlFilter takes its max-age from the Guice constant
 * shindig.jscontent.unversioned.maxage, falls back to 14400 seconds, four hours, when it is
 * unbound, and passes the request down the chain. The servlet objects are dynamic proxies that
 * answer through a lambda, and the injector sits behind every call on the servlet context.
 */
package com.ibm.fiesta.commons.filters;

import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.name.Names;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class CacheControlFilterTest {

  /**
   * Every call on the proxy goes to answer with its Method and arguments; returning null for a
   * method with a primitive return type makes the proxy throw NullPointerException.
   */
  private static <T> T fake(Class<T> type, BiFunction<Method, Object[], Object> answer) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
        (proxy, method, args) -> answer.apply(method, args)));
  }

  /**
   * Starts the filter as a servlet container does, with the injector in the servlet context, and
   * runs one request through it.
   */
  private static String cacheControl(Module module) throws Exception {
    Injector injector = Guice.createInjector(module);
    // Any call on the context, whatever attribute name it asks for, returns the injector.
    ServletContext context = fake(ServletContext.class, (m, a) -> injector);
    Map<String, String> headers = new HashMap<String, String>();
    // Only setHeader is recorded; every other response call does nothing and returns null.
    HttpServletResponse response = fake(HttpServletResponse.class, (m, a) -> {
      if (m.getName().equals("setHeader")) {
        headers.put((String) a[0], (String) a[1]);
      }
      return null;
    });
    // A one-element array so the chain lambda can set it.
    boolean[] chained = { false };

    CacheControlFilter filter = new CacheControlFilter();
    filter.init(fake(FilterConfig.class, (m, a) -> context));
    filter.doFilter(fake(ServletRequest.class, (m, a) -> null), response, (req, res) -> chained[0] = true);

    assertTrue(chained[0]);
    return headers.get("Cache-Control");
  }

  @Test
  public void maxAgeFromTheSettingElseFourHours() throws Exception {
    // The constant is bound as the string "600", so the filter is expected to convert it.
    String set = cacheControl(binder -> binder.bindConstant()
        .annotatedWith(Names.named("shindig.jscontent.unversioned.maxage")).to("600"));
    assertTrue(set, set.contains("max-age=600"));
    String unset = cacheControl(binder -> {
    });
    assertTrue(unset, unset.contains("max-age=14400"));
  }
}
