/*
 * Holds one shared logger for callers to use.
 */
package com.ibm.fiesta.commons.internal;

import java.util.logging.Logger;

public class FiestaCommons {
  private static Logger logger = Logger.getLogger(FiestaCommons.class.getName());

  public static Logger getLogger() {
    return logger;
  }
}
