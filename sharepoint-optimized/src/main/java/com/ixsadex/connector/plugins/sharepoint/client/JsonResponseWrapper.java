/*
 * Performs GET requests for a folder-by-path query and maps the JSON body onto whatever class the
 * caller passes in. The request is sent with a verbose OData JSON Accept header plus the auth
 * headers and cookies, and the URL is not encoded again.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.request.FolderByPathRequest;

import lombok.extern.slf4j.Slf4j;

/**
 * Sharepoint API query request which types of response are not binded
 * to a specific object or type (folders, groups etc.) so a generic response has been assigned there
 */
@Slf4j
public class JsonResponseWrapper {

  /**
   * Verbose OData asks the server for the full metadata JSON shape that the response classes are
   * mapped from.
   */
  private static final String APP_JSON_ODATA = "application/json;odata=verbose;charset=utf-8";
  private final SharepointHttpClient httpClient;
  private final SharepointConfig.Properties properties;
  private final SharepointAuthUtil sharepointAuthUtil;

  public JsonResponseWrapper(final SharepointHttpClient httpClient, SharepointAuthUtil sharepointAuthUtil, SharepointConfig config) {
      this.httpClient = httpClient;
    this.properties = config.properties();
    this.sharepointAuthUtil = sharepointAuthUtil;
  }

  /**
   * Additional headers are chosen by the web's server-relative URL, while cookies come from the
   * site collection URL. URL encoding is switched off, so request.url() must already be fully
   * encoded.
   */
  public <T> T get(FolderByPathRequest request, Class<T> responseClazz) throws SharePointClientException {
    log.debug("Folder by path query [{}]", request.url());
    T result = httpClient.request(request.url(), sharepointAuthUtil.isClearCookiesEachHttpCall())
            .withAccept(APP_JSON_ODATA)
            .withHeaders(sharepointAuthUtil.getAdditionalHeaders(request.webServerRelativeUrl()))
            .withCookies(sharepointAuthUtil.getCookies(request.siteCollectionUrl()))
            .withEncodeUrlBeforeExecute(false)
            .get(responseClazz);
    return result;
  }
}
