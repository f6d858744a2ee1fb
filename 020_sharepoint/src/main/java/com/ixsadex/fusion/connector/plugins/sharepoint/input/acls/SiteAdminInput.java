/*
 * Immutable value for the site-admin work of one checkpointed site collection. builder(input)
 * copies the checkpoint's own id as parentId, copies its web app id, and keeps the whole
 * CheckPointInput. build() always derives inputId from the checkpoint's site collection object
 * identity and replaces any value set on the builder.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.acls;

import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SharePointInput;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import static java.lang.String.format;

/**
 * Defines a SharePoint "processing input" for the site
 * administrators of a checkpointed site collection.
 */
@EqualsAndHashCode
@ToString
@Accessors(fluent = true)
@Builder(toBuilder = false)
public final class SiteAdminInput
        implements SharePointInput
{
    @Getter private final String inputId;
    @Getter private final String parentId;
    @Getter private final String webAppId;
    @Getter private final CheckPointInput checkPointInput;

    public static class SiteAdminInputBuilder {
        public SiteAdminInput build(){
            // checkPointInput must be set before this call, or it throws NullPointerException.
            // Checkpoints with the same object identity produce the same inputId.
            inputId(format("site-admin-inc_%s", checkPointInput.siteCollectionObjectIdentity()));
            return new SiteAdminInput(inputId, parentId, webAppId, checkPointInput);
        }
    }

    public static SiteAdminInputBuilder builder(CheckPointInput input){
        return new SiteAdminInputBuilder()
                .parentId(input.inputId())
                .webAppId(input.webAppId())
                .checkPointInput(input);
    }
}
