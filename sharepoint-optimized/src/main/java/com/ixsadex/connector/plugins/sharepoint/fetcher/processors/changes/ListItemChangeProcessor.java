/*
 * Turns one list-item change record into a single item crawl candidate. It looks up the web and
 * list metadata by GUID and drops the change if the list include validator rejects the list. It
 * then gathers the parent site identities plus the site collection identity and resolves the
 * list's permission inheritance. These feed a chain of inputs (web, then list, then page 0) that
 * ends in one ListItemIncrementalInput. A change that only touches role assignments yields a
 * candidate with folder evaluation off. Any other change first emits a delete query for the item's
 * old role assignment documents and then a candidate with folder evaluation on.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.ChangePermissionResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.ListIncludeValidator;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ListItemChangeInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemIncrementalInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListCrawlInput;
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
public class ListItemChangeProcessor extends Processor<ListItemChangeInput> {

  private final ChangesProvider changesProvider;
  private final ListIncludeValidator listIncludeValidator;
  private final ChangePermissionResolver changePermissionResolver;

  @Inject
  public ListItemChangeProcessor(final ChangesProvider changesProvider,
                                 final ChangePermissionResolver changePermissionResolver,
                                 final ListIncludeValidator listIncludeValidator) {
    this.listIncludeValidator = listIncludeValidator;
    this.changesProvider = changesProvider;
    this.changePermissionResolver = changePermissionResolver;
  }


  @Override
  public FetchResult process(TypedEmitter ctx, ListItemChangeInput input) {
    final String inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);

    // A SharePointClientException from any lookup or permission call becomes an emitted error for
    // this input, and a result is still returned, so one failing change does not throw out of the
    // processor.
    try {
      processListItem(ctx, input);
    } catch (SharePointClientException e) {
      log.error("Error while processing list-item change [{}]", input, e);
      ctx.emitError(input, e.getMessage());
    }

    return ctx.newResult();
  }

  /**
   * Process a list-item change object. This will emit a list-item candidate if the list should be fetched.
   *
   * @param ctx Context for emitting.
   * @param input Input for list-item change
   * @throws SharePointClientException Throws exception if something fails
   */
  private void processListItem(TypedEmitter ctx, ListItemChangeInput input) throws SharePointClientException {
    final Web web = changesProvider.getWebMetadataForWebGuid(input.checkPointInput().siteCollectionUrl(), input.webGuid());
    // No separator is inserted, so the absolute web URL is the web application URL followed
    // directly by the server-relative path (for example, a path /sites/a is appended as-is).
    final String siteUrl = String.format("%s%s", input.checkPointInput().webApplicationUrl(), web.serverRelativeUrl);
    final SPList list = changesProvider.getListMetadataForGuid(input.checkPointInput().siteCollectionUrl(), siteUrl, input.listGuid());

    // A rejected list ends processing silently: nothing is emitted, not even an error.
    if (!shouldProcessItem(list)) {
      return;
    }

    // The returned list is appended to, so the provider must hand back a modifiable list; the site
    // collection identity always ends up as the last entry.
    List<String> parentSiteObjectIdentities = changesProvider.getTopParentSites(input.checkPointInput(), web);
    parentSiteObjectIdentities.add(input.siteCollectionObjectIdentity());

    process(ctx, web, list, input, parentSiteObjectIdentities);
  }

  /**
   * Decides if changes of items in this list should be fetched, based on the list include validator.
   *
   * @param list list to verify
   * @return Flag if this change should be fetched.
   */
  private boolean shouldProcessItem(SPList list) {
    return listIncludeValidator.shouldFetch(list);
  }

  /**
   * Public entry point for callers that already hold the web and list metadata; it emits exactly
   * one candidate and, outside the role-assignment-only case, possibly one delete before it.
   */
  public void process(TypedEmitter ctx,
                      Web site,
                      SPList list,
                      ListItemChangeInput input,
                      List<String> parentSiteObjectIdentities) throws SharePointClientException {
    PermissionsObject currentInheritsRoleFrom = changePermissionResolver.resolveListPermissions(site, list, input.checkPointInput());

    // The change input's own id becomes the parent id. The identities are copied into a HashSet,
    // so duplicates collapse and the caller's list is not shared with the built input.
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

    // Inherits every web-level field and adds only the list GUID and list identity.
    ListCrawlInput listInput = ListCrawlInput.builder(webInput)
                                             .listGuid(input.listGuid())
                                             .objectIdentity(list.listObjectIdentity())
                                             .build();

    // Page 0 is fixed because this candidate targets a single item rather than a paged list crawl;
    // the permission inheritance resolved above is attached here.
    final ListItemPageCrawlInput pageCrawlInput = ListItemPageCrawlInput.builder(listInput)
                                                                        .defaultDisplayFormUrl(list.defaultDisplayFormUrl())
                                                                        .defaultViewUrl(list.defaultViewUrl())
                                                                        .listRelativePath(list.listRelativePath())
                                                                        .inheritsRolesFrom(currentInheritsRoleFrom.inheritsRolesFrom())
                                                                        .inheritsRolesFromUrl(currentInheritsRoleFrom.relativeUrl())
                                                                        .page(0)
                                                                        .build();


    // Role-assignment-only changes keep existing documents and skip folder evaluation, since only
    // the item's permissions need reindexing.
    if (input.roleAssignmentsUpdate()) {
      //only role assignment change occurred, emit one candidate to index roleAssignments of that item
      ListItemIncrementalInput candidate = ListItemIncrementalInput.builder(pageCrawlInput)
          .itemId(input.itemId())
          .evaluateFolder(false)
          .build();
      ctx.emitCandidate(candidate::toCandidate);
    } else {
      //either whole item was added or updated - or item was deleted, we need to reindex all aclDocuments for that item
      //delete old roleAssignments aclDocuments by query
      deleteRoleAssignment(ctx, list, input.itemId());
      // The delete for the item's old role assignment documents is already emitted before this
      // candidate, so both go out in that order.
      ListItemIncrementalInput candidate = ListItemIncrementalInput.builder(pageCrawlInput)
          .itemId(input.itemId())
          .evaluateFolder(true)
          .build();
      ctx.emitCandidate(candidate::toCandidate);
    }
  }

  /**
   * Without a job run id nothing is deleted. The target id has the form
   * listIdentity:item:itemId:ra, so list identity L and item 42 give L:item:42:ra.
   */
  private void deleteRoleAssignment(TypedEmitter ctx, SPList list, long itemId) {
    if (ctx.getJobRunId().isPresent()) {
      log.info("Delete old roleAssignment aclDocument for listItem {} from list{}", itemId, list.listRelativePath());
      // The job run id is read again inside the supplier, after the presence check above.
      ctx.emitDelete(() -> deleteRoleAssignmentByQuery(ctx.getJobRunId().get(), String.format("%s:item:%d:ra", list.listObjectIdentity(), itemId)));
    }
  }

  /**
   * Builds a query-based delete whose map holds three entries: the role assignment id under
   * _lw_acl_ss, the job run id under the minus-prefixed batch key, and the fixed type
   * roleAssignment.
   */
  private TypedDelete deleteRoleAssignmentByQuery(String batchId, String roleAssignmentId) {
    return new TypedDelete() {
      @Override
      public Map<String, Object> query() {
        return ImmutableMap.<String, Object>builder()
                           .put("_lw_acl_ss", roleAssignmentId)
                           .put("-_lw_batch_id_s", batchId)
                           .put("type_s", "roleAssignment")
                           .build();
      }

      @Override
      public String getId() {
        // A fresh random id is returned on every call, so the id is not stable across calls.
        return SharePointURIs.randomId();
      }
    };
  }
}
