package com.ixsadex.connector.components.httpclient.request;

/**
 * A POST request, sent with {@code Client.send}.
 */
public class PostRequest {
}
