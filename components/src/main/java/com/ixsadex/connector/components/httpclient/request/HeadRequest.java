package com.ixsadex.connector.components.httpclient.request;

/**
 * A HEAD request, sent with {@code Client.send}.
 */
public class HeadRequest {
}
