/*
 * Wraps a JAX-RS Client in a fluent Request that collects accept types, headers and cookies for
 * one URL and then runs GET, POST or HEAD through the shared Retryer. Any status other than 200
 * becomes a SharepointException carrying the status code, and the failed response is closed first.
 * Methods that return a typed value read the entity and close the response themselves; methods
 * that return a Response leave it open for the caller to close. Every Request uses the outer
 * client, so close() ends them all.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.http;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper Http client
 * <p>
 * Wraps {@link javax.ws.rs.client.Client} with additional functionality.
 * </p>
 */
public class SharepointHttpClient {

  private final Client client;
  private final Retryer retryer;

  @Inject
  public SharepointHttpClient(Client client, Retryer retryer) {
    this.client = client;
    this.retryer = retryer;
  }

  /**
   * JAX-RS treats braces in a target URI as template parameters, so they are percent-encoded to
   * stay literal; for example "a/{id}" becomes "a/%7Bid%7D".
   */
  static String encodeCurlyBracketsInUrl(String url) {
    // percent-encode curly brackets
    String res = StringUtils.replace(url, "{", "%7B");
    res = StringUtils.replace(res, "}", "%7D");
    return res;
  }

  /**
   * Inner, not static, so each Request reaches the outer client and retryer; its lists and header
   * map keep growing with each with-call and are never reset.
   */
  public class Request {
    private final String                  url;
    private final List<MediaType>         accepts;
    private final MultivaluedMap<String, Object> headers;
    private final List<Cookie>            cookies;

    public Request(String url) {
      this.url = url;
      this.accepts = Lists.newArrayList();
      this.headers = new MultivaluedHashMap<>();
      this.cookies = Lists.newArrayList();
    }

    public Request withAccept(MediaType mediaType) {
      accepts.add(mediaType);
      return this;
    }

    public Request withHeader(String name, Object value) {
      // putSingle replaces earlier values of the same name, so withHeader("X", 1).withHeader("X",
      // 2) sends only 2.
      headers.putSingle(name, value);
      return this;
    }

    /**
     * Uses the same replace rule per key, so a value here overrides any earlier withHeader for
     * that name.
     */
    public Request withHeaders(Map<String, Object> additionalHeaders) {
      additionalHeaders.entrySet().stream()
        .forEach(e -> headers.putSingle(e.getKey(), e.getValue()));
      return this;
    }

    public Request withCookies(final List<Cookie> cookies) {
      this.cookies.addAll(cookies);
      return this;
    }

    private Invocation.Builder createJaxBuilder() {
      // Encoding happens here, at execution time, so callers pass raw URLs.
      Invocation.Builder builder = client.target(encodeCurlyBracketsInUrl(this.url)).request();
      accepts.forEach(builder::accept);
      // headers() replaces every header set before, so the cookies are added after it.
      builder.headers(headers);
      cookies.forEach(builder::cookie);
      return builder;
    }

    /**
     * Only 200 counts as success, so 201 or 204 also throw; when a body is present it is read into
     * the message, which consumes the entity.
     */
    private void evaluateResponse(Response response) throws SharepointException {
      if (response.getStatus() != 200) {
        String errorMessage;
        if (response.hasEntity()) {
          errorMessage = String.format("Error while requesting: [%s] \nError message: [%s]\nHTTP status: [%d]",
              url,
              response.readEntity(String.class),
              response.getStatus());
        } else {
          errorMessage = String.format("Error while requesting [%s]\nHTTP status: [%d]",
                  url,
                  response.getStatus());
        }
        throw new SharepointException(errorMessage, response.getStatus());
      }
    }

    /**
     * The builder is built once, outside the retried lambda, so every attempt reuses the same
     * accept types, headers and cookies, while the lambda calls the HTTP method anew each time.
     */
    private Response executeRequest(Function<Invocation.Builder, Response> function) throws SharepointException {
      Invocation.Builder builder = createJaxBuilder();
      return retryer.get(() -> {
        Response response = function.apply(builder);
        try {
          evaluateResponse(response);
        } catch (SharepointException e) {
          // Closing before rethrowing releases the failed response's connection, because the
          // caller never receives that response.
          response.close();
          throw e;
        }
        return response;
      });
    }

    /**
     * The finally block closes the response even when readEntity throws, so typed calls never leak
     * a connection.
     */
    private <T> T executeWithGenericType(Function<Invocation.Builder, Response> function, GenericType<T> responseType) throws SharepointException {
      Response response = executeRequest(function);
      try {
        return response.readEntity(responseType);
      } finally {
        response.close();
      }
    }

    private <T> T executeWithClass(Function<Invocation.Builder, Response> function, Class<T> responseClazz) throws SharepointException {
      // The response is closed in the finally block below, which would also close an InputStream
      // entity before the caller could read it.
      if (responseClazz.equals(InputStream.class)) {
        throw new RuntimeException("Cannot get InputStreams using this method. Use the direct method such as get() or post() instead and close both the input stream and response when finished.");
      }
      Response response = executeRequest(function);
      try {
        return response.readEntity(responseClazz);
      } finally {
        response.close();
      }
    }

    public <T> T get(GenericType<T> responseType) throws SharepointException {
      return executeWithGenericType(
        builder -> builder.get(),
        responseType
      );
    }

    public <T> T get(Class<T> clazz) throws SharepointException {
      if (clazz.equals(InputStream.class)) {
        throw new RuntimeException("Cannot get InputStreams using this method. Use the direct method instead and close both the input stream and response when finished.");
      }
      return executeWithClass(
        builder -> builder.get(),
        clazz
      );
    }

    /**
     * Returns the response still open; the caller must close it and any entity stream it reads.
     */
    public Response get() throws SharepointException {
      return executeRequest(
        builder -> builder.get()
      );
    }

    /**
     * The same Entity object is posted again on each retry attempt.
     */
    public <T> T post(Entity entity, Class<T> clazz) throws SharepointException {
      return executeWithClass(
        builder -> builder.post(entity),
        clazz
      );
    }

    public <T> T post(Entity entity, GenericType<T> responseType) throws SharepointException {
      return executeWithGenericType(
        builder -> builder.post(entity),
        responseType
      );
    }

    public Response post(Entity entity) throws SharepointException {
      return executeRequest(
        builder -> builder.post(entity)
      );
    }

    /**
     * Returns the open response so the caller can inspect status and headers; the caller must
     * close it.
     */
    public Response head() throws SharepointException {
      return executeRequest(
        builder -> builder.head()
      );
    }
  }

  /**
   * Each call yields a fresh Request, so headers and cookies never carry over between URLs.
   */
  public Request request(String url) {
    return new Request(url);
  }

  public void close() {
    client.close();
  }
}
