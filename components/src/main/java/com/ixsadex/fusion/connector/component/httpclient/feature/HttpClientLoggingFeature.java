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

/**
 * A JAX-RS Feature that logs each request and its response at debug level, tagged with the
 * caller's name.
 */
public class HttpClientLoggingFeature implements Feature {

  private static final Logger logger = LoggerFactory.getLogger(HttpClientLoggingFeature.class);

  private final String callerClass;

  public HttpClientLoggingFeature(final String callerClass) {
    this.callerClass = callerClass;
  }

  @Override
  public boolean configure(FeatureContext context) {
    // Returning true reports the feature as enabled. A single filter instance handles both
    // directions.
    context.register(new LoggingFilter());
    return true;
  }

  /**
   * A non-static inner class, so each filter reads its own feature's callerClass.
   */
  public class LoggingFilter implements ClientRequestFilter, ClientResponseFilter {

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
      logger.debug("[{}] - Sending request: [{} - {}]",
          callerClass, requestContext.getMethod(), requestContext.getUri());
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
      // The response filter also receives the request context, so method and URI are logged beside
      // the status.
      logger.debug("[{}] - Received response, request: [{} - {}], response status: [{}]",
          callerClass, requestContext.getMethod(), requestContext.getUri(), responseContext.getStatus());
    }
  }
}
