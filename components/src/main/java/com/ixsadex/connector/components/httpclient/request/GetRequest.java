package com.ixsadex.connector.components.httpclient.request;

/**
 * A GET request, sent with {@code Client.send}.
 */
public class GetRequest {
}
