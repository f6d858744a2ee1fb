package com.ixsadex.connector.components.httpclient.response;

/**
 * What {@code Client.send} returns for a request.
 */
public class Response {
}
