package com.ixsadex.connectors.service;

/**
 * One service of a connector, run by a {@link ConnectorServiceManager}.
 */
public interface ConnectorService {

    boolean isFailed();
}
