/*
 * Immutable crawl input for one list-item attachment, with fluent accessors generated by Lombok.
 * The static builder(input) fills in the web application id, the parent id and the item page from
 * a ListItemPageCrawlInput. The custom build() then derives the input id from that page's web and
 * list data, so callers only set the attachment-specific fields.
 */
package com.ixsadex.connector.plugins.sharepoint.input.attachments;

import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Value
@Builder
@Accessors(fluent = true)
public class AttachmentCrawlInput implements AttachmentInput {
    String inputId;
    String parentId;
    String webAppId;
    String serverRelativeUrl;
    String attachmentUrl;
    List<String> permissions;
    ListItemPageCrawlInput itemPageInput;
    long itemId;
    Map<String, Object> metadata;

    /**
     * Use this entry point rather than a bare builder: build() dereferences itemPageInput and
     * throws NullPointerException if it was never set.
     */
    public static AttachmentCrawlInputBuilder builder(ListItemPageCrawlInput input) {
        return new AttachmentCrawlInputBuilder()
                .webAppId(input.webAppId())
                .parentId(input.inputId())
                .itemPageInput(input);
    }

    public static class AttachmentCrawlInputBuilder {
        /**
         * Any inputId set on the builder is overwritten here: the id is computed, stored back on
         * the builder and passed to the constructor.
         */
        public AttachmentCrawlInput build() {
            String convertedHostname = SharePointURIs.getHostname(this.itemPageInput.webInput().webApplication());
            // For an attachmentUrl ending in /Attachments/7/report.pdf the last segment is
            // report.pdf, while a URL with no slash gives an empty segment.
            return new AttachmentCrawlInput(
                // The input id is built from the web, list and item ids plus the attachment file name
                this.inputId(String.format("attachment_%s_%s_%s_%s_%s_%s_%s",
                    convertedHostname,
                    this.webAppId,
                    this.itemPageInput.webInput().siteGuid(),
                    this.itemPageInput.webInput().webGuid(),
                    this.itemPageInput.listInput().listGuid(),
                    this.itemId,
                    StringUtils.substringAfterLast(this.attachmentUrl, "/")
                )).inputId,
                this.parentId,
                this.webAppId,
                this.serverRelativeUrl,
                this.attachmentUrl,
                this.permissions,
                this.itemPageInput,
                this.itemId,
                this.metadata
            );
        }
    }
}
