/*
 * Starts a manager over one service that starts and one whose start-up throws. It then checks that
 * the listener hears about the failed service and then the stop, and never reports health. It also
 * checks that the manager records the start time and the failure.
 */
package com.ixsadex.connectors.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.AbstractIdleService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AbstractConnectorServiceManagerTest {

  /**
   * A Guava idle service; when fail is true its startUp throws, which moves the service to FAILED.
   */
  static class Idle extends AbstractIdleService {
    private final boolean fail;

    Idle(boolean fail) {
      this.fail = fail;
    }

    @Override
    protected void startUp() {
      if (fail) {
        throw new IllegalStateException("cannot start");
      }
    }

    @Override
    protected void shutDown() {
    }
  }

  @Test
  void reportsTheFailedConnectorService() throws Exception {
    ConnectorService ok = new AbstractConnectorService(new Idle(false)) { };
    ConnectorService broken = new AbstractConnectorService(new Idle(true)) { };
    ConnectorServiceManager manager = new AbstractConnectorServiceManager(List.of(ok, broken));
    // A CopyOnWriteArrayList, because the listener is called on threads other than the test
    // thread.
    List<Object> events = new CopyOnWriteArrayList<>();
    manager.addListener(new ConnectorServiceManager.Listener() {
      public void healthy() {
        events.add("healthy");
      }

      public void stopped() {
        events.add("stopped");
      }

      public void failure(ConnectorService service) {
        events.add(service);
      }
    });

    manager.start();
    // Expected to throw because one of the two services failed to start.
    assertThrows(IllegalStateException.class, manager::awaitHealthy);
    manager.stop();
    manager.awaitStopped(10, TimeUnit.SECONDS);
    // Guava hands the listener its events after awaitStopped may have returned
    for (int i = 0; i < 100 && events.size() < 2; i++) {
      Thread.sleep(50);
    }

    // Exactly the broken service and then the stop. healthy never fires because not every service
    // reached running.
    assertEquals(List.of(broken, "stopped"), events);
    assertFalse(manager.isHealthy());
    assertTrue(manager.getStartTime().isPresent());
    // The failure cause's message is expected to start with this prefix.
    assertTrue(manager.getFailureCause().orElseThrow().getMessage().startsWith("The following components failed"));
  }
}
