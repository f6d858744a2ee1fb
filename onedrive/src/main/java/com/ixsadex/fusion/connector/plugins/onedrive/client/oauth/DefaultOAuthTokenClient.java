/*
 * Obtains an OAuth access token by posting form-encoded parameters to a login URL and reading the
 * token type and access token from the JSON reply. The HTTP client comes from the injected factory
 * only when start is called, so start must run before getAccessToken, and stop closes that same
 * client afterwards. One Gson instance, built in the constructor, parses every response. A status
 * other than 200 turns the response body into the message of a OneDriveException.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.client.oauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.factory.HttpClientFactory;
import com.ixsadex.fusion.connector.plugins.onedrive.exception.OneDriveException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultOAuthTokenClient implements OAuthTokenClient {
  private static final Logger logger = LogManager.getLogger(DefaultOAuthTokenClient.class);

  /**
   * Null until start builds it; getAccessToken and stop both dereference it, so calling either
   * before start throws a NullPointerException.
   */
  private CloseableHttpClient httpclient;
  private Gson gson;
  private HttpClientFactory httpClientFactory;

  @Inject
  public DefaultOAuthTokenClient(HttpClientFactory httpClientFactory) {
    this.httpClientFactory = httpClientFactory;
    this.gson = new GsonBuilder().create();
  }

  @Override
  public void start() {
    this.httpclient = this.httpClientFactory.build();
  }

  /**
   * Each map entry becomes a form field in the request body, not an HTTP header; for example a map
   * {a=1, b=2} is sent as the body a=1&b=2.
   */
  @Override
  public OAuthModel getAccessToken(String loginURL, Map<String, String> headers) throws Exception {
    HttpPost post = new HttpPost(loginURL);
    post.setHeader(HttpHeaders.USER_AGENT, "Ixsadex-SDK");
    List<NameValuePair> urlParameters = new ArrayList<>();
    headers.forEach((k, v) -> {
      urlParameters.add(new BasicNameValuePair(k, v));
    });
    post.setEntity(new UrlEncodedFormEntity(urlParameters));

    CloseableHttpResponse closeableHttpResponse = null;
    HttpEntity httpResponseEntity = null;
    InputStream responseInputStream = null;
    try {
      closeableHttpResponse = httpclient.execute(post);
      int httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();
      logger.debug("response status: {}", httpStatus);
      httpResponseEntity = closeableHttpResponse.getEntity();
      responseInputStream = httpResponseEntity.getContent();
      // The whole body is read into memory before the status check, so the same bytes serve both
      // as the error message and as the JSON to parse.
      byte[] bytes = IOUtils.toByteArray(responseInputStream);
      if (httpStatus != HttpStatus.SC_OK) {
        String errorMessage = new String(bytes, "UTF-8");
        logger.warn("Request error:\n{}", errorMessage);
        throw new OneDriveException(String.format("http status: [%s], message: %s", httpStatus, errorMessage));
      }

      // Gson parses into a raw Map, so a field missing from the reply becomes null in the model,
      // while a non-string value there fails the cast with a ClassCastException.
      Map<String, Object> responseMap = gson.fromJson(new String(bytes), Map.class);
      return new OAuthModel(
              (String)responseMap.get("token_type"),
              (String)responseMap.get("access_token")
      );
    } finally {
      // Cleanup errors are logged and swallowed, so they never replace the returned token or the
      // exception already propagating from the try block.
      try {
        if (closeableHttpResponse != null) {
          closeableHttpResponse.close();
        }
        if (responseInputStream != null) {
          responseInputStream.close();
        }
        if (httpResponseEntity != null) {
          EntityUtils.consume(httpResponseEntity);
        }
      } catch (IOException e) {
        logger.info("Error closing response streams", e);
      }
    }
  }

  @Override
  public void stop() {
    // A close failure is only logged, so stop never passes an IOException to its caller.
    try {
      httpclient.close();
    } catch (IOException e) {
      logger.info("HttpClient was not closed", e);
    }
  }
}
