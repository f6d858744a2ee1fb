/*
 * Read-only view of an attachment crawl input that reaches its list and web through the item page
 * input. It derives a document id and a file extension from the attachment URL.
 */
package com.ixsadex.connector.plugins.sharepoint.input.attachments;

import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public interface AttachmentInput extends SharePointInput {
    String serverRelativeUrl();
    String attachmentUrl();
    long itemId();
    List<String> permissions();
    ListItemPageCrawlInput itemPageInput();
    Map<String, Object> metadata();

    default ListInput listInput() {
        return itemPageInput().listInput();
    }

    default WebInput webInput() {
        return itemPageInput().webInput();
    }

    /**
     * Uses the same pattern as the crawl input id, but here the web data is reached through the
     * list input rather than directly from the item page.
     */
    default String attachmentBuildDocumentId() {
        String convertedHostname = SharePointURIs.getHostname(listInput().webInput().webApplication());
        return String.format("attachment_%s_%s_%s_%s_%s_%s_%s",
            convertedHostname,
            webAppId(),
            listInput().webInput().siteGuid(),
            listInput().webInput().webGuid(),
            listInput().listGuid(),
            itemId(),
            StringUtils.substringAfterLast(attachmentUrl(), "/")
        );
    }

    /**
     * Takes the text after the last slash, or the whole URL when there is none, then the text
     * after that name's last dot, keeping case. So report.v2.PDF gives PDF, while README or a name
     * ending in a dot gives an empty string.
     */
    default String attachmentExtension() {
        String url = attachmentUrl();
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        if (fileName.contains(".")) {
            return fileName.substring((fileName.lastIndexOf(".") + 1));
        }
        return "";
    }
}
