/*
 * Logs each outgoing JAX-RS client request and its response at debug level, tagging every line
 * with the caller name given to the constructor. Registering the feature adds one LoggingFilter,
 * which acts as both request and response filter. A request line is written before sending, and a
 * second line carrying the status is written once the response arrives.
 */
package com.ixsadex.fusion.connector.component.httpclient.feature;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientLoggingFeature implements Feature {
  private static final Logger logger = LoggerFactory.getLogger(HttpClientLoggingFeature.class);
  private final String callerClass;

  public HttpClientLoggingFeature(String callerClass) {
    this.callerClass = callerClass;
  }

  @Override
  public boolean configure(FeatureContext context) {
    context.register(new LoggingFilter());
    // Returning true tells JAX-RS that the feature is enabled in this configuration.
    return true;
  }

  /**
   * This is an inner, non-static class so that both filter methods can read the enclosing
   * feature's callerClass.
   */
  public class LoggingFilter implements ClientRequestFilter, ClientResponseFilter {

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
      logger.debug("[{}] - Sending request: [{} - {}]", callerClass,
          requestContext.getMethod(), requestContext.getUri());
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
      logger.debug("[{}] - Received response, " +
              "request: [{} - {}], response status: [{}]", callerClass,
          requestContext.getMethod(),
          requestContext.getUri(),
          responseContext.getStatus()
      );
    }
  }

}
