/*
 * Downloads a file's content from SharePoint with one GET request, taking the cookie flag, headers
 * and cookies from SharepointAuthUtil.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesClient {
    private static final Logger logger = LoggerFactory.getLogger(FilesClient.class);
    private final SharepointHttpClient httpClient;
    private final SharepointAuthUtil sharepointAuthUtil;

    @Inject
    public FilesClient(SharepointHttpClient httpClient, SharepointAuthUtil sharepointAuthUtil) {
        this.httpClient = httpClient;
        this.sharepointAuthUtil = sharepointAuthUtil;
    }

    /**
     * Returns the response body stream without closing anything, so the caller owns the stream and
     * must close it to release the connection. IO and SharePoint errors from the request propagate
     * to the caller.
     */
    public InputStream getFile(String fileUrl) throws IOException, SharepointException {
        CloseableHttpResponse response = httpClient.request(fileUrl, sharepointAuthUtil.isClearCookiesEachHttpCall())
                .withHeader("Accept", "application/octet-stream")
                .withHeaders(sharepointAuthUtil.getAdditionalHeaders(fileUrl))
                .withCookies(sharepointAuthUtil.getCookies(fileUrl))
                .getNoRetry();

        return response.getEntity().getContent();
    }


}
