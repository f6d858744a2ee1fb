/*
 * Holds the state that the list-item processors share for one SharePoint item: the emitter, the
 * page crawl input, the list item, the permissions object it inherits roles from, and a flag that
 * records whether a document has been emitted. Lombok generates fluent getters and a builder that
 * rejects null for every annotated field. It also generates equality and a string form that both
 * ignore the flag.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context;

import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@Builder
@ToString
@EqualsAndHashCode
public final class ListItemContext {
    @NonNull
    private final TypedEmitter emitter;
    @NonNull
    private final ListItemPageCrawlInput input;
    @NonNull
    private final ListItem listItem;
    @NonNull
    private final PermissionsObject currentInheritsRolesFrom;
    @NonNull
    @Builder.Default
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private final AtomicBoolean documentEmitted = new AtomicBoolean();

    public void markDocumentEmitted() {
        documentEmitted.set(true);
    }

    public long itemId(){
       return  listItem.spId().longValue();
    }

    public String fileType() {
        return listItem.fileX0020Type;
    }

    public String listItemId() {
        // The id combines the list GUID from the input with the numeric item id, so items in
        // different lists stay distinct.
        return SharepointUtil.formatListItemObjectGUID(input.listInput().listGuid(), itemId());
    }
}
