/*
 * Turns SharePoint site collections, sites, lists, list items, users, groups and role definitions,
 * plus directory users and groups reached through LdapComponent, into access-control items and
 * document ACLs on the fetch context. Each process method decodes its own typed metadata from the
 * FetchInput and emits items whose inbound links point at the principals that grant access and
 * whose outbound links point at parents. Role assignments link inbound from a member id, the role
 * definition ids and the collection's site-admin item. Document ACLs link inbound to those
 * assignments, or to a parent URL when permissions are inherited. Paged sources are walked by
 * emitting a fresh page input carrying the next cookie, so one page is handled per call. The LDAP
 * switch, directory component, client and query properties come from the base class, and with LDAP
 * on every principal id is qualified by the NetBIOS domain looked up from the configured base DN.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.accesscontrol;

import static com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType.LDAP_GROUP;
import static com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType.ROLE_ASSIGNMENT;
import static com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType.ROLE_DEFINITION;
import static com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType.SECURITY_GROUP;
import static com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType.USER;
import static com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil.formatListItemObjectGUID;
import static com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil.formatRoleDefinitionId;
import static com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil.formatRoleDefinitionReindexKey;
import static com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil.formatSamAccountNameId;
import static com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil.formatSiteAdminId;
import static com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil.isGroupWithAllAccessUsers;
import static com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil.sharepointUserToSamAccountName;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.ldapcomponent.LdapObjectIdentifier;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlFetcher;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.SharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.SharepointBaseFetcher;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.GroupPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.GroupProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapGenericProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapGroupChildrenProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapGroupPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapGroupProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapUserPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapUserProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListItemProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.RoleDefinitionProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.SiteCollectionProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.SiteProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.UserPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.UserProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleDefinition;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointAccessControlCrawl extends SharepointBaseFetcher implements AccessControlFetcher {
  private static final Logger logger = LoggerFactory.getLogger(SharepointAccessControlCrawl.class);

  public SharepointAccessControlCrawl(final SharepointClientFactory clientFactory, final SharepointConfig config,
                                      final Provider<Gson> gsonProvider,
                                      final Validator<SharepointObject, FetchInputValidationResult> validator,
                                      final Supplier<LdapComponent> ldapComponentSupplier) {
    // All collaborators are passed straight to the base class, which holds the client, LDAP
    // component and flags that every process method below reads.
    super(config, gsonProvider, clientFactory, validator, ldapComponentSupplier);
  }

  /**
   * Start the Crawl
   */
  @Override
  public StartResult start(final StartContext startContext) {
    // Runs the base class start hook before a new result is built from the context; an exception
    // thrown there leaves start without a result.
    start();
    return startContext.newResult();
  }

  /**
   * Emit a candidate
   */
  @Override
  protected void emitCandidate(final FetcherContext.DefaultFetchContext ctx, final String id,
                               final Map<String, Object> metadata,
                               final boolean isTransient) {
    ((AccessControlFetcher.FetchContext) ctx).newCandidate(id).withMetadata(metadata).withTransient(isTransient)
            .emit();
  }

  /**
   * Emit a candidate; the phase is ignored
   */
  @Override
  protected void emitCandidate(final FetcherContext.DefaultFetchContext ctx, final String id, final String phase,
                               final Map<String, Object> metadata,
                               final boolean isTransient) {
    // The phase is dropped, so both emitCandidate overloads build the same candidate; the two
    // leaf-node overloads likewise ignore phase and differ from these only by setting the
    // leaf-node flag.
    emitCandidate(ctx, id, metadata, isTransient);
  }

  /**
   * Emit a candidate as a leaf node
   */
  @Override
  protected void emitCandidateLeafNode(final FetcherContext.DefaultFetchContext ctx, final String id,
                                       final Map<String, Object> metadata,
                                       final boolean isTransient) {
    ((AccessControlFetcher.FetchContext) ctx).newCandidate(id).withMetadata(metadata).withTransient(isTransient)
            .withIsLeafNode(true).emit();
  }

  /**
   * Emit a candidate as a leaf node
   */
  @Override
  protected void emitCandidateLeafNode(final FetcherContext.DefaultFetchContext ctx, final String id,
                                       final String phase,
                                       final Map<String, Object> metadata,
                                       final boolean isTransient) {
    ((AccessControlFetcher.FetchContext) ctx).newCandidate(id).withMetadata(metadata).withTransient(isTransient)
            .withIsLeafNode(true).emit();
  }

  /**
   * Maps a role assignment's member to the single id placed first in that assignment's inbound
   * list. The result is empty when the member is null, when the NetBIOS lookup fails with LDAP on,
   * or when a security group's DN lookup returns null.
   */
  private Optional<String> getMemberForRoleAssignment(final SharepointSecurityObject member) {
    // The holder lets the lambda below read a value assigned afterwards inside the try block; it
    // stays null when LDAP is off, and only the LDAP branches read it.
    AtomicReference<String> netbiosDomain = new AtomicReference<>();

    if (ldapEnabled) {
      try {
        // The domain is fetched again on every call, which means once per role assignment
        // processed.
        netbiosDomain.set(ldapComponent.getNetbiosDomainFromDomainDn(ldapProps.baseDn()));
      } catch (final Exception e) {
        logger.error("LDAP error", e);

        // On a domain failure the member is dropped instead of falling back to a bare name, so the
        // assignment is still emitted, but only with its role definitions and the site-admin link.
        return Optional.empty();
      }
    }

    // The supplier is run exactly once, at the end of this method, and a null it returns becomes
    // an empty Optional.
    Supplier<String> memberSupplier = () -> {
      if (member == null) {
        return null;
      }

      if (member instanceof SharepointUser) {
        if (isGroupWithAllAccessUsers(member.getLoginName())) {
          // This literal is the id of the item emitted for every site collection in
          // processSiteCollection, so such members link to that shared node.
          return "all-users";
        }

        // Security groups are keyed by their title, while plain users are keyed by their login
        // name below.
        if (member.getPrincipalType().equals(SharepointPrincipalType.SECURITY_GROUP)) {
          String samAccountName = sharepointUserToSamAccountName(member.getTitle());

          // With LDAP on, the group is resolved to its directory DN, and null on lookup failure;
          // with LDAP off, the bare sam account name is used.
          return ldapEnabled ? getDnBySamAccountName(netbiosDomain.get(), samAccountName) : samAccountName;
        }

        String samAccountName = sharepointUserToSamAccountName(member.getLoginName());

        // formatSamAccountNameId builds the same domain-qualified id that processLdapUserPage and
        // processLdapUser give directory users, so the role assignment links to those user items.
        return ldapEnabled ? formatSamAccountNameId(netbiosDomain.get(), samAccountName) : samAccountName;
      }

      // Members that are not SharepointUser instances keep their own SharePoint id.
      return member.getId();
    };

    return Optional.ofNullable(memberSupplier.get());
  }

  /**
   * Emits one role-assignment item per assignment on the collection, the shared all-users item and
   * the collection's ACL, then, if children are requested, starts the user, group, role-definition
   * and LDAP page walks.
   */
  protected void processSiteCollection(final FetchContext ctx, final FetchInput input) {
    logger.info("Processing role assignments of site collection [{}]", input.getId());

    SiteCollectionProcess metadata = getMetadata(input.getMetadata(), SiteCollectionProcess.class);
    // Receives each assignment id and becomes the inbound list of the collection's ACL.
    List<String> ownedBy = Lists.newArrayList();

    // Need to retrieve role assignment
    client.getSiteRoleAssignments(input.getId(), metadata.getSiteCollectionObjectIdentity()).forEach(a -> {
      // Filled in order: resolved member (if any), each role definition id, then the site-admin
      // id. Example: member alice with definitions 1 and 2 gives three or four entries, the site
      // admin last.
      List<String> owners = Lists.newArrayList();
      Optional<String> memberForRoleAssignment = getMemberForRoleAssignment(a.getMember());

      if (memberForRoleAssignment.isPresent()) {
        owners.add(memberForRoleAssignment.get());
      }

      // The collection supplier returns the existing owners list, so the definition ids are
      // appended to it rather than to a new list; formatRoleDefinitionId matches the ids
      // processRoleDefinition emits.
      a.getRoleDefinitions().stream()
              .map(d -> formatRoleDefinitionId(d.getId()))
              .collect(Collectors.toCollection(() -> owners));
      // Uses the same formatter as the site-admin item in processUserPage, so every assignment
      // also grants access through that item.
      owners.add(formatSiteAdminId(metadata.getSiteCollectionObjectIdentity()));

      logger.info("Emit role assignment [{}] for site collection [{}]", a.getId(), input.getId());

      ctx.newAccessControlItem(a.getId(), ROLE_ASSIGNMENT.getName())
              .withLabel(String.format("Role assignment for %s", input.getId()))
              .withInbound(owners)
              .emit();

      ownedBy.add(a.getId());
    });

    // Emitted once per processed site collection so that any "all-users" member id always has a
    // target item.
    ctx.newAccessControlItem("all-users", "all-users").emit();

    // The ACL is keyed by the input id but labelled with the object identity; its inbound list
    // holds only the assignment ids collected above.
    ctx.newDocumentACL(input.getId())
            .withLabel(metadata.getSiteCollectionObjectIdentity())
            .withInbound(ownedBy)
            .emit();

    // Child fetching happens only when the metadata asks for it, so per-object inputs can skip
    // re-walking the whole collection.
    if (metadata.getFetchChildren()) {
      emitUserPage(ctx, input.getId(), metadata.getSiteCollectionObjectIdentity(), true);
      emitGroupPage(ctx, input.getId(), metadata.getSiteCollectionObjectIdentity(), "0");
      emitRoleDefinition(ctx, metadata.getWebApplicationUrl(), input.getId(),
              metadata.getSiteCollectionObjectIdentity());

      if (ldapEnabled) {
        // An empty cookie asks for the first directory page; later pages carry the cookie returned
        // by the previous page.
        emitLdapUserPage(ctx, new byte[]{});
        emitLdapGroupPage(ctx, new byte[]{});
      }
    }
  }

  /**
   * Reads one page of directory users for the current cookie, emits a user per entry and queues
   * the next page, so the walk ends when getUsers returns no cookie. Any exception is logged and
   * stops the chain without a retry.
   */
  protected void processLdapUserPage(final FetchContext ctx, final FetchInput input) {
    LdapUserPageProcess metadata = getMetadata(input.getMetadata(), LdapUserPageProcess.class);

    try {
      // Resolved once per page and reused by every user in the callback.
      final String netbiosDomain = ldapComponent.getNetbiosDomainFromDomainDn(ldapProps.baseDn());

      Optional<byte[]> nextPage = ldapComponent.getUsers(ldapProps.baseDn(), properties.apiQueryRowLimit(),
              metadata.getCookie(), (user) -> {
                // The user's memberOf values are copied into a new list and passed as the user's
                // parent links.
                newUser(ctx, formatSamAccountNameId(netbiosDomain, user.getLdapObjectIdentifier().getSamAccountName()),
                        null, Lists.newArrayList(user.getMemberOf()));
              });

      if (nextPage.isPresent()) {
        // Emit another LdapPage event to retrieve the next page users from AD
        emitLdapUserPage(ctx, nextPage.get());
      }
    } catch (final Exception e) {
      logger.error("Error when processing getUsers pagination", e);
    }
  }

  /**
   * Same paging as processLdapUserPage, but each directory group becomes an item keyed by its DN
   * with its memberOf groups as outbound links.
   */
  protected void processLdapGroupPage(final FetchContext ctx, final FetchInput input) {
    LdapGroupPageProcess metadata = getMetadata(input.getMetadata(), LdapGroupPageProcess.class);

    try {
      final Optional<byte[]> nextPage = ldapComponent.getGroups(ldapProps.baseDn(), properties.apiQueryRowLimit(),
              metadata.getCookie(), (group) -> {
                // Keyed by DN, the same id processLdapGroup uses and that user parent lists
                // contain, so the items join into one membership graph.
                ctx.newAccessControlItem(group.getLdapObjectIdentifier().getDn(), LDAP_GROUP.getName())
                        .withOutbound(Lists.newArrayList(group.getMemberOf()))
                        .emit();
              });

      if (nextPage.isPresent()) {
        // Emit another LdapPage event to retrieve the next page groups from AD
        emitLdapGroupPage(ctx, nextPage.get());
      }
    } catch (final Exception e) {
      logger.error("Error when processing getUsers pagination", e);
    }
  }

  /**
   * Emits one item per role definition of the collection, keyed by formatRoleDefinitionId so role
   * assignments can reference it.
   */
  protected void processRoleDefinition(final FetchContext ctx, final FetchInput input) {
    RoleDefinitionProcess processMetadata = getMetadata(input.getMetadata(), RoleDefinitionProcess.class);

    logger.info("Processing role definitions for site collection [{}]", processMetadata.getSiteCollectionUrl());

    List<SharepointRoleDefinition> roleDefinitions = client.getRoleDefinitions(processMetadata.getSiteCollectionUrl());

    roleDefinitions.forEach(r -> {
      final String roleDefinitionId = formatRoleDefinitionId(r.getId());
      // Depends only on the collection identity, so every definition of the collection shares one
      // outbound target.
      final String roleDefinitionReindexKey =
              formatRoleDefinitionReindexKey(processMetadata.getSiteCollectionObjectIdentity());

      ctx.newAccessControlItem(roleDefinitionId, ROLE_DEFINITION.getName())
              .withLabel(r.getDescription())
              .withOutbound(roleDefinitionReindexKey)
              .emit();
    });
  }

  /**
   * Emits the site's ACL: with unique permissions it lists the site's own role assignments
   * inbound; otherwise it points inbound at the parent site URL.
   */
  protected void processSite(final FetchContext ctx, final FetchInput input) {
    logger.info("Processing role assignments of site [{}]", input.getId());

    SiteProcess metadata = getMetadata(input.getMetadata(), SiteProcess.class);
    // The double-brace form builds an anonymous Builder subclass whose instance initializer sets
    // the fields before create is called; only id, identity and the unique-assignments flag are
    // set.
    Supplier<SharepointSite> supplier = () -> new SharepointSite.Builder() {{
      id = input.getId();
      objectIdentity = metadata.getSiteObjectIdentity();
      hasUniqueRoleAssignments = metadata.getHasUniqueRoleAssignments();
    }}.create();

    List<String> ownedBy = Lists.newArrayList();
    List<String> parents = Lists.newArrayList();

    SharepointSite site = supplier.get();

    if (site.getHasUniqueRoleAssignments()) {
      // Assignments are fetched by the site's id together with the collection identity.
      client.getSiteRoleAssignments(site.getId(), metadata.getSiteCollectionObjectIdentity()).forEach(a -> {
        List<String> owners = Lists.newArrayList();
        Optional<String> memberForRoleAssignment = getMemberForRoleAssignment(a.getMember());

        if (memberForRoleAssignment.isPresent()) {
          owners.add(memberForRoleAssignment.get());
        }

        a.getRoleDefinitions().stream()
                .map(d -> formatRoleDefinitionId(d.getId()))
                .collect(Collectors.toCollection(() -> owners));
        owners.add(formatSiteAdminId(metadata.getSiteCollectionObjectIdentity()));

        logger.info("Emit role assignment [{}] for site [{}]", a.getId(), site.getId());

        ctx.newAccessControlItem(a.getId(), ROLE_ASSIGNMENT.getName())
                .withLabel(String.format("Role assignment for %s", site.getId()))
                .withInbound(owners)
                .emit();

        ownedBy.add(a.getId());
      });
    } else {
      // With inherited permissions no assignments are emitted, and the ACL's only inbound link is
      // the parent site URL.
      ownedBy.add(metadata.getParentSiteUrl());
    }

    // Puts the collection identity first unless it already appears among the parents, so it is
    // never listed twice. Example: parents [A] gives [C, A]; parents [A, C] gives [A, C].
    if (!metadata.getParentSiteObjectIdentities().contains(metadata.getSiteCollectionObjectIdentity())) {
      parents.add(metadata.getSiteCollectionObjectIdentity());
    }

    parents.addAll(metadata.getParentSiteObjectIdentities());

    ctx.newDocumentACL(site.getId())
            .withLabel(site.getGuid())
            .withInbound(ownedBy)
            .withOutbound(parents)
            .emit();
  }

  /**
   * Same shape as processSite for a list. The site and list are resolved first, and an unresolved
   * list is logged and nothing is emitted.
   */
  protected void processList(final FetchContext ctx, final FetchInput input) {
    logger.info("Processing role assignments of list [{}]", input.getId());

    ListProcess metadata = getMetadata(input.getMetadata(), ListProcess.class);
    Optional<SharepointSite> site = getSite(metadata);
    Optional<SharepointList> listOptional = getList(site, metadata);
    List<String> ownedBy = Lists.newArrayList();
    List<String> parents = Lists.newArrayList();

    if (!listOptional.isPresent()) {
      logger.error("Invalid list [{}]", input.getId());

      return;
    }

    SharepointList list = listOptional.get();

    if (list.getHasUniqueRoleAssignments()) {
      // Assignments are looked up with the list's own site URL and the list object identity from
      // the metadata.
      client.getListRoleAssignments(list.getSiteUrl(), metadata.getListObjectIdentity()).forEach(a -> {
        List<String> owners = Lists.newArrayList();
        Optional<String> memberForRoleAssignment = getMemberForRoleAssignment(a.getMember());

        if (memberForRoleAssignment.isPresent()) {
          owners.add(memberForRoleAssignment.get());
        }

        a.getRoleDefinitions().stream()
                .map(d -> SharepointUtil.formatRoleDefinitionId(d.getId()))
                .collect(Collectors.toCollection(() -> owners));
        owners.add(SharepointUtil.formatSiteAdminId(metadata.getSiteCollectionObjectIdentity()));

        logger.info("Emit role assignment [{}] for list [{}]", a.getId(), list.getId());

        ctx.newAccessControlItem(a.getId(), ROLE_ASSIGNMENT.getName())
                .withLabel(String.format("Role assignment for %s", list.getId()))
                .withInbound(owners)
                .emit();

        ownedBy.add(a.getId());
      });
    } else {
      // An inheriting list takes access from its site URL.
      ownedBy.add(list.getSiteUrl());
    }

    if (!metadata.getParentSiteObjectIdentities().contains(metadata.getSiteCollectionObjectIdentity())) {
      parents.add(metadata.getSiteCollectionObjectIdentity());
    }

    // Outbound order is the collection identity (when not already a parent) followed by the parent
    // sites.
    parents.addAll(metadata.getParentSiteObjectIdentities());

    ctx.newDocumentACL(list.getId())
            .withLabel(list.getGuid())
            .withInbound(ownedBy)
            .withOutbound(parents)
            .emit();
  }

  /**
   * Same shape as processList for a single item; it resolves site, then list, then item, and stops
   * with an error log if the item is missing.
   */
  protected void processListItem(final FetchContext ctx, final FetchInput input) {
    logger.info("Processing role assignments of list item [{}]", input.getId());

    ListItemProcess metadata = getMetadata(input.getMetadata(), ListItemProcess.class);
    Optional<SharepointSite> siteUrl = getSite(metadata);
    Optional<SharepointList> list = getList(siteUrl, metadata);
    // Unlike the site and list lookups, the item lookup also gets the raw metadata map.
    Optional<SharepointListItem> itemOptional = getListItem(input.getMetadata(), list, metadata);
    List<String> ownedBy = Lists.newArrayList();
    List<String> parents = Lists.newArrayList();

    if (!itemOptional.isPresent()) {
      logger.error("Invalid list item [{}] on list [{}]", metadata.getItemId(), metadata.getListGuid());

      return;
    }

    SharepointListItem item = itemOptional.get();

    if (item.getHasUniqueRoleAssignments()) {
      // Uses the site URL from the metadata and the item's object identity, rather than the list's
      // site URL.
      client.getListItemRoleAssignments(metadata.getSiteUrl(), item.getObjectIdentity()).forEach(a -> {
        List<String> owners = Lists.newArrayList();
        Optional<String> memberForRoleAssignment = getMemberForRoleAssignment(a.getMember());

        if (memberForRoleAssignment.isPresent()) {
          owners.add(memberForRoleAssignment.get());
        }

        a.getRoleDefinitions().stream()
                .map(d -> formatRoleDefinitionId(d.getId()))
                .collect(Collectors.toCollection(() -> owners));
        owners.add(formatSiteAdminId(metadata.getSiteCollectionObjectIdentity()));

        logger.info("Emit role assignment [{}] for list item [{}]", a.getId(), item.getId());

        ctx.newAccessControlItem(a.getId(), ROLE_ASSIGNMENT.getName())
                .withLabel(String.format("Role assignment for %s", item.getId()))
                .withInbound(owners)
                .emit();

        ownedBy.add(a.getId());
      });
    } else {
      // An inheriting item takes access from its parent URL.
      ownedBy.add(item.getParentUrl());
    }

    if (!metadata.getParentSiteObjectIdentities().contains(metadata.getSiteCollectionObjectIdentity())) {
      parents.add(metadata.getSiteCollectionObjectIdentity());
    }

    parents.addAll(metadata.getParentSiteObjectIdentities());
    // The list GUID always comes last. Example: collection C, parents [S] and list L give outbound
    // [C, S, L].
    parents.add(metadata.getListGuid());

    // The label combines the list GUID with the item id through formatListItemObjectGUID.
    ctx.newDocumentACL(item.getId())
            .withLabel(formatListItemObjectGUID(metadata.getListGuid(), item.getItemId()))
            .withInbound(ownedBy)
            .withOutbound(parents)
            .emit();
  }

  /**
   * Collects the collection's site admins into one site-admin item and, without LDAP, emits each
   * plain user individually.
   */
  protected void processUserPage(final FetchContext ctx, final FetchInput input) {
    UserPageProcess processMetadata = getMetadata(input.getMetadata(), UserPageProcess.class);

    logger.info("Processing user page for site collection [{}]", processMetadata.getSiteCollectionUrl());

    List<String> siteAdmins = Lists.newArrayList();
    // A holder again, so the callback can read a domain set inside the try block.
    AtomicReference<String> netbiosDomain = new AtomicReference<>();

    if (ldapEnabled) {
      try {
        netbiosDomain.set(ldapComponent.getNetbiosDomainFromDomainDn(ldapProps.baseDn()));
      } catch (final Exception e) {
        logger.error("Error while getting netbiosDomain from DN [{}]", ldapProps.baseDn(), e);

        // Returning here skips the user fetch, so no site-admin item is emitted for this
        // collection.
        return;
      }
    }

    // Users arrive in batches through the callback; siteAdmins keeps growing across every batch.
    client.getUsers(processMetadata.getSiteCollectionUrl(), users -> {
      users.forEach(user -> {
        String userId;

        // Ids are derived as in getMemberForRoleAssignment, so an admin's id here equals the
        // member id on that user's role assignments.
        if (user.getPrincipalType().equals(SECURITY_GROUP)) {
          String samAccountName = sharepointUserToSamAccountName(user.getTitle());

          userId = ldapEnabled ? getDnBySamAccountName(netbiosDomain.get(), samAccountName) : samAccountName;
        } else {
          String samAccountName = sharepointUserToSamAccountName(user.getLoginName());

          userId = ldapEnabled ? formatSamAccountNameId(netbiosDomain.get(), samAccountName) : samAccountName;
        }

        if (user.isSiteAdmin()) {
          siteAdmins.add(userId);
        }

        // With LDAP on, users come from the directory pages instead, so they are emitted here only
        // without LDAP, only for plain USER principals and only when children are requested.
        if (!ldapEnabled && processMetadata.getFetchChildren() && user.getPrincipalType().equals(USER)) {
          emitUser(ctx, userId, processMetadata.getWebApplicationUrl(), processMetadata.getSiteCollectionUrl(),
                  processMetadata.getSiteCollectionObjectIdentity(), null, false, user);
        }
      });
    });

    // Emitted after getUsers returns, with whatever ids the callback has added to siteAdmins by
    // then; its id matches the site-admin entry added to every role assignment.
    ctx.newAccessControlItem(formatSiteAdminId(processMetadata.getSiteCollectionObjectIdentity()), "site-admin")
            .withInbound(siteAdmins)
            .emit();
  }

  /**
   * Emits one group input per group in each batch, passing the group object along for
   * processGroup.
   */
  protected void processGroupPage(final FetchContext ctx, final FetchInput input) {
    GroupPageProcess processMetadata = getMetadata(input.getMetadata(), GroupPageProcess.class);

    logger.info("Processing group page for site collection [{}]", processMetadata.getSiteCollectionUrl());

    client.getGroups(processMetadata.getSiteCollectionUrl(), groups -> {
      groups.forEach(group -> {
        emitGroup(ctx, group.getId(), processMetadata.getWebApplicationUrl(), processMetadata.getSiteCollectionUrl(),
                processMetadata.getSiteCollectionObjectIdentity(), null, false, group);
      });
    });
  }

  /**
   * Maps a group member to an inbound id. All-users is detected by login name or title; security
   * groups map as in getMemberForRoleAssignment. A user whose login name comes back unchanged from
   * sharepointUserToSamAccountName keeps its SharePoint id, and any other principal type also uses
   * its id.
   */
  private String getFormattedUser(final String netbiosDomain, final SharepointUser user) {
    if (isGroupWithAllAccessUsers(user.getLoginName()) || isGroupWithAllAccessUsers(user.getTitle())) {
      return "all-users";
    }

    if (user.getPrincipalType().equals(SECURITY_GROUP)) {
      String samAccountName = sharepointUserToSamAccountName(user.getTitle());

      return ldapEnabled ? getDnBySamAccountName(netbiosDomain, samAccountName) : samAccountName;
    }

    if (user.getPrincipalType().equals(USER)) {
      String samAccountName = sharepointUserToSamAccountName(user.getLoginName());

      if (samAccountName.equals(user.getLoginName())) {
        return user.getId();
      }

      return ldapEnabled ? formatSamAccountNameId(netbiosDomain, samAccountName) : samAccountName;
    }

    return user.getId();
  }

  /**
   * Any lookup exception is logged and turned into null; callers treat null as no member, as an
   * empty Optional in getMemberForRoleAssignment and filtered out in processGroup.
   */
  private String getDnBySamAccountName(final String netbiosDomain, final String samAccountName) {
    try {
      return ldapComponent.getDnBySamAccountName(LdapObjectIdentifier.createFromDomainSam(netbiosDomain,
              samAccountName));
    } catch (final Exception e) {
      logger.error("LDAP error", e);

      return null;
    }
  }

  /**
   * Builds a group item whose inbound list holds its formatted members, or deletes the group item
   * and its references when the metadata marks a delete.
   */
  protected void processGroup(final FetchContext ctx, final FetchInput input) {
    logger.info("Processing group [{}]", input.getId());

    GroupProcess groupProcess = getMetadata(input.getMetadata(), GroupProcess.class);
    // Without a group id, the input metadata itself is decoded as the group, and that path always
    // yields a present Optional.
    Supplier<Optional<SharepointGroup>> supplier = () -> {
      if (groupProcess.getGroupId() != null) {
        return client.getGroup(groupProcess.getSiteCollectionUrl(), groupProcess.getGroupId());
      }

      return Optional.of(getMetadata(input.getMetadata(), SharepointGroup.class));
    };
    Optional<SharepointGroup> groupOptional = supplier.get();

    if (!groupOptional.isPresent()) {
      logger.error("Error while processing group [{}]", groupProcess.getGroupId());

      return;
    }

    SharepointGroup group = groupOptional.get();

    // Stays null when LDAP is off; getFormattedUser reads it only in its LDAP branches.
    String netbiosDomain = null;

    if (ldapEnabled) {
      try {
        netbiosDomain = ldapComponent.getNetbiosDomainFromDomainDn(ldapProps.baseDn());
      } catch (final Exception e) {
        logger.error("Error while getting netbiosDomain from DN [{}]", ldapProps.baseDn(), e);

        return;
      }
    }

    // Copied into an effectively final local because netbiosDomain is reassigned above and the
    // stream lambda cannot capture it.
    String netbiosDomainFinal = netbiosDomain;

    if (!groupProcess.getDelete()) {
      // A null user list gives a group with no members, and null ids from failed DN lookups are
      // filtered out.
      List<String> users = group.getUsers() == null ? Collections.emptyList() :
              group.getUsers().stream()
                      .map(user -> getFormattedUser(netbiosDomainFinal, user))
                      .filter(Objects::nonNull)
                      .collect(Collectors.toList());

      ctx.newGroup(group.getId())
              .withLabel(group.getLoginName())
              .withInbound(users)
              .emit();
    } else {
      // Deletion removes the item and its references on both sides, keyed by the same group id
      // used when it was created.
      ctx.newDeleteAccessControlItem(group.getId())
              .withDeleteReferenceFromOutbound()
              .withDeleteReferenceFromInbound()
              .emit();
    }
  }

  /**
   * Emits a directory group keyed by DN with its parent groups as outbound links; after an LDAP
   * error it is still emitted, with the parents gathered so far.
   */
  protected void processLdapGroup(final FetchContext ctx, final FetchInput input) {
    logger.info("Processing LDAP group [{}]", input.getId());

    LdapGroupProcess processMetadata = getMetadata(input.getMetadata(), LdapGroupProcess.class);
    List<String> parents = Lists.newArrayList();

    try {
      LdapObjectIdentifier objectIdentifier = LdapObjectIdentifier.createFromDn(processMetadata.getDn());

      ldapComponent.retrieveGroupsForLdapGroup(objectIdentifier, (group) -> {
        parents.add(group.getDn());
      });
    } catch (final Exception e) {
      logger.error("LDAP error", e);
    }

    ctx.newAccessControlItem(processMetadata.getDn(), LDAP_GROUP.getName())
            .withOutbound(parents)
            .emit();
  }

  /**
   * Creates or deletes a single SharePoint user, loading it by id when one is given and otherwise
   * decoding it from the metadata.
   */
  protected void processUser(final FetchContext ctx, final FetchInput input) {
    logger.info("Processing user [{}]", input.getId());

    UserProcess processMetadata = getMetadata(input.getMetadata(), UserProcess.class);
    Supplier<Optional<SharepointUser>> supplier = () -> {
      if (processMetadata.getUserId() != null) {
        return client.getUserById(processMetadata.getSiteCollectionUrl(), processMetadata.getUserId());
      }

      return Optional.of(getMetadata(input.getMetadata(), SharepointUser.class));
    };
    Optional<SharepointUser> userOptional = supplier.get();

    if (!userOptional.isPresent()) {
      logger.error("Error while processing user [{}]", processMetadata.getUserId());

      return;
    }

    SharepointUser user = userOptional.get();

    if (!processMetadata.getDelete()) {
      if (user.getPrincipalType().equals(USER)) {
        String samAccountName = sharepointUserToSamAccountName(user.getLoginName());

        // The id is the bare converted sam account name, not the domain-qualified form, with the
        // login name as the second argument and no parents.
        newUser(ctx, samAccountName, user.getLoginName(), Lists.newArrayList());
      } else {
        // Principal types other than USER are only logged, and nothing is emitted.
        logger.warn("Not support type {} for user {}", user.getPrincipalType(), user.getId());
      }
    } else {
      // Deletes by the same bare sam name used for creation above, so it reaches the item that
      // branch creates.
      ctx.newDeleteAccessControlItem(sharepointUserToSamAccountName(user.getLoginName()))
              .withDeleteReferenceFromOutbound()
              .withDeleteReferenceFromInbound()
              .emit();
    }
  }

  /**
   * Emits one directory user with a domain-qualified id and its group DNs as parents; on any LDAP
   * error nothing is emitted.
   */
  protected void processLdapUser(final FetchContext ctx, final FetchInput input) {
    logger.info("Processing user [{}]", input.getId());

    LdapUserProcess processMetadata = getMetadata(input.getMetadata(), LdapUserProcess.class);

    try {
      List<String> parents = Lists.newArrayList();
      LdapObjectIdentifier objectIdentifier = LdapObjectIdentifier.createFromDomainSam(processMetadata
              .getNetbiosDomain(), processMetadata.getSamAccountName());
      ldapComponent.retrieveGroupsForUser(objectIdentifier, (group) -> {
        parents.add(group.getDn());
      });

      // Parents are group DNs, the same ids the directory group items are keyed by.
      newUser(ctx, formatSamAccountNameId(processMetadata.getNetbiosDomain(), processMetadata.getSamAccountName()),
              null, parents);
    } catch (final Exception e) {
      logger.error("Error when retrieving groups for user [{}]", processMetadata.getSamAccountName(), e);
    }
  }

  /**
   * Expands a directory group by queuing a generic input for each member DN; processLdapGeneric
   * then decides whether each member is a user, a group or both.
   */
  protected void processLdapGroupChildren(final AccessControlFetcher.FetchContext ctx, final FetchInput input) {
    LdapGroupChildrenProcess metadata = getMetadata(input.getMetadata(), LdapGroupChildrenProcess.class);
    LdapObjectIdentifier objectIdentifier =
            new LdapObjectIdentifier(metadata.getNetbiosDomain(), metadata.getSamAccountName(), metadata.getDn(), null);

    try {
      ldapComponent.retrieveMembersForLdapGroup(objectIdentifier, (member) -> {
        emitLdapGeneric(ctx, metadata.getNetbiosDomain(), member.getDn());
      });
    } catch (final Exception e) {
      logger.error("LDAP error", e);
    }
  }

  /**
   * Classifies a DN by its object classes, compared case-insensitively. An object with both
   * classes queues both a user and a group input, and one with neither queues nothing.
   */
  protected void processLdapGeneric(final FetchContext ctx, final FetchInput input) {
    LdapGenericProcess metadata = getMetadata(input.getMetadata(), LdapGenericProcess.class);
    LdapObjectIdentifier objectIdentifier = LdapObjectIdentifier.createFromDn(metadata.getDn());

    try {
      Set<String> objectClass = ldapComponent.getObjectClassByDn(ldapProps.baseDn(), objectIdentifier);

      if (objectClass.stream().anyMatch((u) -> u.equalsIgnoreCase("User"))) {
        // A second directory lookup gets the sam account name, because user inputs are keyed by
        // domain and sam name rather than DN.
        String samAccountName = ldapComponent.getSamAccountNameByDn(ldapProps.baseDn(), objectIdentifier);

        emitLdapUser(ctx, metadata.getNetbiosDomain(), samAccountName);
      }

      if (objectClass.stream().anyMatch((g) -> g.equalsIgnoreCase("Group"))) {
        // Groups are queued by DN, which is how processLdapGroup identifies them.
        emitLdapGroup(ctx, metadata.getNetbiosDomain(), metadata.getDn());
      }
    } catch (final Exception e) {
      logger.error("LDAP error", e);
    }
  }

  /**
   * Stop the Crawl
   */
  @Override
  public StopResult stop(final StopContext stopContext) {
    // Runs the base class stop hook before a new stop result is built from the context.
    stop();
    return stopContext.newResult();
  }
}
