/*
 * Builds the single site-administrator access-control document for one site collection. The client
 * reports each administrator through a callback that adds the formatted login name to a set. Once
 * that call returns, the set becomes the inbound edges of a document whose one outbound edge is
 * the formatted site-admin id. Nothing is fetched or emitted when ACL fetching is disabled in
 * configuration, and client failures become an error on the input instead of an exception.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.acls;

import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.acls.SiteAdminInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteAdminProcessor extends Processor<SiteAdminInput> {

  private static final Logger logger = LoggerFactory.getLogger(SiteAdminProcessor.class);

  private final ACLsClient acLsClient;
  private final SharepointConfig config;
  /**
   * Read from configuration once at construction and kept in a final field, so an existing
   * instance keeps the value it started with.
   */
  private final boolean aclFetchingEnabled;


  @Inject
  public SiteAdminProcessor(ACLsClient acLsClient, SharepointConfig config) {
    this.acLsClient = acLsClient;
    this.config = config;
    this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);
  }

  @Override
  public FetchResult process(TypedEmitter ctx, SiteAdminInput input) {

    try {
      logger.trace("Processing input.id={}", input.inputId());
      emitUserAndGroups(ctx, input);
    } catch (SharePointClientException e) {
      logger.error("Problem while retrieving the site-admins for siteCollection {}, input={}",
          input.checkPointInput().siteCollectionUrl(), input, e);
      // The error is recorded against this input; no site-admin document is emitted, because the
      // failure stops emitUserAndGroups before it builds one.
      ctx.emitError(input, ErrorText.of(e));
    }

    return ctx.newResult();
  }

  public void emitUserAndGroups(TypedEmitter ctx, SiteAdminInput input) throws SharePointClientException {

    if (!this.aclFetchingEnabled) {
      return;
    }

    // A set, so an administrator reported twice, or two login names that format to the same
    // string, yields one inbound edge.
    Set<String> siteAdmins = new HashSet<>();
    CheckPointInput checkPointInput = input.checkPointInput();

    acLsClient.getSiteCollectionAdmins(checkPointInput.siteCollectionUrl(),
        checkPointInput.siteCollectionObjectIdentity(),
        userOrLdapGroup -> addSiteAdmin(siteAdmins, userOrLdapGroup));

    // Runs only after the client call returns, so the document holds whatever the callback has
    // added by then; with no administrators it is still emitted, with an empty inbound list.
    createSiteAdminAccessControlDocument(ctx, checkPointInput, siteAdmins);

  }

  private void addSiteAdmin(Set<String> siteAdmins, SharepointSecurityObject userOrLdapGroup) {
    // Security groups and all other principals are both stored by their formatted login name.
    if (userOrLdapGroup.getPrincipalType().equals(SharepointPrincipalType.SECURITY_GROUP)) {
      siteAdmins.add(SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName()));
    } else {
      String samAccountNameId = SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName());
      siteAdmins.add(samAccountNameId);
    }
  }

  private void createSiteAdminAccessControlDocument(TypedEmitter ctx, CheckPointInput checkPointInput,
      Set<String> siteAdmins) {
    String siteCollectionOI = checkPointInput.siteCollectionObjectIdentity();
    // The formatted site-admin id serves as the document id, its only outbound edge and its
    // _lw_acl_ss value, while uid_s holds the site GUID instead.
    String uniqueId = SharepointUtil.formatSiteAdminId(siteCollectionOI);
    Map<String, Object> fields = new HashMap<>();

    fields.put("_lw_acl_ss", Arrays.asList(uniqueId));
    fields.put("type_s", "site-admin");

    List<String> inbound = new ArrayList<>(siteAdmins);
    List<String> outbound = new ArrayList<>();
    outbound.add(uniqueId);

    fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionOI);
    // Both object-identity fields carry the site collection identity.
    fields.put("_lw_sharepoint_oi_s", siteCollectionOI);
    fields.put("_lw_document_type_s", "aclDocument");
    fields.put("uid_s", checkPointInput.siteGuid());

    ctx.emitGraphAccessControl(() -> accessControl(uniqueId, inbound, outbound, fields));
  }

  /**
   * Wraps the given id, edge lists and field map without copying them; fields() merges the whole
   * map into the builder each time it is applied.
   */
  public static TypedGraphAccessControl accessControl(String inputId, List<String> inbounds, List<String> outbounds,
      Map<String, Object> fields) {
    return new TypedGraphAccessControl() {

      @Override
      public String getId() {
        return inputId;
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return c -> Collections.emptyMap();
      }

      @Override
      public Consumer<MapBuilder> fields() {
        return c -> c.merge(fields);
      }

      @Override
      public List<String> inbounds() {
        return inbounds;
      }

      @Override
      public List<String> outbounds() {
        return outbounds;
      }
    };
  }
}
