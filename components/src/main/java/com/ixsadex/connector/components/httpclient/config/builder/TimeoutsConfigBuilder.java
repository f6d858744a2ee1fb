/*
 * Holds the HTTP client's read and connect timeouts in milliseconds; the Lombok builder uses 1000
 * ms for read and 3000 ms for connect when a value is not set.
 */
package com.ixsadex.connector.components.httpclient.config.builder;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
public final class TimeoutsConfigBuilder {

    /**
     * Default read timeout in milliseconds.
     */
    @Builder.Default
    @Getter
    private final int readTimeoutMs = 1000;

    /**
     * Default connect timeout in milliseconds.
     */
    @Builder.Default
    @Getter
    private final int connectTimeoutMs = 3000;
}
