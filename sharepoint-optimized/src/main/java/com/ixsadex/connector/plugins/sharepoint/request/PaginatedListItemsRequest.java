/*
 * Immutable, builder-built value object holding the inputs for one page of list-item fetching,
 * with Lombok-generated fluent accessors (no get prefix), equals, hashCode and toString.
 */
package com.ixsadex.connector.plugins.sharepoint.request;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@EqualsAndHashCode
@Builder
@Getter
@Accessors(fluent = true)
public final class PaginatedListItemsRequest {

    @NonNull
    private final String siteCollectionUrl;

    @NonNull
    private final String siteUrl;

    @NonNull
    private final String listObjectIdentity;

    @NonNull
    private final String pagingInfo;

    @NonNull
    private final Boolean includeVroomFields;

    @NonNull
    private final Boolean fetchAttachments;

    private final String listDefaultDisplayFormUrl;

    private final String folderServerRelativeUrl;
}
