/*
 * Sends a GET for a FolderByPathRequest and maps the verbose OData JSON reply to the caller's
 * response class. The cookie flag, headers and cookies come from SharepointAuthUtil.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.FolderByPathRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonResponseWrapper {
    private static final Logger logger = LoggerFactory.getLogger(JsonResponseWrapper.class);
    private static final String APP_JSON_ODATA = "application/json;odata=verbose;charset=utf-8";

    private final SharepointHttpClient httpClient;
    private final SharepointConfig.Properties properties;
    private final SharepointAuthUtil sharepointAuthUtil;


    public JsonResponseWrapper(SharepointHttpClient httpClient, SharepointAuthUtil sharepointAuthUtil, SharepointConfig config) {
        this.httpClient = httpClient;
        this.properties = config.properties();
        this.sharepointAuthUtil = sharepointAuthUtil;
    }

    /**
     * Headers are chosen for the web server relative URL, while cookies are chosen for the site
     * collection URL. The URL is sent without further encoding, so request.url() must already be
     * encoded.
     */
    public <T> T get(FolderByPathRequest request, Class<T> responseClazz) throws SharepointException {
        logger.debug("Folder by path query [{}]", request.url());

        T result = httpClient.request(request.url(), sharepointAuthUtil.isClearCookiesEachHttpCall())
                .withAccept(APP_JSON_ODATA)
                .withHeaders(sharepointAuthUtil.getAdditionalHeaders(request.webServerRelativeUrl()))
                .withCookies(sharepointAuthUtil.getCookies(request.siteCollectionUrl()))
                .withEncodeUrlBeforeExecute(false) // dont want to encode url before executing
                .get(responseClazz);

        return result;

    }

}
