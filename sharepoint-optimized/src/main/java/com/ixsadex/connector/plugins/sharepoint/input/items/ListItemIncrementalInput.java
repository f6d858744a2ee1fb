/*
 * Immutable input for one list item to crawl incrementally, tied to the page-crawl input it came
 * from. Callers start with builder(ListItemPageCrawlInput), which copies that input's web app id
 * and uses its id as the parent id. build() then derives the input id. The list, site and web
 * accessors all read through the stored page input.
 */
package com.ixsadex.connector.plugins.sharepoint.input.items;

import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderClassName = "ListItemIncrementalInputBuilder", builderMethodName = "")
public class ListItemIncrementalInput implements ListItemInput {
    String inputId;
    String parentId;
    String webAppId;
    long itemId;
    boolean evaluateFolder;

    ListItemPageCrawlInput listPageInput;

    public String listGuid() {
        return listInput().listGuid();
    }

    public String siteCollectionPath() {
        return webInput().siteCollectionPath();
    }

    public String webApplication() {
        return webInput().webApplication();
    }

    public String serverRelativeUrl() {
        return webInput().serverRelativeUrl();
    }

    public static ListItemIncrementalInputBuilder builder(ListItemPageCrawlInput input) {
        return new ListItemIncrementalInputBuilder()
            .webAppId(input.webAppId())
            .parentId(input.inputId())
            .listPageInput(input);
    }

    public static class ListItemIncrementalInputBuilder {

        // The input id is always derived from the list page input, the item id and the folder flag.
        public ListItemIncrementalInput build() {
            // Only the hostname of the web application goes into the id. build throws a
            // NullPointerException if listPageInput was never set.
            var hostname = SharePointURIs.getHostname(listPageInput.listInput().webInput().webApplication());

            // Any inputId set on the builder is overwritten here. For item 42 with folder
            // evaluation on, the id ends in "_42_true", so the same item with and without folder
            // evaluation gets distinct ids.
            inputId(String.format("list-item_%s_%s_%s_%s_%s_%s_%b",
                hostname,
                listPageInput.listInput().webInput().webAppId(),
                listPageInput.listInput().webInput().siteGuid(),
                listPageInput.listInput().webInput().webGuid(),
                listPageInput.listInput().listGuid(),
                itemId,
                evaluateFolder
            ));

            return new ListItemIncrementalInput(inputId, parentId, webAppId, itemId, evaluateFolder, listPageInput);
        }
    }
}
