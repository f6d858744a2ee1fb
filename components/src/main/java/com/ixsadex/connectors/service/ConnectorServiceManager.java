package com.ixsadex.connectors.service;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Starts, stops and watches a connector's services together.
 */
public interface ConnectorServiceManager {

    boolean isHealthy();

    void start();

    void stop();

    void awaitHealthy();

    void awaitHealthy(long time, TimeUnit timeUnit) throws TimeoutException;

    void awaitStopped();

    void awaitStopped(long time, TimeUnit timeUnit) throws TimeoutException;

    void addListener(Listener listener);

    /**
     * Epoch seconds of the last start, if any.
     */
    Optional<Long> getStartTime();

    /**
     * Epoch seconds of the last stop, if any.
     */
    Optional<Long> getStopTime();

    Optional<Throwable> getFailureCause();

    /**
     * Told when all services are running, when all have stopped, and when one fails.
     */
    interface Listener {

        void healthy();

        void stopped();

        void failure(ConnectorService service);
    }
}
