/*
 * Checked exception that carries an HTTP status code. It is built either from a failed
 * HttpResponse, whose status, headers and body go into the message, or from a message and a code.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exception;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;

public class SharepointException
    extends Exception {

  private final int statusCode;

  public SharepointException(HttpResponse httpResponse) {
    super(String.format("SP HTTP Error - status=%d, headers=%s, body=%s",
        httpResponse.getStatusLine().getStatusCode(),
        Arrays.toString(httpResponse.getAllHeaders()),
        getBody(httpResponse)));

    this.statusCode = httpResponse.getStatusLine().getStatusCode();
  }

  public SharepointException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  /**
   * Reads the whole entity as UTF-8 text and consumes the response stream. Any failure, including
   * a null entity, leaves the body as "", so building the exception does not fail on a bad
   * response.
   */
  private static String getBody(HttpResponse httpResponse) {
    String body = "";
    try {
      body = IOUtils.toString(httpResponse.getEntity().getContent(),
          StandardCharsets.UTF_8);
    } catch (Exception eatIt) {
    }
    return body;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
