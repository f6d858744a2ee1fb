/*
 * Holds the immutable data for one SharePoint list that is crawled incrementally, and it is built
 * only from the web crawl input that owns the list. The builder takes the parentId and webAppId
 * from that input, and build() then computes inputId from the web input and the list GUID.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.lists;

import com.ixsadex.fusion.connector.plugins.sharepoint.input.IncSharePointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class ListIncrementalInput implements ListInput, IncSharePointInput {

    String inputId;
    String parentId;
    String webAppId;
    String listGuid;
    WebCrawlInput webInput;
    String objectIdentity;
    String inheritsRolesFrom;
    String inheritsRolesFromUrl;

    /**
     * This is the only way to get a builder, because the empty builderMethodName stops Lombok from
     * generating a no-argument builder(). The webInput it sets must remain non-null, since build()
     * reads it.
     */
    public static ListIncrementalInputBuilder builder(WebCrawlInput input) {
        return new ListIncrementalInputBuilder()
                .webAppId(input.webAppId())
                .parentId(input.inputId())
                .webInput(input);
    }

    public static class ListIncrementalInputBuilder {
        // The inputId is always derived from the web input and the list GUID.
        public ListIncrementalInput build() {
            // Overwrites any inputId already given to the builder, so the id always has the form
            // list-inc_<host>_<webAppId>_<siteGuid>_<webGuid>_<listGuid>. Its ids come from
            // webInput, not from the builder's own webAppId field.
            String hostname = SharePointURIs.getHostname(webInput.webApplication());
            inputId(String.format("list-inc_%s_%s_%s_%s_%s", hostname, webInput.webAppId(), webInput.siteGuid(), webInput.webGuid(), listGuid));
            return new ListIncrementalInput(inputId, parentId, webAppId, listGuid, webInput, objectIdentity, inheritsRolesFrom, inheritsRolesFromUrl);
        }
    }
}
