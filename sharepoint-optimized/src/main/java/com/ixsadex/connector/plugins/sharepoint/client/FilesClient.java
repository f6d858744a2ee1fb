/*
 * Downloads a file with a GET that sends extra auth headers and cookies and leaves the URL
 * unencoded, returning the body stream to the caller. Failsafe wrappers are unwrapped so callers
 * see the SharePoint client or I/O exception that caused them.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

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
        try {
            // Because URL encoding is switched off, fileUrl is sent as given and must already be
            // encoded.
            CloseableHttpResponse response = httpClient.request(fileUrl, sharepointAuthUtil.isClearCookiesEachHttpCall())
                .withHeader("Accept", "application/octet-stream")
                .withHeaders(sharepointAuthUtil.getAdditionalHeaders(fileUrl))
                .withCookies(sharepointAuthUtil.getCookies(fileUrl))
                .withEncodeUrlBeforeExecute(false)
                .get(true);
            // The response is not closed here; the caller owns the returned stream and closing it
            // is what releases the connection.
            return response.getEntity().getContent();
        } catch (FailsafeException e) {
            // Rethrow the original exception type where one is available
            if (e.getCause() instanceof SharePointClientException) {
                throw (SharePointClientException) e.getCause();
            } else if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else {
                // Any other cause leaves the FailsafeException itself thrown unchanged.
                throw e;
            }
        }
    }
}
