/*
 * Runs an OData verbose JSON GET for a folder-by-path request and deserializes the body into the
 * caller's class. Extra headers are chosen by the request's web server-relative URL, while cookies
 * are chosen by its site collection URL. The URL is sent exactly as built, with no further
 * encoding.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.FolderByPathRequest;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonResponseWrapper {
  /**
   * Verbose OData makes SharePoint wrap results in a "d" object, so responseClazz must match that
   * wrapped shape.
   */
  private static final String APP_JSON_ODATA = "application/json;odata=verbose;charset=utf-8";
  private final SharepointHttpClient httpClient;
  private final SharepointConfig.Properties properties;
  private final SharepointAuthUtil sharepointAuthUtil;

  public JsonResponseWrapper(
      SharepointHttpClient httpClient, SharepointAuthUtil sharepointAuthUtil, SharepointConfig config) {
    this.httpClient = httpClient;
    this.properties = config.properties();
    this.sharepointAuthUtil = sharepointAuthUtil;
  }

  public <T> T get(FolderByPathRequest request, Class<T> responseClazz)
      throws SharePointClientException {
    log.debug("Folder by path query [{}]", request.url());

    final T result =
        httpClient
            .request(request.url(), sharepointAuthUtil.isClearCookiesEachHttpCall())
            .withAccept(APP_JSON_ODATA)
            .withHeaders(sharepointAuthUtil.getAdditionalHeaders(request.webServerRelativeUrl()))
            .withCookies(sharepointAuthUtil.getCookies(request.siteCollectionUrl()))
            .withEncodeUrlBeforeExecute(false)
            .get(responseClazz);

    return result;
  }
}
