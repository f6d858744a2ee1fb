package com.ixsadex.connector.plugins.sharepoint.helper;

import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.attachments.AttachmentInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ListChangeInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ListItemChangeInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;

/**
 * Resolves the absolute web URL and site collection URL a SharePoint object lives under,
 * no matter which input type carries the chain of ancestors down to it.
 *
 * <p>The URLs are derived from {@code webApplication()} and {@code serverRelativeUrl()}
 * (or the site collection path) of the nearest web or checkpoint. A {@code null} input
 * resolves to an empty string.
 */
public final class SiteUrls {

    /**
     * Returned when an input, a link in its ancestor chain, or its web application is missing, so
     * callers always get a string and never null.
     */
    private static final String UNKNOWN = "";

    private SiteUrls() {
    }

    // Web.

    public static String webUrl(WebInput input) {
        return input == null ? UNKNOWN : join(input.webApplication(), input.serverRelativeUrl());
    }

    public static String siteCollectionUrl(WebInput input) {
        return input == null ? UNKNOWN : join(input.webApplication(), input.siteCollectionPath());
    }

    // List.

    public static String webUrl(ListInput input) {
        // Each overload checks its own input for null and then delegates to its parent, so a null
        // at any level of the chain resolves to UNKNOWN.
        return input == null ? UNKNOWN : webUrl(input.webInput());
    }

    public static String siteCollectionUrl(ListInput input) {
        return input == null ? UNKNOWN : siteCollectionUrl(input.webInput());
    }

    // List item page.

    public static String webUrl(ListItemPageInput input) {
        return input == null ? UNKNOWN : webUrl(input.listInput());
    }

    public static String siteCollectionUrl(ListItemPageInput input) {
        return input == null ? UNKNOWN : siteCollectionUrl(input.listInput());
    }

    // List item.

    public static String webUrl(ListItemInput input) {
        return input == null ? UNKNOWN : webUrl(input.listPageInput());
    }

    public static String siteCollectionUrl(ListItemInput input) {
        return input == null ? UNKNOWN : siteCollectionUrl(input.listPageInput());
    }

    // Attachment.

    public static String webUrl(AttachmentInput input) {
        return input == null ? UNKNOWN : webUrl(input.itemPageInput());
    }

    public static String siteCollectionUrl(AttachmentInput input) {
        return input == null ? UNKNOWN : siteCollectionUrl(input.itemPageInput());
    }

    // Checkpoint. The server-relative URL is passed in, since the checkpoint carries only
    // the web application URL.

    public static String webUrl(CheckPointInput input, String checkPointUrl) {
        // checkPointUrl is joined as the server-relative part, with the same cleaning as any other
        // path.
        return input == null ? UNKNOWN : join(input.webApplicationUrl(), checkPointUrl);
    }

    public static String siteCollectionUrl(CheckPointInput input) {
        if (input == null) {
            return UNKNOWN;
        }
        if (input.siteCollectionInput() == null) {
            // Without a site collection input, the stored site collection URL is used as an
            // absolute URL and cleaned the same way as a web application base.
            return trimTrailingSlashes(withoutUserInfo(withoutQueryAndFragment(input.siteCollectionUrl())));
        }
        return join(input.webApplicationUrl(), input.siteCollectionInput().siteCollectionPath());
    }

    // List change.

    public static String siteCollectionUrl(ListChangeInput input) {
        return input == null ? UNKNOWN : siteCollectionUrl(input.checkPointInput());
    }

    // List item change.

    public static String siteCollectionUrl(ListItemChangeInput input) {
        return input == null ? UNKNOWN : siteCollectionUrl(input.checkPointInput());
    }

    private static String join(String webApplication, String serverRelativeUrl) {
        String base = trimTrailingSlashes(withoutUserInfo(withoutQueryAndFragment(webApplication)));
        if (base.isEmpty()) {
            return UNKNOWN;
        }
        String path = trimTrailingSlashes(withoutQueryAndFragment(serverRelativeUrl));
        // A path of "/" trims to empty, so the bare base is returned.
        if (path.isEmpty()) {
            return base;
        }
        return path.charAt(0) == '/' ? base + path : base + "/" + path;
    }

    /**
     * Cuts at whichever of '?' or '#' comes first, so "a#b?c" becomes "a". Null becomes "".
     */
    private static String withoutQueryAndFragment(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        for (char separator : new char[]{'?', '#'}) {
            int index = url.indexOf(separator);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return url.substring(0, end);
    }

    // Strip user info from the authority so URLs built from web URLs never embed
    // `user:pass@host`.
    private static String withoutUserInfo(String url) {
        int authorityStart = url.indexOf("://");
        if (authorityStart < 0) {
            return url;
        }
        authorityStart += 3;
        int pathStart = url.indexOf('/', authorityStart);
        if (pathStart < 0) {
            pathStart = url.length();
        }
        int atIndex = url.lastIndexOf('@', pathStart - 1);
        return atIndex < authorityStart ? url : url.substring(0, authorityStart) + url.substring(atIndex + 1);
    }

    /**
     * Null gives UNKNOWN. Every trailing slash is removed, so "/" becomes "".
     */
    private static String trimTrailingSlashes(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == '/') {
            end--;
        }
        return value.substring(0, end);
    }

}
