/*
 * Downloads a file over HTTP GET with the auth helper's headers and cookies, without retrying, and
 * returns the raw body stream.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.CloseableHttpResponse;

@Slf4j
public class FilesClient {
  private final SharepointHttpClient httpClient;
  private final SharepointAuthUtil sharepointAuthUtil;

  @Inject
  public FilesClient(SharepointHttpClient httpClient, SharepointAuthUtil sharepointAuthUtil) {
    this.httpClient = httpClient;
    this.sharepointAuthUtil = sharepointAuthUtil;
  }

  public InputStream getFile(String fileUrl) throws IOException, SharePointClientException {

    final CloseableHttpResponse response =
        httpClient
            .request(fileUrl, sharepointAuthUtil.isClearCookiesEachHttpCall())
            .withHeader("Accept", "application/octet-stream")
            .withHeaders(sharepointAuthUtil.getAdditionalHeaders(fileUrl))
            .withCookies(sharepointAuthUtil.getCookies(fileUrl))
            .getNoRetry();

    // The response is left open here, so the caller owns the returned stream and must close it to
    // free the connection. A null entity, as on a body-less reply, would throw
    // NullPointerException at this point.
    return response.getEntity().getContent();
  }
}
