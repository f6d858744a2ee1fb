/*
 * Immutable Lombok value with fluent accessors that records which identity a SharePoint object
 * takes its roles from, plus its URLs and type.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class PermissionsObject {

    String inheritsRolesFrom;
    String relativeUrl;
    String url;
    SharepointObjectType type;

    /**
     * Appends the ":ra" suffix to the role-source identity; a null identity gives "null:ra".
     */
    public String aclPermission() {
        return String.format("%s:ra", inheritsRolesFrom);
    }
}
