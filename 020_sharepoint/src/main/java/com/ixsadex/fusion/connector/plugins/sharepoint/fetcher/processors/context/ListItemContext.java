/*
 * Immutable per-item state holding the emitter, the page crawl input, the fetched ListItem and the
 * inherited permissions object, with accessors that derive the item's id, file type and
 * list-scoped object id.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Builder
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class ListItemContext {

    @NonNull
    TypedEmitter emitter;

    @NonNull
    ListItemPageCrawlInput input;

    @NonNull
    ListItem listItem;

    @NonNull
    PermissionsObject currentInheritsRolesFrom;

    /**
     * Numeric item id read from spId(), reused by listItemId().
     */
    public long itemId() {
        return this.listItem.spId();
    }

    /**
     * Reads the fileX0020Type field of the item directly rather than through a getter.
     */
    public String fileType() {
        return this.listItem.fileX0020Type;
    }

    /**
     * Combines the list GUID, reached through input.listInput(), with itemId() via
     * SharepointUtil.formatListItemObjectGUID.
     */
    public String listItemId() {
        return SharepointUtil.formatListItemObjectGUID(this.input.listInput().listGuid(), this.itemId());
    }

}
