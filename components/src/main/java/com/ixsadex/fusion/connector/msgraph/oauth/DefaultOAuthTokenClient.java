/*
 * Gets an OAuth token by sending one form POST per call through a single HTTP client that lives as
 * long as the object. The request's parameters go out as a form, and the JSON answer is copied
 * into an OAuthModel. stop closes that client, so it belongs after the last token request.
 */
package com.ixsadex.fusion.connector.msgraph.oauth;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts the parameters as a form to the token endpoint and reads token_type and access_token from
 * its JSON answer.
 */
public class DefaultOAuthTokenClient implements OAuthTokenClient
{
  private static final Logger logger = LoggerFactory.getLogger(DefaultOAuthTokenClient.class);

  /**
   * Created once and shared by every getAccessToken call; only stop closes it.
   */
  private final CloseableHttpClient httpClient = HttpClients.createDefault();

  @Override
  public OAuthModel getAccessToken(String url, Map<String, String> params) throws Exception
  {
    HttpPost post = new HttpPost(url);
    // Each map entry becomes one name=value form field, URL-encoded as UTF-8, e.g. {"a": "b c"}
    // gives the body a=b+c.
    post.setEntity(new UrlEncodedFormEntity(params.entrySet().stream()
      .map(param -> new BasicNameValuePair(param.getKey(), param.getValue()))
      .collect(Collectors.toList()), StandardCharsets.UTF_8));
    // try-with-resources releases the response and its connection on both the failure path and the
    // success path.
    try (CloseableHttpResponse response = httpClient.execute(post)) {
      int status = response.getStatusLine().getStatusCode();
      // The body is read before the status check so that the endpoint's error message can go into
      // the exception.
      String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      // Any status other than 200 counts as a failure, including other 2xx codes.
      if (status != 200) {
        throw new IOException(String.format("Token request to %s failed: http status [%s], message: %s", url, status, body));
      }
      // Each of the two values must be a JSON string or be absent. An absent field leaves null in
      // the model, while any other JSON type makes the cast throw ClassCastException.
      Map<?, ?> token = new Gson().fromJson(body, Map.class);
      OAuthModel model = new OAuthModel();
      model.setTokenType((String) token.get("token_type"));
      model.setAccessToken((String) token.get("access_token"));
      return model;
    }
  }

  @Override
  public void stop()
  {
    try {
      httpClient.close();
    } catch (IOException e) {
      // A failure to close is only logged, so stop does not throw an IOException.
      logger.info("Token HTTP client was not closed", e);
    }
  }
}
