package com.ibm.fiesta.commons.internal;

import java.util.regex.Pattern;

/**
 * Masks the secrets that a logged request would otherwise show.
 */
public class StringFilter {

  private static final String MASK = "****";

  /**
   * The security token (st), password and OAuth token or signature parameters of a query or form
   * body; the value ends at the next '&', '#' or whitespace.
   */
  private static final Pattern SECRET_PARAMETERS = Pattern.compile(
      "(?i)(?<=^|[?&;\\s])(st|password|passwd|pwd|oauth_token|oauth_token_secret|oauth_signature)=[^&#\\s]*");

  /**
   * The Authorization and Cookie headers, whose values run to the end of the line.
   */
  private static final Pattern SECRET_HEADERS = Pattern.compile("(?im)^(Authorization|Cookie):.*$");

  /**
   * @param text
   * @return the text with the secrets masked, or null for null
   */
  public static String filter(String text) {
    if (text == null) {
      return null;
    }
    String filtered = SECRET_PARAMETERS.matcher(text).replaceAll("$1=" + MASK);
    return SECRET_HEADERS.matcher(filtered).replaceAll("$1: " + MASK);
  }
}
