package com.ixsadex.connector.plugins.sharepoint.input.changes;

import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.IncSharePointInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * {@link IncSharePointInput} implementation that allows processing a change over a list item.
 */
@Builder(builderMethodName = "")
@Value
@Accessors(fluent = true)
public class ListItemChangeInput implements IncSharePointInput {
    /**
     * inputId is always overwritten in build(), so any value given to the builder for it is
     * discarded.
     */
    String inputId;
    String parentId;
    String webAppId;
    String siteGuid;
    String webGuid;
    String listGuid;
    long itemId;
    /**
     * Part of inputId, so a permissions change and a plain change on the same item get separate
     * ids.
     */
    boolean roleAssignmentsUpdate;
    CheckPointInput checkPointInput;

    /**
     * Returns a builder so the given {@code checkPointInput} is used as parent
     * @param checkPointInput parent {@link CheckPointInput}
     * @return ListItemChangeInputBuilder
     */
    public static ListItemChangeInputBuilder builder(CheckPointInput checkPointInput) {
        //@formatter:off
        return new ListItemChangeInputBuilder()
                .parentId(checkPointInput.inputId())
                .webAppId(checkPointInput.webAppId())
                .siteGuid(checkPointInput.siteGuid())
                .checkPointInput(checkPointInput);
        //@formatter:on
    }

    /**
     * Returns the SiteCollection object identity used to perform Object Model operations
     * @return the SiteCollection object identity
     */
    public String siteCollectionObjectIdentity() {
        // Read from the parent checkpoint on each call, so this throws if checkPointInput is null.
        return checkPointInput.siteCollectionObjectIdentity();
    }

    /**
     * Returns the web application URL related to this SharePoint Input
     * @return the web application URL.
     */
    public String webApplication() {
        return checkPointInput.siteCollectionInput().webApplication();
    }

    /**
     * Returns the site collection managed path
     * @return the site collection managed path.
     */
    public String siteCollectionPath() {
        return checkPointInput.siteCollectionInput().siteCollectionPath();
    }

    /**
     * {@link ListItemChangeInput} builder.
     *
     * <p>Provides a way to build from {@link CheckPointInput} input
     *
     * <ul>
     *   <li>Sets parentId from {@link CheckPointInput#inputId()}
     *   <li>Sets webAppId from {@link CheckPointInput#webAppId()}
     *   <li>Sets siteGuid from {@link CheckPointInput#siteGuid()}
     *   <li>Sets {@link CheckPointInput} as is for further processing
     * </ul>
     */
    public static class ListItemChangeInputBuilder {
        /**
         * Builds the {@link ListItemChangeInput}
         * @return ListItemChangeInput
         */
        public ListItemChangeInput build() {
            // checkPointInput and its siteCollectionInput must be set before build(), or this
            // throws a NullPointerException.
            String webApp = checkPointInput.siteCollectionInput().webApplication();
            String hostname = SharePointURIs.getHostname(webApp);
            // Fields left unset are written as "null". For example, itemId 42 with
            // roleAssignmentsUpdate true makes the id end in "_42_true".
            inputId(String.format("list-item-change_%s_%s_%s_%s_%s_%s_%b",
                    hostname, webAppId, siteGuid, webGuid, listGuid, itemId, roleAssignmentsUpdate));
            //@formatter:off
            return new ListItemChangeInput(
                    inputId,
                    parentId,
                    webAppId,
                    siteGuid,
                    webGuid,
                    listGuid,
                    itemId,
                    roleAssignmentsUpdate,
                    checkPointInput);
            //@formatter:on
        }
    }
}
