/*
 * Loads every user of a site collection in one client call and derives three kinds of
 * access-control documents from it. Online users whose UPN login is in an onmicrosoft.com domain
 * get their own user document. Users flagged as site admins are gathered into a set, and
 * membership lists are built per SharePoint group by appending each user to the groups it reports.
 * After the loop, groups are emitted through GroupSharedProcessor when the object-type filter
 * allows it, and the site-admin document is emitted last. Nothing happens when ACL fetching is
 * disabled, and client failures become an error on the input.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.acls;

import com.google.common.collect.Maps;
import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.input.acls.UserPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPageProcessor extends Processor<UserPageCrawlInput> {

  private static final Logger logger = LoggerFactory.getLogger(UserPageProcessor.class);

  private final ACLsClient acLsClient;
  /**
   * An empty set means no type filter; it gates only group documents, not user or site-admin
   * documents.
   */
  private final Set<SharepointObjectType> includedObjectTypes;
  private final SharepointConfig sharepointConfig;
  private final boolean aclFetchingEnabled;
  private final GroupSharedProcessor groupSharedProcessor;
  private final AuthChecker authChecker;

  @Inject
  public UserPageProcessor(SharepointConfig sharepointConfig,
      ACLsClient acLsClient,
      GroupSharedProcessor groupSharedProcessor,
      AuthChecker authChecker) {
    this.acLsClient = acLsClient;
    this.authChecker = authChecker;
    this.sharepointConfig = sharepointConfig;
    this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(sharepointConfig);
    this.groupSharedProcessor = groupSharedProcessor;
    includedObjectTypes = new HashSet<>();
    for (String includedType : getIncludedTypes()) {
      // Upper-cased to match the enum constant names; an unknown name makes valueOf throw
      // IllegalArgumentException, and construction fails.
      includedObjectTypes.add(SharepointObjectType.valueOf(StringUtils.upperCase(includedType)));
    }

  }

  @Override
  public FetchResult process(TypedEmitter ctx, UserPageCrawlInput input) {

    try {
      logger.trace("Processing input.id={}", input.inputId());
      emitUserAndGroups(ctx, input);
    } catch (SharePointClientException e) {
      logger.error("Problem while retrieving the groups and users for siteCollection {}, input={}",
          input.siteCollectionUrl(), input, e);
      // The error is recorded against this input, and a result is still returned, so one failing
      // site collection does not throw out of process.
      ctx.emitError(input, ErrorText.of(e));
    }

    return ctx.newResult();
  }

  private List<String> getIncludedTypes() {
    return sharepointConfig.properties().includedObjectTypes() == null ? Collections.emptyList() :
        sharepointConfig.properties().includedObjectTypes();
  }

  public void emitUserAndGroups(TypedEmitter ctx, UserPageCrawlInput input) throws SharePointClientException {

    if (!this.aclFetchingEnabled) {
      return;
    }

    Set<String> siteAdmins = new HashSet<>(); // Holds the formatted login names of site admins
    // Keyed by group id; the first group object seen for an id is kept, and every later member is
    // appended to it.
    Map<String, SharepointGroup> groups = Maps.newHashMap();
    // Load all Users registered in Site Collection

    List<SharepointUser> users = acLsClient.getUsers(input.siteCollectionUrl(), authChecker.isSharepointOnline());

    for (SharepointUser userOrLdapGroup : users) {

      String formattedLoginName = SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName());

      if (userOrLdapGroup.getPrincipalType().equals(SharepointPrincipalType.USER)) {

        //Skip users from the SHAREPOINT and NT AUTHORITY domains
        if (userOrLdapGroup.getLoginName().contains("\\") && (formattedLoginName.startsWith("SHAREPOINT\\")
            || formattedLoginName.startsWith("NT AUTHORITY\\"))) {
          // The continue skips the rest of the iteration, so these accounts are also left out of
          // the site-admin set and of every group's members. Both conditions must hold: the raw
          // login contains a backslash and the formatted one starts with a listed prefix. A
          // formatted name SHAREPOINT\system is skipped, for example.
          continue;
        }

        //index the sharepoint online users with upn format for onprem userid will be like 'sharepoint\system' or 'i:0#.w|example\testuser'
        if (userOrLdapGroup.getLoginName().contains("@") && authChecker.isSharepointOnline()) {
          // Requires a USER principal, an '@' in the raw login and SharePoint Online;
          // indexSharepointOnlineUser also demands an onmicrosoft.com domain before it emits
          // anything.
          indexSharepointOnlineUser(ctx, input.siteCollectionObjectIdentity(), userOrLdapGroup);
        }
      }

      // Checked for every principal type, not only users, so a security group that is a site admin
      // is added too.
      if (userOrLdapGroup.isSiteAdmin()) {
        addSiteAdmin(siteAdmins, userOrLdapGroup);
      }

      for (SharepointGroup group : userOrLdapGroup.getGroups()) {
        if (group.getPrincipalType().equals(SharepointPrincipalType.SHAREPOINT_GROUP)) {
          groups.putIfAbsent(group.getId(), group);
          // Appends to the users list of the stored group object itself, so the membership built
          // here is what indexSharepointGroup later reads; a group gains one entry for each user
          // that lists it.
          groups.get(group.getId()).getUsers().add(userOrLdapGroup);
        }
      }

    }

    // Groups are assembled in the loop even when they are filtered out; the filter decides only
    // whether they are emitted.
    if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.GROUP)) {
      logger.info("Site collection {} has {} sharepoint groups", input.siteCollectionUrl(), groups.size());
      groups.values().forEach(group ->
          groupSharedProcessor.indexSharepointGroup(ctx, input.siteCollectionObjectIdentity(), group));
    }

    // Emitted whenever ACL fetching is enabled, even with no admins, in which case its inbound
    // list is empty.
    createSiteAdminAccessControlDocument(ctx, siteAdmins, input.siteCollectionObjectIdentity(), input.siteGuid());
  }

  private void addSiteAdmin(Set<String> siteAdmins, SharepointSecurityObject userOrLdapGroup) {
    if (userOrLdapGroup.getPrincipalType().equals(SharepointPrincipalType.SECURITY_GROUP)) {
      siteAdmins.add(SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName()));
    } else {
      String samAccountNameId = SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName());
      siteAdmins.add(samAccountNameId);
    }
  }

  private void indexSharepointOnlineUser(TypedEmitter ctx,
      String siteCollectionObjectIdentity,
      SharepointUser user) {

    // Need to extract out the UPN from the loginName,
    // for non UPN format users(login name starts with sharepoint\system) don't add as separate user acl
    // UPN format user loginName will be like "i:0#.f|membership|<upn>" with an onmicrosoft.com domain
    if (StringUtils.containsIgnoreCase(user.getLoginName(), "onmicrosoft.com")) {
      Map<String, Object> fields = new HashMap<>();

      String formattedUpn = StringUtils.upperCase(SharepointUtil.formatLoginName(user.getLoginName()));

      fields.put("_lw_acl_ss", Arrays.asList(formattedUpn));
      fields.put("type_s", "user-upn");

      List<String> inbound = new ArrayList<>();
      inbound.add(formattedUpn);
      List<String> outbound = new ArrayList<>();
      outbound.add(formattedUpn);
      // The user links to itself and to one shared principal chosen by guest status: guests to
      // guest-users|guests-only, everyone else to all-users.
      outbound.add(user.isGuest() ? "guest-users|guests-only" : "all-users");

      fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
      fields.put("_lw_document_type_s", "aclDocument");

      ctx.emitGraphAccessControl(() -> accessControl(formattedUpn, inbound, outbound, fields));
    }
  }

  private void createSiteAdminAccessControlDocument(TypedEmitter ctx, Set<String> siteAdmins, String siteCollectionOI, String siteGuid) {
    // Same shape as the document SiteAdminProcessor builds: the formatted site-admin id is the
    // document id, the outbound edge and the _lw_acl_ss value, and uid_s carries the site GUID.
    String uniqueId = SharepointUtil.formatSiteAdminId(siteCollectionOI);
    Map<String, Object> fields = new HashMap<>();

    fields.put("_lw_acl_ss", Arrays.asList(uniqueId));
    fields.put("type_s", "site-admin");

    List<String> inbound = new ArrayList<>(siteAdmins);
    List<String> outbound = new ArrayList<>();
    outbound.add(uniqueId);

    fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionOI);
    fields.put("_lw_sharepoint_oi_s", siteCollectionOI);
    fields.put("_lw_document_type_s", "aclDocument");
    fields.put("uid_s", siteGuid);

    ctx.emitGraphAccessControl(() -> accessControl(uniqueId, inbound, outbound, fields));
  }

  /**
   * Wraps the given id, lists and map without copying them; fields() merges the whole map into the
   * builder each time it is applied.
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
