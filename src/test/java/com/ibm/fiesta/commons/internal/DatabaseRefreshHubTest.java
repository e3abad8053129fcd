/*
 * Tests that an observer of the shared DatabaseRefreshHub receives the Reason given to dataUpdated
 * as its update argument.
 */
package com.ibm.fiesta.commons.internal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;

public class DatabaseRefreshHubTest {

  @Test
  public void observerReceivesTheReason() {
    List<Object> received = new ArrayList<Object>();
    Observer observer = (hub, reason) -> received.add(reason);
    DatabaseRefreshHub.getInstance().addObserver(observer);
    try {
      DatabaseRefreshHub.getInstance().dataUpdated(DatabaseRefreshHub.Reason.PROXY);
    } finally {
      // Removed in finally so the shared instance does not keep this observer for later tests.
      DatabaseRefreshHub.getInstance().deleteObserver(observer);
    }
    assertEquals(List.of(DatabaseRefreshHub.Reason.PROXY), received);
  }
}
