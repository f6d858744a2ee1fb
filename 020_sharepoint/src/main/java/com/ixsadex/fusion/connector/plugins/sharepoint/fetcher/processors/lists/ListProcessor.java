/*
 * Crawls one SharePoint list in full. It fetches the list by object identity and drops it if the
 * path regex or the include rules reject it. It then emits the list's role assignments and the
 * list itself. When list items are enabled, it queues one page-crawl candidate per
 * apiQueryRowLimit block of item ids. Each page carries the permission inheritance and the
 * attachment flag, so page processing does not need the list again. Client errors become error
 * emissions on the input.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.lists;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SPListClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.ListContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.ListPermissionResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.ListIncludeValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.ObjectTypeValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListProcessor extends Processor<ListCrawlInput> {
    private final SPListClient listClient;
    /**
     * Page size for item pagination. It is read through intValue() and then widened to long.
     */
    private final long apiQueryRowLimit;
    private final ListIncludeValidator listIncludeValidator;
    private final InputValidator inputValidator;
    private final ListSharedProcessor listSharedProcessor;
    private final ObjectTypeValidator typeValidator;
    private final ListPermissionResolver listPermissionResolver;

    @Inject
    public ListProcessor(SharepointConfig config,
                         SPListClient listClient,
                         ListSharedProcessor listSharedProcessor,
                         ListPermissionResolver listPermissionResolver,
                         ListIncludeValidator listIncludeValidator,
                         InputValidator inputValidator,
                         ObjectTypeValidator typeValidator) {
        this.listClient = listClient;
        this.apiQueryRowLimit = config.properties().apiQueryRowLimit().intValue();
        this.listIncludeValidator = listIncludeValidator;
        this.typeValidator = typeValidator;
        this.listSharedProcessor = listSharedProcessor;
        this.inputValidator = inputValidator;
        this.listPermissionResolver = listPermissionResolver;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ListCrawlInput input) {
        String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);
        try {
            fetchList(ctx, input);
        } catch (SharePointClientException e) {
            log.error("Error while processing list [{}]", input, e);
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    private void fetchList(TypedEmitter ctx, ListCrawlInput input) throws SharePointClientException {
        String siteUrl = input.webInput().siteUrl();
        SPList list = listClient.getListMetadataForObjectIdentity(input.webInput().siteCollectionURL(), siteUrl, input.objectIdentity());

        process(ctx, input, list, siteUrl);
    }

    public void process(TypedEmitter ctx, ListCrawlInput input, SPList list, String siteUrl) throws SharePointClientException {
        // The path filter is checked against the full list URL. A rejected list emits nothing, not
        // even permissions.
        if (!inputValidator.isPathIncluded(input.url(list.listRelativePath()))) {
            log.info("List {} is outside of regex filter. Skipping.", input.url(list.listRelativePath()));
            return;
        }

        // Lists rejected by the include rules are skipped without a log line here.
        if (!listIncludeValidator.shouldFetch(list)) {
            return;
        }

        log.info("Processing list url={} from web {}, title={}, itemCount={}.",
                list.listRelativePath(),
                siteUrl,
                list.title,
                list.itemCount);

        PermissionsObject currentInheritsRolesFrom = listPermissionResolver.emitAngGetRoleAssignments(ctx, input, list);

        ListContext listContext = ListContext.builder()
                .emitter(ctx)
                .input(input)
                .list(list)
                .currentInheritsRolesFrom(currentInheritsRolesFrom)
                .build();

        listSharedProcessor.emitList(listContext);

        // The list document and its permissions are already emitted here, so disabling items only
        // stops item pages and the attachment query.
        if (!typeValidator.shouldFetchTypeItem()) {
            return;
        }

        processListPagination(ctx, input, list, fetchAttachments(input), currentInheritsRolesFrom);
    }

    private boolean fetchAttachments(ListCrawlInput input) throws SharePointClientException {
        // The client call is made first. The result is true only when the attachment type is
        // enabled and the list reports item attachments.
        boolean hasListItemsAttachments = listClient.hasListItemsAttachments(input.webInput().siteCollectionURL(),
                input.webInput().siteUrl(),
                input.objectIdentity());

        return typeValidator.shouldFetchTypeAttachment() && hasListItemsAttachments;
    }

    private void processListPagination(TypedEmitter ctx, ListCrawlInput input, SPList list, boolean fetchAttachments, PermissionsObject currentInheritsRolesFrom) throws SharePointClientException {
        String siteCollectionUrl = input.webInput().siteCollectionURL();
        String siteUrl = input.webInput().siteUrl();
        Optional<String> lastIdOptional = listClient
                .getLastListItemIdInList(siteCollectionUrl, siteUrl, input.objectIdentity());
        // If the lookup returns nothing it is tried once more; if the second lookup is also empty,
        // no pages are queued.
        if (!lastIdOptional.isPresent()) {
            lastIdOptional = listClient
                    .getLastListItemIdInList(siteCollectionUrl, siteUrl, input.objectIdentity());
        }

        if (lastIdOptional.isPresent()) {
            // The returned id must be a numeric string for parseLong to succeed.
            long lastId = Long.parseLong(lastIdOptional.get());
            long listItemCtr = lastId;
            int page = 0;
            // The number of pages is the last item id divided by the page size, rounded up, so
            // gaps left by deleted ids still get pages. Example: lastId 2500 and limit 1000 give
            // 2500→1500→500→-500, which is pages 0, 1 and 2. A lastId of 0 queues no pages.
            while (listItemCtr > 0) {
                listItemCtr = listItemCtr - apiQueryRowLimit;
                // Logs the starting row offset (page * limit) against the last id.
                log.info("Adding list {} items page [{} of {}]", list.title, page * apiQueryRowLimit, lastIdOptional.get());
                ListItemPageCrawlInput listItemPageCrawlInput = ListItemPageCrawlInput.builder(input)
                        .listInput(input)
                        .page(page)
                        .listObjectIdentity(list.listObjectIdentity())
                        .defaultDisplayFormUrl(list.defaultDisplayFormUrl())
                        .defaultViewUrl(list.defaultViewUrl())
                        .fetchAttachments(fetchAttachments)
                        .inheritsRolesFrom(currentInheritsRolesFrom.inheritsRolesFrom())
                        .inheritsRolesFromUrl(currentInheritsRolesFrom.relativeUrl())
                        .parentSiteObjectIdentities(input.webInput().parentSiteObjectIdentities())
                        .folderPath("")
                        .build();

                // The candidate is passed as a method reference, so toCandidate is invoked by the
                // emitter.
                ctx.emitCandidate(listItemPageCrawlInput::toCandidate);
                page++;
            }
        }
    }

}
