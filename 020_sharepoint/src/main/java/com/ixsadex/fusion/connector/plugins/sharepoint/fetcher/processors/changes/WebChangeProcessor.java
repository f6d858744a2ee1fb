/*
 * Turns one web change record into a crawl candidate for that site, after dropping sites that fail
 * the path filter or report NoIndex. process wraps processWeb, which fetches the web by GUID,
 * builds its absolute URL, checks it with InputValidator and the SOAP client, and gathers the
 * parent site identities. The private process overload then resolves inherited permissions. It
 * emits either a WebCrawlInput preceded by a role-assignment delete, or a WebIncrementalInput. All
 * output goes through the emitter passed in.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.changes;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.ChangePermissionResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.changes.WebChangeInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebIncrementalInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * This fetch component processes a change of a Web. This component operates as follows:
 * <p>
 * 1. Retrieve basic information about the site that was modified from SharePoint; sites outside of the
 * regex filter or marked NoIndex are skipped.
 * 2. Resolve the inherits RoleAssignments settings of the site.
 * 3. On a full reindex, delete the roleAssignment aclDocuments of the site and produce a new WebCrawlInput;
 * otherwise produce a new WebIncrementalInput.
 * </p>
 */
@Slf4j
public class WebChangeProcessor extends Processor<WebChangeInput> {

  /**
   * These final collaborators are set once through injection; the processor holds no other state.
   */
  private final InputValidator inputValidator;
  private final SOAPContent soapClient;
  private final ChangesProvider changesProvider;
  private final ChangePermissionResolver changePermissionResolver;

  @Inject
  public WebChangeProcessor(
      ChangesProvider changesProvider,
      ChangePermissionResolver changePermissionResolver,
      SOAPContent soapClient,
      InputValidator inputValidator
  ) {
    this.changesProvider = changesProvider;
    this.changePermissionResolver = changePermissionResolver;
    this.soapClient = soapClient;
    this.inputValidator = inputValidator;
  }

  /**
   * Only SharePointClientException, including one raised during the NoIndex check, becomes an
   * emitted error; other exceptions propagate. The result is taken from the emitter on both paths.
   */
  @Override
  public FetchResult process(
      TypedEmitter ctx,
      WebChangeInput input
  ) {

    String inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);

    try {
      processWeb(ctx, input);
    } catch (SharePointClientException e) {
      log.error("Error while processing web change [{}]", input, e);
      ctx.emitError(input, e.getMessage());
    }

    return ctx.newResult();
  }

  private void processWeb(
      TypedEmitter ctx,
      WebChangeInput input
  ) throws SharePointClientException {

    Web web = changesProvider.getWebMetadataForWebGuid(
        input.checkPointInput().siteCollectionUrl(),
        input.webGuid()
    );

    // This is the same plain concatenation as in the list-item path: no separator is added between
    // the web-application URL and serverRelativeUrl.
    String siteUrl = String.format("%s%s", input.checkPointInput().webApplicationUrl(), web.serverRelativeUrl);

    // Skipped webs emit nothing and produce no error entry.
    if (!shouldProcessWeb(siteUrl)) {
      return;
    }

    // The returned list has to accept additions, because the site collection identity is appended
    // before the list is copied into a set.
    var parentSiteObjectIdentities = changesProvider.getTopParentSites(input.checkPointInput(), web);
    parentSiteObjectIdentities.add(input.siteCollectionObjectIdentity());

    // This line only logs the child count; the children themselves are not processed here.
    log.info("Fetching sub-sites - siteUrl={}, numSubSitesFound={}", siteUrl, web.children().size());
    process(input, web, parentSiteObjectIdentities, ctx);
  }

  /**
   * The regex path check runs first, so excluded sites never reach the SOAP client call. A null
   * NoIndex answer counts as indexable, because only Boolean.TRUE causes a skip.
   */
  private boolean shouldProcessWeb(String siteUrl) throws SharePointClientException {
    if (!inputValidator.isPathIncluded(siteUrl)) {
      log.info("Web {} is outside of regex filter. Skipping.", siteUrl);
      return false;
    }

    if (Boolean.TRUE.equals(soapClient.siteHasNoIndex(siteUrl))) {
      log.info("Web {} has NoIndex=true, it not searchable. This site will not be fetched.", siteUrl);
      return false;
    }

    return true;
  }

  /**
   * Private overload of process with a different parameter order; it assumes filtering has already
   * been done.
   */
  private void process(
      WebChangeInput input,
      Web site,
      List<String> parentSiteObjectIdentities,
      TypedEmitter ctx
  ) throws SharePointClientException {

    PermissionsObject currentInheritsRoleFrom = changePermissionResolver.resolveWebInheritedPermissions(
        site,
        input.checkPointInput()
    );

    WebCrawlInput candidate;

    //--- Delete the roleAssignment and re-crawl all metadata
    if (input.fullReindex()) {
      // The delete is emitted before the WebCrawlInput candidate, so old ACL documents are removed
      // ahead of the full re-crawl.
      deleteRoleAssignment(ctx, site);
      candidate = WebCrawlInput
          .builder(input)
          .inheritsRolesFrom(currentInheritsRoleFrom.inheritsRolesFrom())
          .inheritsRolesFromUrl(currentInheritsRoleFrom.relativeUrl())
          .parentSiteObjectIdentities(new HashSet<>(parentSiteObjectIdentities))
          .siteCollectionPath(input.checkPointInput().siteCollectionInput.siteCollectionPath())
          .serverRelativeUrl(site.serverRelativeUrl)
          .build();

      ctx.emitCandidate(candidate::toCandidate);
      return;
    }

    // On the incremental path no delete is queued, yet both branches carry the same permission,
    // parent identity, path and URL fields.
    var toEmitCandidate = WebIncrementalInput.builder(input)
        .inheritsRolesFrom(currentInheritsRoleFrom.inheritsRolesFrom())
        .inheritsRolesFromUrl(currentInheritsRoleFrom.relativeUrl())
        .parentSiteObjectIdentities(new HashSet<>(parentSiteObjectIdentities))
        .siteCollectionPath(input.checkPointInput().siteCollectionInput.siteCollectionPath())
        .serverRelativeUrl(site.serverRelativeUrl)
        .build();

    ctx.emitCandidate(toEmitCandidate::toCandidate);
  }

  /**
   * Without a job run id nothing is deleted, though the full-reindex candidate is still emitted.
   * The ACL id is the web identity followed by ":ra"; for example, identity W gives "W:ra".
   */
  private void deleteRoleAssignment(
      TypedEmitter ctx,
      Web web
  ) {
    if (ctx.getJobRunId().isPresent()) {
      log.info("Delete old roleAssignment aclDocument for web {} - {}", web.serverRelativeUrl, web.webObjectIdentity());
      ctx.emitDelete(() -> deleteRoleAssignmentByQuery(ctx.getJobRunId().get(),
              String.format("%s:ra", web.webObjectIdentity()))
      );
    }
  }

  /**
   * The query selects role-assignment documents that hold this ACL id, paired with the current
   * batch id under a minus-prefixed field key.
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
        // Each call returns a fresh value from SharePointURIs.randomId that is not derived from
        // the query.
        return SharePointURIs.randomId();
      }
    };
  }

}
