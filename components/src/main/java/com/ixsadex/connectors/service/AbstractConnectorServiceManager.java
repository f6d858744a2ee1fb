/*
 * Runs a set of connector services as one unit by unwrapping each into its underlying Guava
 * service and handing lifecycle calls to a single Guava ServiceManager. The start and stop methods
 * record a wall-clock time and then begin asynchronous transitions, so callers use the await
 * methods to block until the outcome. Listener events are passed through, with each failure mapped
 * back to the connector service that wraps the failed Guava service. The failure cause is rebuilt
 * on demand from the services that currently report failure.
 */
package com.ixsadex.connectors.service;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class AbstractConnectorServiceManager implements ConnectorServiceManager {

    private final ServiceManager serviceManager;
    private final Collection<ConnectorService> services;
    /**
     * Null until start or stop is first called, and each later call overwrites it.
     */
    private Instant startTime;
    private Instant stopTime;

    protected AbstractConnectorServiceManager(Collection<ConnectorService> services) {
        this.services = services;
        // Every element must be an AbstractConnectorService, or the cast throws ClassCastException
        // during construction.
        this.serviceManager = new ServiceManager(services.stream().map(s -> ((AbstractConnectorService)s).getService()).collect(Collectors.toList()));
    }

    @Override
    public boolean isHealthy() {
        return serviceManager.isHealthy();
    }

    @Override
    public void start() {
        startTime = Instant.now();
        // Returns at once, and Guava refuses a second start because all services must still be
        // NEW.
        serviceManager.startAsync();
    }

    @Override
    public void stop() {
        stopTime = Instant.now();
        serviceManager.stopAsync();
    }

    @Override public void awaitHealthy() {
        serviceManager.awaitHealthy();
    }

    @Override
    public void awaitHealthy(long time, TimeUnit timeUnit) throws TimeoutException {
        serviceManager.awaitHealthy(time, timeUnit);
    }

    @Override public void awaitStopped() {
        serviceManager.awaitStopped();
    }

    @Override
    public void awaitStopped(long time, TimeUnit timeUnit) throws TimeoutException {
        serviceManager.awaitStopped(time, timeUnit);
    }

    @Override
    public void addListener(Listener listener) {

        // With directExecutor, callbacks run on whichever thread changes a service's state, so the
        // listener should return quickly.
        serviceManager.addListener(new com.google.common.util.concurrent.ServiceManager.Listener() {

            @Override public void healthy() {
                listener.healthy();
            }

            @Override public void stopped() {
                listener.stopped();
            }

            @Override public void failure(Service service) {
                // Map the failed Guava service back to the connector service that wraps it
                Optional<AbstractConnectorService> match = services.stream().map(cs -> (AbstractConnectorService)cs).filter(s -> s.getService() == service).findFirst();
                // Matching uses reference identity against each wrapper's getService result.
                if(match.isEmpty()) {
                    throw new RuntimeException("Unknown service failed: "+service);
                }
                listener.failure(match.get());
            }
        }, MoreExecutors.directExecutor());

    }

    @Override
    public Optional<Long> getStartTime() {
        // Truncated to whole epoch seconds: an instant 1000.9 seconds after the epoch gives 1000.
        return startTime == null ? Optional.empty() : Optional.of(startTime.getEpochSecond());
    }

    @Override
    public Optional<Long> getStopTime() {
        return stopTime == null ? Optional.empty() : Optional.of(stopTime.getEpochSecond());
    }

    @Override
    public Optional<Throwable> getFailureCause() {
        List<ConnectorService> failedServices = services.stream().filter(cs -> cs.isFailed()).collect(Collectors.toList());
        if(failedServices.isEmpty()) return Optional.empty();
        // Only the classes of the failed services go into the message, and their own exceptions
        // are not attached as causes.
        String msg = "The following components failed: "+services.stream().filter(ConnectorService::isFailed).map(Object::getClass).collect(Collectors.toList());
        return Optional.of(new RuntimeException(msg));
    }
}
