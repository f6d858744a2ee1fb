/*
 * Turns one list-item change record into a follow-up crawl candidate, and for changes that go
 * beyond permissions also queues a delete of the item's old role-assignment documents. process
 * wraps processListItem, which loads the web and list metadata through ChangesProvider, filters
 * the list with ListIncludeValidator and collects the parent site identities. The public process
 * overload then resolves inherited permissions and chains the WebCrawlInput, ListCrawlInput and
 * ListItemPageCrawlInput builders into a ListItemIncrementalInput. All output (candidates, deletes
 * and errors) goes through the emitter passed in, and the FetchResult is built from it afterwards.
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
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.ListIncludeValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.changes.ListItemChangeInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemIncrementalInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * This fetch component processes a change of a ListItem. This component operates as follows:
 * <p>
 * 1. Retrieve the web and the list that contains the list-item from SharePoint; lists that should not be
 * fetched are skipped.
 * 2. Resolve the inherits RoleAssignments settings of the list.
 * 3. Unless only the roleAssignments of the item changed, delete the roleAssignment aclDocuments of the list-item,
 * selected by a query on its SPIdentity string.
 * 4. Produces a new ListItemIncrementalInput that will later be processed for the list-item.
 * </p>
 */
@Slf4j
public class ListItemChangeProcessor extends Processor<ListItemChangeInput> {

  /**
   * Collaborators are set once through injection and shared by every call; the processor keeps no
   * other state.
   */
  private final ChangesProvider changesProvider;
  private final ListIncludeValidator listIncludeValidator;
  private final ChangePermissionResolver changePermissionResolver;

  @Inject
  public ListItemChangeProcessor(
      ChangesProvider changesProvider,
      ChangePermissionResolver changePermissionResolver,
      ListIncludeValidator listIncludeValidator
  ) {
    this.listIncludeValidator = listIncludeValidator;
    this.changesProvider = changesProvider;
    this.changePermissionResolver = changePermissionResolver;
  }

  /**
   * Only SharePointClientException is turned into an emitted error for this input; any other
   * exception escapes the method. On both paths the result is built from whatever the emitter has
   * collected.
   */
  @Override
  public FetchResult process(
      TypedEmitter ctx,
      ListItemChangeInput input
  ) {

    String inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);

    try {
      processListItem(ctx, input);

    } catch (SharePointClientException e) {
      log.error("Error while processing list-item change [{}]", input, e);
      ctx.emitError(input, e.getMessage());
    }

    return ctx.newResult();
  }

  private void processListItem(
      TypedEmitter ctx,
      ListItemChangeInput input
  ) throws SharePointClientException {

    // The web is looked up by GUID first because its serverRelativeUrl is needed to build the site
    // URL for the list lookup.
    Web web = changesProvider.getWebMetadataForWebGuid(
        input.checkPointInput().siteCollectionUrl(),
        input.webGuid()
    );

    // No separator is inserted, so a web-application URL ending in "/" joined to "/sites/a" yields
    // a doubled slash.
    String siteUrl = String.format("%s%s", input.checkPointInput().webApplicationUrl(), web.serverRelativeUrl);

    SPList list = changesProvider.getListMetadataForGuid(
        input.checkPointInput().siteCollectionUrl(),
        siteUrl,
        input.listGuid()
    );

    // Excluded lists end processing silently: nothing is emitted, no error is recorded and no
    // delete is queued.
    if (!shouldProcessItem(list)) {
      return;
    }

    // The returned list has to accept additions, since the site collection's own identity is
    // appended before the list is copied into a set.
    var parentSiteObjectIdentities = changesProvider.getTopParentSites(input.checkPointInput(), web);
    parentSiteObjectIdentities.add(input.siteCollectionObjectIdentity());

    process(ctx, web, list, input, parentSiteObjectIdentities);
  }

  private boolean shouldProcessItem(SPList list) {
    return listIncludeValidator.shouldFetch(list);
  }

  /**
   * Public overload that does no include filtering itself, so callers must already have applied
   * it. The order of parentSiteObjectIdentities does not matter, because it is copied into a
   * HashSet, which also drops duplicates.
   */
  public void process(
      TypedEmitter ctx,
      Web web,
      SPList list,
      ListItemChangeInput input,
      List<String> parentSiteObjectIdentities
  ) throws SharePointClientException {

    // resolve the permissions the list-item inherits from its list

    PermissionsObject currentInheritsRoleFrom = changePermissionResolver.resolveListPermissions(web, list, input.checkPointInput());

    // Builds the ancestry bottom-up from the change input: web, then list, then a page input fixed
    // at page 0, with each builder seeded from the previous level.
    WebCrawlInput webInput = WebCrawlInput
        .builder(input)
        .parentId(input.inputId())
        .webAppId(input.webAppId())
        .webApplication(input.checkPointInput().webApplicationUrl())
        .siteCollectionObjectIdentity(input.checkPointInput().siteCollectionObjectIdentity())
        .siteCollectionPath(input.checkPointInput().siteCollectionInput().siteCollectionPath())
        .siteGuid(input.siteGuid())
        .webGuid(input.webGuid())
        .serverRelativeUrl(web.serverRelativeUrl)
        .parentSiteObjectIdentities(new HashSet<>(parentSiteObjectIdentities))
        .build();

    var listInput = ListCrawlInput
        .builder(webInput)
        .listGuid(input.listGuid())
        .objectIdentity(list.listObjectIdentity()).build();

    ListItemPageCrawlInput pageCrawlInput = ListItemPageCrawlInput.builder(listInput)
        .defaultDisplayFormUrl(list.defaultDisplayFormUrl())
        .defaultViewUrl(list.defaultViewUrl())
        .listRelativePath(list.listRelativePath())
        .inheritsRolesFrom(currentInheritsRoleFrom.inheritsRolesFrom())
        .inheritsRolesFromUrl(currentInheritsRoleFrom.relativeUrl())
        .page(0)
        .build();

    //--- Only update the roleAssignments of the item
    ListItemIncrementalInput candidate;
    // Permission-only changes skip the delete and set evaluateFolder to false. Every other change
    // deletes the old ACL documents first and sets evaluateFolder to true.
    if (input.roleAssignmentsUpdate()) {
      candidate = ListItemIncrementalInput.builder(pageCrawlInput)
          .itemId(input.itemId())
          .evaluateFolder(false)
          .build();

      ctx.emitCandidate(candidate::toCandidate);
      return;
    }

    //--- Delete the roleAssignment and re-crawl all metadata
    deleteRoleAssignment(ctx, list, input.itemId());

    // The delete is emitted before this candidate, so on the emitter the removal of old ACL
    // documents precedes the re-crawl request.
    candidate = ListItemIncrementalInput.builder(pageCrawlInput)
        .itemId(input.itemId())
        .evaluateFolder(true)
        .build();

    ctx.emitCandidate(candidate::toCandidate);
  }

  /**
   * Without a job run id nothing is deleted, but the caller still emits the re-crawl candidate.
   * The ACL id has the form list identity, "item", item id and "ra"; for example, list identity L
   * and item 42 give "L:item:42:ra".
   */
  private void deleteRoleAssignment(
      TypedEmitter ctx,
      SPList list,
      long itemId
  ) {
    if (ctx.getJobRunId().isPresent()) {
      log.info("Delete old roleAssignment aclDocument for listItem {} from list{}", itemId, list.listRelativePath());
      // The delete is passed as a supplier lambda, which reads the job run id again; the check
      // above has already confirmed it is present.
      ctx.emitDelete(() -> deleteRoleAssignmentByQuery(ctx.getJobRunId().get(),
          String.format("%s:item:%d:ra", list.listObjectIdentity(), itemId))
      );
    }
  }

  /**
   * The query matches role-assignment documents that carry the given ACL id, paired with the
   * current batch id under a minus-prefixed field key.
   */
  private TypedDelete deleteRoleAssignmentByQuery(
      String batchId,
      String roleAssignmentId
  ) {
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
        // Each call returns a value from SharePointURIs.randomId that is not derived from the
        // query it accompanies.
        return SharePointURIs.randomId();
      }
    };
  }
}
