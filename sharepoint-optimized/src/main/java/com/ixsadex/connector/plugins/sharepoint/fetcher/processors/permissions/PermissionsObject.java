/*
 * Immutable description of an object's permission source, built with Lombok's builder and fluent
 * accessors.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;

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
     * For inheritsRolesFrom "abc" this yields "abc:ra"; a null source gives "null:ra".
     */
    public String aclPermission() {
        return String.format("%s:ra", inheritsRolesFrom);
    }
}
