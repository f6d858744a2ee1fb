/*
 * Turns a list-level change into a crawl candidate for that list. It resolves the web by GUID,
 * builds the web URL and loads the list metadata. Lists that fail either the path regex filter or
 * the list include rules are dropped. For a kept list it resolves the parent sites and the list's
 * permission inheritance. It then emits a full ListCrawlInput, after deleting old role-assignment
 * ACL documents, when the input asks for a full reindex, or a ListIncrementalInput otherwise.
 * Client failures at any step become an emitted error for the input.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.changes;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.ChangePermissionResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.ListIncludeValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.changes.ListChangeInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListIncrementalInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListChangeProcessor extends Processor<ListChangeInput> {

    private final ChangesProvider changesProvider;
    private final ListIncludeValidator listIncludeValidator;
    private final ChangePermissionResolver changePermissionResolver;
    private final InputValidator inputValidator;

    @Inject
    public ListChangeProcessor(ChangesProvider changesProvider,
                               ChangePermissionResolver changePermissionResolver,
                               ListIncludeValidator listIncludeValidator,
                               InputValidator inputValidator) {
        this.changesProvider = changesProvider;
        this.listIncludeValidator = listIncludeValidator;
        this.changePermissionResolver = changePermissionResolver;
        this.inputValidator = inputValidator;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ListChangeInput input) {

        String inputId = input.inputId();
        log.trace("Processing input.id={}", inputId);
        try {
            fetchList(ctx, input);
        } catch (SharePointClientException e) {
            log.error("Error while processing list change [{}]", input, e);
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    private void fetchList(TypedEmitter ctx, ListChangeInput input) throws SharePointClientException {
        final Web metadata = changesProvider.getWebMetadataForWebGuid(input.checkPointInput().siteCollectionUrl(), input.webGuid());
        // The full web URL is the web application URL plus the web's server-relative URL, e.g. "W"
        // and "/sites/a" give "W/sites/a"; the list lookup needs it.
        final String webUrl = String.format("%s%s", input.checkPointInput().webApplicationUrl(), metadata.serverRelativeUrl);

        final SPList list = changesProvider.getListMetadataForGuid(input.checkPointInput().siteCollectionUrl(), webUrl, input.listGuid());

        // Lists that fail the filters return without emitting anything, which also skips the
        // parent-site and permission lookups.
        if (!shouldProcessList(list, input)) {
            return;
        }
        final List<String> parentSiteObjectIdentities = changesProvider.getTopParentSites(input.checkPointInput(), metadata);
        // The site collection's own identity is added to the top parent sites, so the crawl
        // input's parent set always contains it.
        parentSiteObjectIdentities.add(input.siteCollectionObjectIdentity());
        process(ctx, metadata, list, parentSiteObjectIdentities, input);
    }

    /**
     * The regex filter runs first, on the list's full URL; only lists inside it reach the include
     * validator.
     */
    private boolean shouldProcessList(SPList list, ListChangeInput input) {
        final String fullListUrl = String.format("%s%s", input.checkPointInput().webApplicationUrl(), list.listRelativePath());
        if (!inputValidator.isPathIncluded(fullListUrl)) {
            log.info("List {} is outside of regex filter. Skipping.", fullListUrl);
            return false;
        }
        return listIncludeValidator.shouldFetch(list);
    }

    /**
     * Public, and also reached from fetchList; callers pass the list's web metadata and the parent
     * identities collected for it.
     */
    public void process(TypedEmitter ctx, Web site, SPList list, List<String> parentSiteObjectIdentities, ListChangeInput input) throws SharePointClientException {
        // Resolves where the list takes its role assignments from; both that object and its
        // relative URL go into whichever crawl input is built.
        final PermissionsObject currentInheritsRoleFrom = changePermissionResolver.resolveListPermissions(site, list, input.checkPointInput());
        WebCrawlInput webInput = WebCrawlInput.builder(input)
                .parentId(input.inputId())
                .webAppId(input.webAppId())
                .webApplication(input.checkPointInput().webApplicationUrl())
                .siteCollectionObjectIdentity(input.checkPointInput().siteCollectionObjectIdentity())
                .siteCollectionPath(input.checkPointInput().siteCollectionInput().siteCollectionPath())
                .siteGuid(input.siteGuid())
                .webGuid(input.webGuid())
                .serverRelativeUrl(site.serverRelativeUrl)
                .parentSiteObjectIdentities(new HashSet<>(parentSiteObjectIdentities))
                .build();

        // A full reindex emits a ListCrawlInput and returns early; otherwise the same fields go
        // into a ListIncrementalInput.
        if (input.fullReindex()) {
            // The delete is emitted before the crawl candidate, and it is skipped when the emitter
            // has no job run ID.
            deleteRoleAssignment(ctx, list);

            ListCrawlInput crawlInput = ListCrawlInput.builder(webInput)
                    .inheritsRolesFrom(currentInheritsRoleFrom.inheritsRolesFrom())
                    .inheritsRolesFromUrl(currentInheritsRoleFrom.relativeUrl())
                    .listGuid(input.listGuid())
                    .objectIdentity(list.listObjectIdentity())
                    .build();

            ctx.emitCandidate(crawlInput::toCandidate);
            return;
        }

        ListIncrementalInput crawlInput = ListIncrementalInput.builder(webInput)
                .inheritsRolesFrom(currentInheritsRoleFrom.inheritsRolesFrom())
                .inheritsRolesFromUrl(currentInheritsRoleFrom.relativeUrl())
                .listGuid(input.listGuid())
                .objectIdentity(list.listObjectIdentity())
                .build();

        ctx.emitCandidate(crawlInput::toCandidate);
    }

    private void deleteRoleAssignment(TypedEmitter ctx, SPList list) {
        if (ctx.getJobRunId().isPresent()) {
            log.info("Delete old roleAssignment aclDocument for list {} - {}", list.listRelativePath(), list.guid());
            // The ACL value matched is the list's object identity plus ":ra", so "L" gives "L:ra";
            // the job run ID becomes the batch value in the query.
            ctx.emitDelete(() -> deleteRoleAssignmentByQuery(ctx.getJobRunId().get(), String.format("%s:ra", list.listObjectIdentity())));
        }
    }

    private TypedDelete deleteRoleAssignmentByQuery(final String batchId, final String roleAssignmentId) {
        return new TypedDelete() {
            @Override
            public Map<String, Object> query() {
                // Query keys: the role-assignment ACL ID, the batch ID under a key with a leading
                // minus, and type_s fixed to "roleAssignment".
                return ImmutableMap.<String, Object>builder()
                        .put("_lw_acl_ss", roleAssignmentId)
                        .put("-_lw_batch_id_s", batchId)
                        .put("type_s", "roleAssignment")
                        .build();
            }

            @Override
            public String getId() {
                // Each getId call generates a fresh random ID that is not tied to the list.
                return SharePointURIs.randomId();
            }
        };
    }
}
