/*
 * Process-wide observer hub: callers get the one lazily created instance, register as observers,
 * and get the changed Reason whenever dataUpdated is called.
 */
package com.ibm.fiesta.commons.internal;

import java.util.Observable;
import java.util.logging.Logger;

/**
 * Allow registering for notification of database update
 * 
 */
public class DatabaseRefreshHub extends Observable {
  public static enum Reason {
    PROXY,
    OAUTH_CONSUMER,
    OAUTH_TOKENS,
    CAPABILITIES
  }

  private static final String CLAZZ = DatabaseRefreshHub.class.getName();
  private final static Logger LOGGER = Logger.getLogger(CLAZZ);

  private static DatabaseRefreshHub instance = null;

  private DatabaseRefreshHub() {
  }

  /**
   * Being synchronized stops two threads from each creating an instance on first use.
   */
  public synchronized static DatabaseRefreshHub getInstance() {
    if (instance == null) {
      instance = new DatabaseRefreshHub();
    }

    return instance;
  }

  public synchronized void dataUpdated(Reason reason) {
    LOGGER.entering(CLAZZ, "dataUpdated", reason);
    // Observable sends nothing unless the changed flag is set, and notifyObservers clears it
    // again, so every call must set it first.
    setChanged();
    notifyObservers(reason);
    LOGGER.exiting(CLAZZ, "dataUpdated");
  }
}
