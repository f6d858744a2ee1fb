package com.ixsadex.fusion.connector.component;

/**
 * A successful attempt of a retried call, handed to a listener.
 */
public class SuccessfulAttempt {
}
