/*
 * Re-emits one SharePoint list during an incremental pass. It looks the list up in cached storage
 * by GUID, emits the list's role assignments and then emits the list itself through
 * ListSharedProcessor. Unlike the full list crawl, it applies no path or include filters and
 * queues no item pages. A SharePointClientException is turned into an error emission, so a result
 * is still returned.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.lists;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.ListContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.ListPermissionResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.CachedListStorage;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListIncrementalInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListIncrementalProcessor extends Processor<ListIncrementalInput> {
    private final CachedListStorage listStorage;
    private final ListSharedProcessor listSharedProcessor;
    private final ListPermissionResolver listPermissionResolver;

    @Inject
    public ListIncrementalProcessor(CachedListStorage listStorage,
                                    ListSharedProcessor listSharedProcessor, ListPermissionResolver listPermissionResolver) {
        this.listStorage = listStorage;
        this.listSharedProcessor = listSharedProcessor;
        this.listPermissionResolver = listPermissionResolver;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ListIncrementalInput input) {
        String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);
        try {
            fetchList(ctx, input);
        } catch (SharePointClientException e) {
            log.error("Error while processing list incremental [{}]", input, e);
            // Only the exception message goes into the emitted error; the full stack trace is
            // written to the log.
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    private void fetchList(TypedEmitter ctx, ListIncrementalInput input) throws SharePointClientException {
        // The metadata comes from the cached storage keyed by site collection, site and list GUID,
        // not from a direct list client query.
        SPList list = listStorage.getListMetadataForGuid(input.webInput().siteCollectionURL(), input.webInput().siteUrl(), input.listGuid());
        process(ctx, list, input);
    }

    /**
     * Public so that a caller which already holds the SPList can skip the storage lookup.
     */
    public void process(TypedEmitter ctx, SPList list, ListIncrementalInput input) throws SharePointClientException {
        log.info("Processing list url={} from web {}, title={}, itemCount={}.",
                list.listRelativePath(),
                input.webInput().siteUrl(),
                list.title,
                list.itemCount);

        // Permissions are emitted before the list, and the returned inheritance object is stored
        // in the context for emitList.
        PermissionsObject currentInheritsRolesFrom = listPermissionResolver.emitAngGetRoleAssignments(ctx, input, list);

        ListContext listContext = ListContext.builder()
                .emitter(ctx)
                .input(input)
                .list(list)
                .currentInheritsRolesFrom(currentInheritsRolesFrom)
                .build();

        listSharedProcessor.emitList(listContext);
    }
}
