package com.ixsadex.connector.components.httpclient.config.builder;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Connection pool settings for the HTTP client.
 */
@Builder
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
public final class ConnectionsConfigBuilder {

    /**
     * Default maximum number of connections.
     */
    @Builder.Default
    @Getter
    private final Integer maxConnections = 1000;

    /**
     * Default maximum number of connections per route.
     */
    @Builder.Default
    @Getter
    private final Integer maxPerRoute = 20;

    /**
     * Whether SSL validation exceptions are ignored; off by default.
     */
    @Builder.Default
    @Getter
    private final boolean ignoreSSLValidationExceptions = false;

    /**
     * Default time in milliseconds after which idle connections are removed from the pool.
     */
    @Builder.Default
    @Getter
    private final long maxIdleConnectionsTime = DEFAULT_MAX_IDLE_CONNECTIONS_TIME;

    /**
     * Builder default for maxIdleConnectionsTime. Unless the builder sets another value, idle
     * pooled connections are removed after 5000 ms, that is five seconds.
     */
    public static final long DEFAULT_MAX_IDLE_CONNECTIONS_TIME = 5000L;
}
