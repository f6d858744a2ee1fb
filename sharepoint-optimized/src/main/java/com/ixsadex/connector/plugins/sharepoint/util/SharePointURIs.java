/*
 * Builds and takes apart SharePoint URL strings using static helpers. They trim one trailing
 * slash, join a web application URL with the SiteData.asmx endpoint or a site collection path, and
 * extract the host, path or scheme-host-port root. The parsing helpers mostly hand back the input
 * unchanged when it cannot be parsed, while getRootUrl reports that case as a SharePointException.
 * randomId stands apart and produces a short random token.
 */
package com.ixsadex.connector.plugins.sharepoint.util;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;

public class SharePointURIs {

    private static final String BIN_PREFIX = "/_vti_bin";
    private static final String VTI_BIN_SITE_DATA_ASMX = BIN_PREFIX + "/SiteData.asmx";

    /**
     * Hosts come from getHostname, so a host-less or unparseable input is compared as its whole
     * string; null or empty on either side gives false.
     */
    public static boolean sameHost(String url1, String url2) {
        if (Strings.isNullOrEmpty(url1) || Strings.isNullOrEmpty(url2)) {
            return false;
        }
        String hostname1 = getHostname(url1);
        String hostname2 = getHostname(url2);
        return hostname2.equals(hostname1);
    }

    /**
     * Based on the web application URL, provides the full URL to SiteData.asmx
     */
    public static String siteDataUrl(String webApplication) {
        return String.format("%s%s", removeTrailingSlash(webApplication), VTI_BIN_SITE_DATA_ASMX);
    }

    public static String removeTrailingSlash(String input) {
        if (input != null && input.endsWith("/") && input.length() > 1) {
            input = input.substring(0, input.length() - 1);
        }
        return input;
    }

    /**
     * Given an URI such as http://www.example.com/input/path, returns only path.
     */
    public static String getPath(String input) {
        try {
            if (input == null) {
                return "";
            }
            URL url = new URL(input);
            if (url.getPath() == null) {
                return input;
            }
            return url.getPath();
        } catch (MalformedURLException e) {
            return input;
        }
    }

    public static String getRootUrl(String input) throws SharePointException {
        try {
            if (input == null) {
                throw new MalformedURLException("Site collection URL cannot be null");
            }
            URL url = new URL(input);
            if (url.getPort() != -1) {
                return String.format("%s://%s:%d", url.getProtocol(), url.getHost(), url.getPort());
            } else {
                return String.format("%s://%s", url.getProtocol(), url.getHost());
            }
        } catch (MalformedURLException e) {
            throw SharePointException.create(e.getMessage(), e);
        }
    }

    /**
     * Given an URI such as http://www.example.com/input/path, returns only hostname (such as www.example.com
     * in the example).
     */
    public static String getHostname(String webApplication) {
        try {
            if (webApplication == null) {
                return "";
            }
            URI uri = new URI(webApplication);
            // A relative string such as "h.com/x" parses as a URI with no host and comes back
            // whole, as does a string with a syntax error.
            if (uri.getHost() == null) {
                return webApplication;
            }
            return uri.getHost();
        } catch (URISyntaxException e) {
            return webApplication;
        }
    }

    final static char[] alphabet =
            "ABCDEFGHIJKLMNPQRSTUVWXYZ0123456789Oabcdefghijklmnopqrstuvwxyz-_".toCharArray();

    public static String randomId() {
        int length = 10;
        SecureRandom secureRandom = new SecureRandom();
        StringBuilder sb = new StringBuilder(10);
        for (int i = 0; i < length; i++) {
            // Builds ten characters, each at an index from 0 to 61 of alphabet, with a new
            // SecureRandom on every call.
            sb.append(alphabet[secureRandom.nextInt(62)]);
        }
        return sb.toString();
    }

    public static String siteCollectionURL(String webApplication, String siteCollectionPath) {
        if (webApplication != null && webApplication.endsWith("/") && webApplication.length() > 1) {
            webApplication = webApplication.substring(0, webApplication.length() - 1);
        }
        return String.format("%s%s", webApplication, siteCollectionPath);
    }
}
