/*
 * Servlet filter that puts caching headers with a max age in seconds on each HTTP response and
 * then passes the request on down the chain.
 */
package com.ibm.fiesta.commons.filters;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shindig.common.servlet.HttpUtil;
import org.apache.shindig.common.servlet.InjectedFilter;

public class CacheControlFilter extends InjectedFilter {

  /**
   * 4 * 60 * 60 = 14400 seconds, or four hours.
   */
  static final int DEFAULT_MAX_AGE = 4 * 60 * 60;
  public int maxAge = DEFAULT_MAX_AGE;

  /**
   * Optional injection keeps the four-hour default when no value is bound under this name.
   */
  @Inject(optional = true)
  public void setMaxAge(@Named("shindig.jscontent.unversioned.maxage")
      int maxAge) {
    this.maxAge = maxAge;
  }

  public void destroy() {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
      ServletException {

    // Responses that are not HTTP responses get no headers but are still passed on.
    if (response instanceof HttpServletResponse) {
      HttpServletResponse servletResponse = (HttpServletResponse)response;
      HttpUtil.setCachingHeaders(servletResponse, maxAge, false);
    }
    // Headers are set before the chain runs, so they are in place before downstream code writes
    // the body.
    chain.doFilter(request, response);
  }
}
