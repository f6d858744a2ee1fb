/*
 * Immutable input for incremental processing of one SharePoint list, with Lombok generating fluent
 * accessors and a builder. The builder(WebCrawlInput) factory copies the web application id,
 * parent id and web input from a crawled web, and the custom build() derives the input id from
 * that web before constructing the value.
 */
package com.ixsadex.connector.plugins.sharepoint.input.lists;

import com.ixsadex.connector.plugins.sharepoint.input.IncSharePointInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderClassName = "ListIncrementalInputBuilder")
public class ListIncrementalInput implements ListInput, IncSharePointInput {
    String inputId;

    String parentId;

    String webAppId;

    String listGuid;

    WebCrawlInput webInput;

    String objectIdentity;

    String inheritsRolesFrom;

    String inheritsRolesFromUrl;

    public static ListIncrementalInputBuilder builder(WebCrawlInput input) {
        return new ListIncrementalInputBuilder()
                .webAppId(input.webAppId())
                .parentId(input.inputId())
                .webInput(input);
    }

    public static class ListIncrementalInputBuilder {
        public ListIncrementalInput build() {
            String hostname = SharePointURIs.getHostname(webInput.webApplication());
            // Any inputId already set on the builder is overwritten here, and webInput must be set
            // first, otherwise build() fails when reading it.
            inputId(String.format("list-inc_%s_%s_%s_%s_%s", hostname, webInput.webAppId(), webInput.siteGuid(), webInput.webGuid(), listGuid));
            return new ListIncrementalInput(inputId, parentId, webAppId, listGuid, webInput, objectIdentity, inheritsRolesFrom, inheritsRolesFromUrl);
        }
    }
}
