/*
 * Keeps the Guava Service passed in at construction and reports failure from its state alone:
 * isFailed is true only in FAILED, not in any other state.
 */
package com.ixsadex.connectors.service;

import com.google.common.util.concurrent.Service;

/**
 * A connector service run by a Guava {@link Service}.
 */
public abstract class AbstractConnectorService implements ConnectorService {

    private final Service service;

    protected AbstractConnectorService(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }

    @Override
    public boolean isFailed() {
        return service.state() == Service.State.FAILED;
    }
}
