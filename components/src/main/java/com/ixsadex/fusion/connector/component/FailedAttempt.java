package com.ixsadex.fusion.connector.component;

/**
 * A failed attempt of a retried call, handed to a listener.
 */
public class FailedAttempt {
}
