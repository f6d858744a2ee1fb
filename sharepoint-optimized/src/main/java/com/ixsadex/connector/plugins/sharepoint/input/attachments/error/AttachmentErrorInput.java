/*
 * Immutable record of an attachment that failed to crawl, carrying the error message and the
 * original attachment input. The static builder(input) copies the web application id and uses the
 * attachment's input id as the parent.
 */
package com.ixsadex.connector.plugins.sharepoint.input.attachments.error;

import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connector.plugins.sharepoint.input.attachments.AttachmentCrawlInput;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class AttachmentErrorInput implements SharePointInput {
    String inputId;
    String parentId;
    String webAppId;
    String errorMessage;
    AttachmentCrawlInput attachmentCrawlInput;

    public static AttachmentErrorInputBuilder builder(AttachmentCrawlInput input) {
        return new AttachmentErrorInputBuilder()
                .attachmentCrawlInput(input)
                .webAppId(input.webAppId())
                .parentId(input.inputId());
    }

    public static class AttachmentErrorInputBuilder {
        /**
         * The id is always error- followed by the attachment input id, which overrides any inputId
         * set earlier. attachmentCrawlInput must be set, or this throws NullPointerException.
         */
        public AttachmentErrorInput build() {
            return new AttachmentErrorInput(
                this.inputId(String.format("error-%s", this.attachmentCrawlInput.inputId())).inputId,
                this.parentId,
                this.webAppId,
                this.errorMessage,
                this.attachmentCrawlInput
            );
        }
    }
}
