/*
 * Turns a list change into a crawl of that list. fetchList finds the web by its GUID, builds the
 * web's full URL, loads the list, and drops it unless the list URL passes the path filter and the
 * list include check. The parent site identities plus the site collection identity are then
 * collected, and process resolves the list's permission inheritance, builds a web context input
 * and emits either a full list crawl, preceded by a delete of the old role assignment documents,
 * or an incremental crawl, depending on the input's full reindex flag. A SharePointClientException
 * is logged and emitted as an error on the input.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.ChangePermissionResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.ListIncludeValidator;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ListChangeInput;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListIncrementalInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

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
    public ListChangeProcessor(ChangesProvider changesProvider, ChangePermissionResolver changePermissionResolver, ListIncludeValidator listIncludeValidator, InputValidator inputValidator) {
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
            ctx.emitError(input, ErrorText.of(e));
        }

        return ctx.newResult();
    }

    private void fetchList(TypedEmitter ctx, ListChangeInput input) throws SharePointClientException {
        Web web = changesProvider.getWebMetadataForWebGuid(input.checkPointInput().siteCollectionUrl(), input.webGuid());
        // The web application URL and the server-relative URL are joined with no separator, so any
        // slash between them must come from one of the two parts.
        String siteUrl= String.format("%s%s", input.checkPointInput().webApplicationUrl(), web.serverRelativeUrl);
        SPList list= changesProvider.getListMetadataForGuid(input.checkPointInput().siteCollectionUrl(), siteUrl, input.listGuid());
        // A list that fails the checks is dropped quietly: no candidate and no error.
        if (!shouldProcessList(list, input)) {
            return;
        }
        List<String> parentSiteObjectIdentities = changesProvider.getTopParentSites(input.checkPointInput(), web);
        // The site collection identity is added after the web's parent sites.
        parentSiteObjectIdentities.add(input.siteCollectionObjectIdentity());
        process(ctx, web, list, parentSiteObjectIdentities, input);
    }
    private boolean shouldProcessList(SPList list, ListChangeInput input) {
        final String listUrl = String.format("%s%s", input.checkPointInput().webApplicationUrl(), list.listRelativePath());
        // The path filter runs first; the list include validator is consulted only for lists whose
        // URL passes it.
        if (!inputValidator.isPathIncluded(listUrl)) {
            log.info("List {} is outside of regex filter. Skipping.", listUrl);
            return false;
        }
        return listIncludeValidator.shouldFetch(list);
    }

    public void process(TypedEmitter ctx, Web site, SPList list, List<String> parentSiteObjectIdentities, ListChangeInput input) throws SharePointClientException {

        // Resolved before the branch because both the full and the incremental crawl input carry
        // the same inheritance source and its URL.
        PermissionsObject currentInheritsRoleFrom = changePermissionResolver.resolveListPermissions(site, list, input.checkPointInput());
        // Collects the web-level context that both crawl inputs are built from.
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

        if (input.fullReindex()) {
            // The delete is emitted before the full crawl candidate.
            deleteRoleAssignment(ctx, list);
            ListCrawlInput crawlInput = ListCrawlInput.builder(webInput)
             .inheritsRolesFrom(currentInheritsRoleFrom.inheritsRolesFrom())
             .inheritsRolesFromUrl(currentInheritsRoleFrom.relativeUrl())
             .listGuid(input.listGuid())
             .objectIdentity(list.listObjectIdentity())
             .build();
            ctx.emitCandidate(crawlInput::toCandidate);
            return; // emitted a full list crawl; done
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
        // Without a job run id no delete is emitted, and the full crawl still goes ahead.
        if (ctx.getJobRunId().isPresent()) {
            log.info("Delete old roleAssignment aclDocument for list {} - {}", list.listRelativePath(), list.guid());
            // The role assignment id is the list's object identity followed by ":ra".
            ctx.emitDelete(() -> deleteRoleAssignmentByQuery(ctx.getJobRunId().get(), String.format("%s:ra", list.listObjectIdentity())));
        }
    }

    private TypedDelete deleteRoleAssignmentByQuery(String batchId, String roleAssignmentId) {
        return new TypedDelete() {
            @Override
            public Map<String, Object> query() {
                // The query matches role assignment documents whose ACL field equals that id,
                // while leaving out those in the given batch.
                return ImmutableMap.<String, Object>builder()
                        .put("_lw_acl_ss", roleAssignmentId)
                        .put("-_lw_batch_id_s", batchId)   // skip the documents of this run
                        .put("type_s", "roleAssignment")
                        .build();
            }

            @Override
            public String getId() {
                // A fresh random id is made on every call, so the id of this delete is not stable
                // across calls.
                return SharePointURIs.randomId();
            }
        };
    }


}
