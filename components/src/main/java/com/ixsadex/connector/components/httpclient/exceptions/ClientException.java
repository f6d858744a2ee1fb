package com.ixsadex.connector.components.httpclient.exceptions;

/**
 * Thrown by {@code Client.send} when a request fails.
 */
public class ClientException extends Exception {
}
