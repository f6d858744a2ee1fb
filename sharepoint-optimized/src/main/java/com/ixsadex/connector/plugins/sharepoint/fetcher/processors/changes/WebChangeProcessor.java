/*
 * Turns one web (site) change record into a site crawl candidate. It looks up the web by GUID and
 * builds its absolute URL. The web is dropped if its path fails the include filter or the SOAP
 * client reports NoIndex for it. Otherwise it gathers parent site identities and resolves
 * inherited permissions. A full reindex change emits a delete query for the web's old role
 * assignment documents followed by a WebCrawlInput; any other change emits only a
 * WebIncrementalInput. SharePointClientException from any step becomes an emitted error for the
 * input.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.ChangePermissionResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.InputValidator;
import com.ixsadex.connector.plugins.sharepoint.input.changes.WebChangeInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebIncrementalInput;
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
public class WebChangeProcessor extends Processor<WebChangeInput> {

  private final InputValidator inputValidator;
  private final SOAPContent soapClient;
  private final ChangesProvider changesProvider;
  private final ChangePermissionResolver changePermissionResolver;

  @Inject
  public WebChangeProcessor(final ChangesProvider changesProvider,
                            final ChangePermissionResolver changePermissionResolver,
                            final SOAPContent soapClient,
                            final InputValidator inputValidator) {
    this.changesProvider = changesProvider;
    this.changePermissionResolver = changePermissionResolver;
    this.soapClient = soapClient;
    this.inputValidator = inputValidator;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, WebChangeInput input) {
    final String inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);

    try {
      // Errors from metadata lookups, the NoIndex check or permission resolution are all caught
      // here, and a result is still returned.
      processWeb(ctx, input);
    } catch (SharePointClientException e) {
      log.error("Error while processing web change [{}]", input, e);
      ctx.emitError(input, e.getMessage());
    }

    return ctx.newResult();
  }

  /**
   * Process a webInput object. This will emit a web candidate if the web should be fetched.
   *
   * @param ctx Context for emitting.
   * @param input Input for Web Change
   * @throws SharePointClientException Throws exception if something fails
   */
  private void processWeb(TypedEmitter ctx, WebChangeInput input) throws SharePointClientException {
    final Web web = changesProvider.getWebMetadataForWebGuid(input.checkPointInput().siteCollectionUrl(), input.webGuid());
    // The web application URL and server-relative path are joined with no separator added.
    final String siteUrl = String.format("%s%s", input.checkPointInput().webApplicationUrl(), web.serverRelativeUrl);

    if (!shouldProcessWeb(siteUrl)) {
      return;
    }

    // The provider's list is mutated here, so it must be modifiable; the site collection identity
    // is appended last.
    List<String> parentSiteObjectIdentities = changesProvider.getTopParentSites(input.checkPointInput(), web);
    parentSiteObjectIdentities.add(input.siteCollectionObjectIdentity());

    // The child count is only logged; the children themselves are not processed here.
    log.info("Fetching sub-sites - siteUrl={}, numSubSitesFound={}", siteUrl, web.children().size());
    process(input, web, parentSiteObjectIdentities, ctx);
  }

  /**
   * Decides if this web input change should be fetched. It will check if the 'include' regex matches the Path and check if the site
   * does not have the "NoIndex" property set.
   *
   * @param siteUrl Site-Url to verify
   * @return Flag if this change should be fetched.
   */
  private boolean shouldProcessWeb(String siteUrl) throws SharePointClientException {
    // The regex check runs first, so the SOAP round trip is skipped for excluded paths.
    if (!inputValidator.isPathIncluded(siteUrl)) {
      log.info("Web {} is outside of regex filter. Skipping.", siteUrl);
      return false;
    }

    // Boolean.TRUE.equals makes a null answer count as indexable; only an explicit true skips the
    // web.
    if (Boolean.TRUE.equals(soapClient.siteHasNoIndex(siteUrl))) {
      log.info("Web {} has NoIndex=true, it not searchable. This site will not be fetched.", siteUrl);
      return false;
    }

    return true;
  }

  private void process(WebChangeInput input,
                       Web site,
                       List<String> parentSiteObjectIdentities,
                       TypedEmitter ctx) throws SharePointClientException {
    // Inheritance is resolved before branching because both candidate types carry the same
    // inheritance fields.
    PermissionsObject currentInheritsRoleFrom = changePermissionResolver.resolveWebInheritedPermissions(site, input.checkPointInput());

    if (input.fullReindex()) {
      // delete old roleAssignments aclDocuments by query and emit candidate for FullCrawl
      deleteRoleAssignment(ctx, site);
      // Built from the change input itself, so its fields carry over and only the listed ones are
      // overridden.
      WebCrawlInput candidate = WebCrawlInput.builder(input)
              .inheritsRolesFrom(currentInheritsRoleFrom.inheritsRolesFrom())
              .inheritsRolesFromUrl(currentInheritsRoleFrom.relativeUrl())
              .parentSiteObjectIdentities(new HashSet<>(parentSiteObjectIdentities))
              .siteCollectionPath(input.checkPointInput().siteCollectionInput.siteCollectionPath())
              .serverRelativeUrl(site.serverRelativeUrl)
              .build();

      ctx.emitCandidate(candidate::toCandidate);
    } else {
      //emit candidate for partial reindex
      WebIncrementalInput candidate = WebIncrementalInput.builder(input)
              .inheritsRolesFrom(currentInheritsRoleFrom.inheritsRolesFrom())
              .inheritsRolesFromUrl(currentInheritsRoleFrom.relativeUrl())
              .parentSiteObjectIdentities(new HashSet<>(parentSiteObjectIdentities))
              .siteCollectionPath(input.checkPointInput().siteCollectionInput.siteCollectionPath())
              .serverRelativeUrl(site.serverRelativeUrl)
              .build();

      // Unlike the full reindex branch, no delete is emitted, so the web's existing role
      // assignment documents are left in place.
      ctx.emitCandidate(candidate::toCandidate);
    }
  }

  /**
   * With no job run id, no delete is emitted. The target id is webIdentity:ra, so identity W gives
   * W:ra.
   */
  private void deleteRoleAssignment(TypedEmitter ctx, Web web) {
    if (ctx.getJobRunId().isPresent()) {
      log.info("Delete old roleAssignment aclDocument for web {} - {}", web.serverRelativeUrl, web.webObjectIdentity());
      ctx.emitDelete(() -> deleteRoleAssignmentByQuery(ctx.getJobRunId().get(), String.format("%s:ra", web.webObjectIdentity())));
    }
  }

  /**
   * The query keys match those of the list-item delete: the acl id, the minus-prefixed batch key
   * holding the job run id, and type roleAssignment.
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
        // Each call yields a new random id.
        return SharePointURIs.randomId();
      }
    };
  }
}
