/*
 * Runs the incremental SharePoint crawl by turning a stored checkpoint into a chain of transient
 * checkpoint-page candidates. Each page pulls one batch of change events for a site collection
 * from the client and hands each event, by type, to a handler that emits re-crawl, re-index,
 * role-assignment or delete requests. When the client reports no further page, a checkpoint
 * carrying the last change token is emitted, so the next run resumes from there. The checkpoint
 * step also replays LDAP user and group changes since the checkpoint timestamp when LDAP is
 * enabled. Re-index inputs first delete stale documents or access-control entries and then emit
 * fresh candidates, using the client and LDAP fields inherited from the base fetcher.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.ixsadex.fusion.connector.ldapcomponent.LdapChange;
import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.SharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeGroupEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListItemEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeSiteEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeUserEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeWebEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.CheckpointPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.CheckpointProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.GenericReIndexProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.RoleAssignmentReIndexProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.RoleDefinitionReIndexProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Content fetcher for the incremental crawl. Every emit override casts the generic context to
 * FetchContext, so callers must pass a FetchContext at runtime or a ClassCastException is thrown.
 */
public class SharepointIncrementalCrawl extends SharepointBaseFetcher implements ContentFetcher {

  private static final Logger logger = LoggerFactory.getLogger(SharepointIncrementalCrawl.class);

  public SharepointIncrementalCrawl(SharepointClientFactory clientFactory,SharepointConfig config,
                                    Provider<Gson> gsonProvider,
                                    Validator<SharepointObject, FetchInputValidationResult> validator,
                                    Supplier<LdapComponent> ldapComponentSupplier
  ) {
    // The base constructor takes the config first and the client factory third, unlike this
    // constructor's own parameter order.
    super(config, gsonProvider, clientFactory, validator, ldapComponentSupplier);
  }

  @Override
  public StartResult start(StartContext context) {
    // The base start() runs before the result is built, so any setup it performs is complete
    // before the framework sees the start result.
    start();
    return context.newResult();
  }

  /**
   * Emits a candidate with no target phase, so routing is left to the default handling; the
   * transient flag is passed through unchanged.
   */
  @Override
  protected void emitCandidate(FetcherContext.DefaultFetchContext ctx, String id, Map<String, Object> metadata, boolean isTransient) {
    (((FetchContext)ctx).newCandidate(id)
            .withMetadata(metadata)
            .withTransient(isTransient))
            .emit();
  }

  /**
   * Same as the overload above, except the candidate is sent to the named phase.
   */
  @Override
  protected void emitCandidate(FetcherContext.DefaultFetchContext ctx, String id, String phase, Map<String, Object> metadata, boolean isTransient) {
    (((FetchContext)ctx).newCandidate(id).withTargetPhase(phase))
            .withMetadata(metadata)
            .withTransient(isTransient)
            .emit();
  }

  /**
   * Phase-targeted variant that also marks the candidate as a leaf node.
   */
  @Override
  protected void emitCandidateLeafNode(FetcherContext.DefaultFetchContext ctx, String id, String phase, Map<String, Object> metadata, boolean isTransient) {
    (((((FetchContext)ctx).newCandidate(id).withTargetPhase(phase))
            .withMetadata(metadata))
            .withTransient(isTransient))
            .withIsLeafNode(true)
            .emit();
  }

  /**
   * Leaf-node variant without a target phase.
   */
  @Override
  protected void emitCandidateLeafNode(FetcherContext.DefaultFetchContext ctx, String id, Map<String, Object> metadata, boolean isTransient) {
    (((FetchContext)ctx).newCandidate(id
            ).withMetadata(metadata
            ).withTransient(isTransient
            ).withIsLeafNode(true)
            ).emit();
  }

  /**
   * Entry point of the incremental cycle. It reads the stored CheckpointProcess from the input
   * metadata and starts the page chain from the saved change token before handling LDAP.
   * processCheckpointPage continues the chain page by page.
   */
  protected void processCheckpoint(FetcherContext.DefaultFetchContext ctx, FetchInput input) {
    CheckpointProcess checkpoint = getMetadata(input.getMetadata(), CheckpointProcess.class);

    emitSiteCollectionCheckpointPage(ctx,
            checkpoint.getWebApplicationUrl(),
            checkpoint.getChangeToken(),
            checkpoint.getSiteCollectionUrl(),
            checkpoint.getSiteCollectionObjectIdentity());

    // Any LDAP failure, including a timestamp that fails to parse, is caught and only logged. The
    // checkpoint page emitted above still goes ahead, so SharePoint changes are crawled even when
    // the directory is unreachable.
    try {
      if(ldapEnabled) {
        // The NetBIOS domain is derived once from the configured base DN and shared by every
        // change the callback receives.
        String netbiosDomain = ldapComponent.getNetbiosDomainFromDomainDn(ldapProps.baseDn());
        // The checkpoint timestamp must be in ISO offset date-time form, because
        // OffsetDateTime.parse throws DateTimeParseException on anything else. Each change found
        // since that instant is passed to the callback below.
        ldapComponent.retrieveLdapChanges(OffsetDateTime.parse(checkpoint.getTimestamp(), DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                (LdapChange change) -> {
                  // Object classes are matched case-insensitively. The user test and the group
                  // test are independent, so an object carrying both classes is processed by both
                  // handlers.
                  if(change.getLdapObject().getObjectClasses().stream().anyMatch(u -> u.equalsIgnoreCase("User"))) {
                    processLdapUserChanges((FetchContext) ctx, netbiosDomain, change);
                  }
                  if(change.getLdapObject().getObjectClasses().stream().anyMatch(g -> g.equalsIgnoreCase("Group"))) {
                    processLdapGroupChanges((FetchContext) ctx, netbiosDomain, change);
                  }
                }, 500);
      }
    } catch (Exception e) {
      logger.error("An LDAP error has occurred", e);
    }
  }

  /**
   * For a CREATE, only the group itself is emitted. For an UPDATE, the existing entry's outbound
   * references are cleared first, and then the group and its children are emitted again, so the
   * membership is rebuilt from current directory data. All other change types are ignored.
   */
  private void processLdapGroupChanges(FetchContext ctx, String netbiosDomain, LdapChange change) {
    logger.info("Processing [{}] event for group [{}]", change.getLdapChangeType(), change.getLdapObject().getLdapObjectIdentifier().getSamAccountName());
    switch (change.getLdapChangeType()) {
      case CREATE: {
        emitLdapGroup(ctx, netbiosDomain, change.getLdapObject().getLdapObjectIdentifier().getDn());
        break;
      }
      case UPDATE: {
        // The access-control item is keyed by the group's DN. Its outbound references are removed
        // but the item itself is kept, which clears the membership links before they are emitted
        // anew on the next two lines.
        ctx.newDeleteAccessControlItem(change.getLdapObject().getLdapObjectIdentifier().getDn())
                .withDeleteReferenceFromOutbound()
                .withSkipDeleteItem()
                .emit();
        emitLdapGroup(ctx, netbiosDomain, change.getLdapObject().getLdapObjectIdentifier().getDn());
        // Children are looked up with both the sAMAccountName and the DN, whereas the group emit
        // above needs only the DN.
        emitLdapGroupChildren(ctx, netbiosDomain, change.getLdapObject().getLdapObjectIdentifier().getSamAccountName(), change.getLdapObject().getLdapObjectIdentifier().getDn());
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Users are re-emitted the same way on both CREATE and UPDATE, keyed by sAMAccountName rather
   * than DN. Other change types are ignored.
   */
  private void processLdapUserChanges(FetchContext ctx, String netbiosDomain, LdapChange change) {
    logger.info("Processing [{}] event for user [{}]", change.getLdapChangeType(), change.getLdapObject().getLdapObjectIdentifier().getSamAccountName());
    switch (change.getLdapChangeType()) {
      case CREATE:
      case UPDATE: {
        emitLdapUser(ctx, netbiosDomain, change.getLdapObject().getLdapObjectIdentifier().getSamAccountName());
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Packs the crawl position into a CheckpointPageProcess and emits it as a transient candidate.
   * processCheckpointPage later reads it back from the candidate's metadata.
   */
  private void emitSiteCollectionCheckpointPage(FetcherContext.DefaultFetchContext ctx,
                                                String webAppUrl,
                                                String changeTokenValue,
                                                String siteCollectionUrlValue,
                                                String siteCollectionObjectIdentityValue) {
    // The builder is filled through an anonymous subclass with an instance initializer. The
    // parameters carry a Value suffix because, with the same names as the builder fields, each
    // assignment would set a field to itself.
    CheckpointPageProcess page = new CheckpointPageProcess.Builder() {
      {
        webApplicationUrl = webAppUrl;
        changeToken = changeTokenValue;
        siteCollectionUrl = siteCollectionUrlValue;
        siteCollectionObjectIdentity = siteCollectionObjectIdentityValue;
      }
    }.create();

    // A random UUID in the id keeps each page a distinct candidate, even when two pages carry the
    // same change token.
    emitCandidate(ctx,
            String.format("checkpointPage-%s", UUID.randomUUID().toString()),
            toMetadata(page),
            true);
  }

  /**
   * Handles one page of the change log: it fetches the events, works out the next token,
   * dispatches each event, and then either continues the chain or closes it with a new checkpoint.
   */
  protected void processCheckpointPage(FetchContext ctx, FetchInput input) {
    CheckpointPageProcess checkpointPage = getMetadata(input.getMetadata(), CheckpointPageProcess.class);
    // The AtomicReference is a mutable holder the client callback can write to. Because it starts
    // as an empty list, a callback that is never invoked leaves no events and the token unchanged.
    AtomicReference<List<SharepointChangeEvent>> reference = new AtomicReference<>(Collections.emptyList());
    // The returned Boolean is unboxed at the nextPage check below, so a null result would throw
    // NullPointerException there.
    Boolean nextPage = getChanges(checkpointPage.getSiteCollectionUrl(), checkpointPage.getChangeToken(), reference);
    // The next token is the last event's token, or the incoming one when the page is empty. For
    // example, events carrying tokens t1, t2 and t3 give t3, while an empty page repeats the old
    // token.
    String newChangeToken = reference.get().isEmpty() ? checkpointPage.getChangeToken() : Iterables.getLast(reference.get()).getChangeToken();

    // Events are handled in the order the client returned them. Each cast relies on the event type
    // matching its event subclass, and unknown types fall through to the default and are skipped.
    reference.get().forEach(c -> {
      switch (c.getEventType()) {
        case SITE: {
          // Only site-collection events receive the new token, which their role-assignment
          // re-index carries forward.
          processSiteChanges(ctx, (SharepointChangeSiteEvent)c, checkpointPage, newChangeToken);
          break;
        }
        case WEB: {
          processWebChanges(ctx, (SharepointChangeWebEvent)c, checkpointPage);
          break;
        }
        case LIST: {
          processListChanges(ctx, (SharepointChangeListEvent)c, checkpointPage);
          break;
        }
        case ITEM:
        // Items and folders are both list-item events and share one handler.
        case FOLDER: {
          processItemChanges(ctx, (SharepointChangeListItemEvent)c, checkpointPage);
          break;
        }
        case GROUP: {
          processGroupChanges(ctx, (SharepointChangeGroupEvent)c, checkpointPage);
          break;
        }
        case USER: {
          processUserChanges(ctx, (SharepointChangeUserEvent)c, checkpointPage);
          break;
        }
        default: {
          break;
        }
      }
    });

    // When more changes remain, another page starts from the new token. Otherwise the checkpoint
    // is written, so the next incremental run starts after the last event seen.
    if(nextPage) {
      emitSiteCollectionCheckpointPage(ctx,
              checkpointPage.getWebApplicationUrl(),
              newChangeToken,
              checkpointPage.getSiteCollectionUrl(),
              checkpointPage.getSiteCollectionObjectIdentity());
    } else {
      emitCheckpoint(ctx,
              checkpointPage.getWebApplicationUrl(),
              checkpointPage.getSiteCollectionUrl(),
              checkpointPage.getSiteCollectionObjectIdentity(),
              newChangeToken);
    }
  }

  /**
   * Asks the client for one page of changes after the given token and returns its more-pages flag.
   * The callback stores the change list in the reference, and each further invocation would
   * replace the list stored by the one before.
   */
  protected Boolean getChanges(String siteCollectionUrl, String changeToken, AtomicReference<List<SharepointChangeEvent>> reference) {
    logger.info("Retrieving changes from site collection [{}]", siteCollectionUrl);
    return client.getChanges(siteCollectionUrl,
            changeToken,
            changes -> {
              reference.set(changes);
            });
  }

  /**
   * Re-emits a SharePoint user together with a delete flag. The flag starts as TRUE and is cleared
   * for the add, rename, restore, update and membership change types. Any change type without a
   * case here keeps TRUE, just as DELETED_OBJECT sets it.
   */
  protected void processUserChanges(FetcherContext.DefaultFetchContext ctx, SharepointChangeUserEvent event, CheckpointPageProcess checkpointPage) {
    logger.info("Processing user changes");
    Boolean delete = TRUE;
    switch (event.getChangeType()) {
      case ADD:
      case RENAME:
      case RESTORE:
      case UPDATE:
      case MEMBER_ADD:
      case MEMBER_DELETE: {
        delete = FALSE;
        break;
      }
      case DELETED_OBJECT: {
        delete = TRUE;
        break;
      }
    }

    // The candidate id has the form user-<id>, for example user-7 for user id 7, with the
    // site-collection context taken from the checkpoint page.
    emitUser(ctx,
            String.format("user-%s", event.getUserId()),
            checkpointPage.getWebApplicationUrl(),
            checkpointPage.getSiteCollectionUrl(),
            checkpointPage.getSiteCollectionObjectIdentity(),
            event.getUserId(),
            delete,
            null);
  }

  /**
   * Same decision as for users, applied to SharePoint groups.
   */
  protected void processGroupChanges(FetcherContext.DefaultFetchContext ctx, SharepointChangeGroupEvent event, CheckpointPageProcess checkpointPage) {
    logger.info("Processing group changes");
    Boolean delete = TRUE;
    switch (event.getChangeType()) {
      case ADD:
      case RENAME:
      case RESTORE:
      case UPDATE:
      case MEMBER_ADD:
      case MEMBER_DELETE: {
        delete = FALSE;
        break;
      }
      case DELETED_OBJECT: {
        delete = TRUE;
        break;
      }
    }

    // The candidate id has the form group-<id>, so a group and a user with the same number get
    // different candidates.
    emitGroup(ctx,
            String.format("group-%s", event.getGroupId()),
            checkpointPage.getWebApplicationUrl(),
            checkpointPage.getSiteCollectionUrl(),
            checkpointPage.getSiteCollectionObjectIdentity(),
            event.getGroupId(),
            delete,
            null);
  }

  /**
   * A site-collection UPDATE re-emits the site-collection process with both flags set to FALSE. An
   * assignment add or delete schedules a role-assignment re-index that carries the page's new
   * change token. All other change types are ignored.
   */
  public void processSiteChanges(FetchContext ctx, SharepointChangeSiteEvent event, CheckpointPageProcess checkpointPage, String changeToken) {
    logger.info("Processing [{}] event for site collection [{}]", event.getChangeType(), event.getSiteId());
    switch (event.getChangeType()) {
      case UPDATE: {
        emitSiteCollectionProcess(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                FALSE,
                FALSE);
        break;
      }
      case ASSIGNMENT_ADD:
      case ASSIGNMENT_DELETE: {
        emitSiteCollectionRoleAssignmentReIndex(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                changeToken);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Maps site (web) change types to actions. Add and restore re-crawl incrementally with TRUE,
   * update does the same with FALSE, and rename or move schedules a re-index. Deletion removes the
   * site's documents and access entries, and assignment changes re-index the role assignments.
   * Role add and update emit the role definitions directly, while role delete first goes through a
   * re-index that removes the old entries. Change types without a case do nothing.
   */
  public void processWebChanges(FetchContext ctx, SharepointChangeWebEvent event, CheckpointPageProcess checkpointPage) {
    logger.info("Processing [{}] event for site [{}]", event.getChangeType(), event.getWebId());
    switch (event.getChangeType()) {
      case ADD:
      case RESTORE: {
        emitSiteProcessIncrementalCrawling(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId(),
                TRUE);
        break;
      }
      case RENAME:
      case MOVE_AWAY:
      case MOVE_INTO: {
        emitSiteReIndex(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId());
        break;
      }
      case UPDATE: {
        emitSiteProcessIncrementalCrawling(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId(),
                FALSE);
        break;
      }
      case DELETED_OBJECT: {
        processDeleteSite(ctx, event);
        break;
      }
      case ASSIGNMENT_ADD:
      case ASSIGNMENT_DELETE: {
        emitSiteRoleAssignmentReIndex(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId());
        break;
      }
      case ROLE_ADD:
      case ROLE_UPDATE: {
        emitRoleDefinition(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity());
        break;
      }
      case ROLE_DELETE: {
        emitRoleDefinitionReIndex(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity());
        break;
      }
    }
  }

  /**
   * Emits two query-based deletes, each under a fresh random id. The first targets content
   * documents whose object-identity and site-identity fields hold the web id. The second targets
   * access-control items whose label or outbound fields hold the same id.
   */
  private void processDeleteSite(FetchContext ctx, SharepointChangeWebEvent event) {
    ImmutableMap.Builder<String, Object> contentFields = ImmutableMap.builder();
    contentFields.put("_lw_sharepoint_oi_s", event.getWebId());
    contentFields.put("_lw_sharepoint_site_oi_ss", event.getWebId());
    ctx.newDelete(UUID.randomUUID().toString())
            .withConditions(Sets.newHashSet("Delete sharepoint site"))
            .withQuery(contentFields.build(), false)
            .emit();

    ImmutableMap.Builder<String, Object> accessControlFields = ImmutableMap.builder();
    accessControlFields.put("label_s", event.getWebId());
    accessControlFields.put("outbound_ss", event.getWebId());
    ctx.newDeleteAccessControlItem(UUID.randomUUID().toString())
            .withQuery(accessControlFields.build(), false)
            .emit();
  }

  /**
   * Mirrors the site handler for lists. The list id serves both as the candidate id and as the
   * list identifier. Add and restore pass TRUE, update passes FALSE, and change types without a
   * case are ignored.
   */
  public void processListChanges(FetchContext ctx, SharepointChangeListEvent event, CheckpointPageProcess checkpointPage) {
    logger.info("Processing [{}] event for list [{}]", event.getChangeType(), event.getListId());
    switch (event.getChangeType()) {
      case ADD:
      case RESTORE: {
        emitListIncrementalCrawling(ctx,
                event.getListId(),
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId(),
                event.getListId(),
                TRUE);
        break;
      }
      case RENAME:
      case MOVE_AWAY:
      case MOVE_INTO: {
        emitListReIndex(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId(),
                event.getListId());
        break;
      }
      case UPDATE: {
        emitListIncrementalCrawling(ctx,
                event.getListId(),
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId(),
                event.getListId(),
                FALSE);
        break;
      }
      case DELETED_OBJECT: {
        processDeleteList(ctx, event);
        break;
      }
      case ASSIGNMENT_ADD:
      case ASSIGNMENT_DELETE: {
        emitListRoleAssignmentReIndex(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId(),
                event.getListId());
        break;
      }
    }
  }

  /**
   * Deletes a list's documents by object identity and list GUID, then deletes its access-control
   * items by label and outbound fields. Both deletes use random ids because they are matched by
   * query.
   */
  private void processDeleteList(FetchContext ctx, SharepointChangeListEvent event) {
    ImmutableMap.Builder<String, Object> contentFields = ImmutableMap.builder();
    contentFields.put("_lw_sharepoint_oi_s", event.getListId());
    contentFields.put("_lw_sharepoint_list_guid_s", event.getListId());
    ctx.newDelete(UUID.randomUUID().toString())
            .withConditions(Sets.newHashSet("Delete sharepoint list"))
            .withQuery(contentFields.build(), false)
            .emit();

    ImmutableMap.Builder<String, Object> accessControlFields = ImmutableMap.builder();
    accessControlFields.put("label_s", event.getListId());
    accessControlFields.put("outbound_ss", event.getListId());
    ctx.newDeleteAccessControlItem(UUID.randomUUID().toString())
            .withQuery(accessControlFields.build(), false)
            .emit();
  }

  /**
   * Item-level dispatch. Unlike lists, updates go straight to a re-index rather than an
   * incremental crawl, and a SYSTEM_UPDATE emits the site collection's user page instead of
   * touching the item. The item id is narrowed with intValue(), so ids are expected to fit in an
   * int.
   */
  public void processItemChanges(FetchContext ctx, SharepointChangeListItemEvent event, CheckpointPageProcess checkpointPage) {
    logger.info("Processing [{}] event for list [{}] and item ID [{}]", event.getChangeType(), event.getListId(), event.getItemId());
    switch (event.getChangeType()) {
      case ADD:
      case RESTORE: {
        // The candidate id combines the list id and the numeric item id through
        // formatListItemObjectGUID, the same key the delete path uses.
        emitListItemIncrementalCrawling(ctx,
                SharepointUtil.formatListItemObjectGUID(event.getListId(), event.getItemId().intValue()),
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId(),
                event.getListId(),
                event.getItemId());
        break;
      }
      case RENAME:
      case UPDATE:
      case MOVE_AWAY:
      case MOVE_INTO: {
        emitListItemReIndex(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId(),
                event.getListId(),
                event.getItemId());
        break;
      }
      case DELETED_OBJECT: {
        processDeleteListItem(ctx, event);
        break;
      }
      case ASSIGNMENT_ADD:
      case ASSIGNMENT_DELETE: {
        emitListItemRoleAssignmentReIndex(ctx,
                checkpointPage.getWebApplicationUrl(),
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                event.getWebId(),
                event.getListId(),
                event.getItemId());
        break;
      }
      case SYSTEM_UPDATE: {
        emitUserPage(ctx,
                checkpointPage.getSiteCollectionUrl(),
                checkpointPage.getSiteCollectionObjectIdentity(),
                FALSE);
        break;
      }
    }
  }

  /**
   * Both deletes are keyed by the combined list-and-item GUID. Content is matched by object
   * identity and access-control items by label only.
   */
  private void processDeleteListItem(FetchContext ctx, SharepointChangeListItemEvent event) {
    ImmutableMap.Builder<String, Object> contentFields = ImmutableMap.builder();
    contentFields.put("_lw_sharepoint_oi_s", SharepointUtil.formatListItemObjectGUID(event.getListId(), event.getItemId().intValue()));
    ctx.newDelete(UUID.randomUUID().toString())
            .withConditions(Sets.newHashSet("Delete sharepoint list item"))
            .withQuery(contentFields.build(), false)
            .emit();

    ImmutableMap.Builder<String, Object> accessControlFields = ImmutableMap.builder();
    accessControlFields.put("label_s", SharepointUtil.formatListItemObjectGUID(event.getListId(), event.getItemId().intValue()));
    ctx.newDeleteAccessControlItem(UUID.randomUUID().toString())
            .withQuery(accessControlFields.build(), false)
            .emit();
  }

  /**
   * Removes every access-control entry whose outbound field holds the role-definition re-index key
   * for this site collection, then emits the role definitions again. The skip flag keeps the item
   * named by the input id itself, and the delete is emitted before the fresh definitions.
   */
  protected void processRoleDefinitionReIndex(FetchContext ctx, FetchInput input) {
    RoleDefinitionReIndexProcess processMetadata = getMetadata(input.getMetadata(), RoleDefinitionReIndexProcess.class);
    logger.info("Processing re-index for role definition [{}]", input.getId());
    ImmutableMap.Builder<String, Object> fieldsBuilder = ImmutableMap.builder();
    fieldsBuilder.put("outbound_ss", SharepointUtil.formatRoleDefinitionReindexKey(processMetadata.getSiteCollectionObjectIdentity()));
    Map<String, Object> fields = fieldsBuilder.build();

    ctx.newDeleteAccessControlItem(input.getId())
            .withQuery(fields, false)
            .withSkipDeleteItem()
            .emit();

    emitRoleDefinition(ctx,
            processMetadata.getWebApplicationUrl(),
            processMetadata.getSiteCollectionUrl(),
            processMetadata.getSiteCollectionObjectIdentity());
  }

  /**
   * Rebuilds role assignments for one object. Each case picks the access-control id and prepares a
   * deferred emitter. The old assignments are then detached and the emitter runs with that id. If
   * the site, list or item cannot be found, the method logs and returns before anything is
   * deleted, and an unhandled object type throws a RuntimeException.
   */
  protected void processRoleAssignmentReIndex(FetchContext ctx, FetchInput input) {
    RoleAssignmentReIndexProcess metadata = getMetadata(input.getMetadata(), RoleAssignmentReIndexProcess.class);
    logger.info("Processing role assignment re-index for type [{}] with ID [{}]", metadata.getObjectType(), input.getId());

    SharepointObjectType type = SharepointObjectType.fromString(metadata.getObjectType());
    String accessControlId;
    Consumer<String> consumer;

    switch (type) {
      case SITE_COLLECTION: {
        accessControlId = metadata.getSiteCollectionUrl();
        // Site collections use the URL as the access-control id and pass the stored change token,
        // with a FALSE flag, to the role-assignment process.
        consumer = id -> emitSiteCollectionRoleAssignmentsProcess(ctx,
                metadata.getWebApplicationUrl(),
                metadata.getSiteCollectionUrl(),
                metadata.getSiteCollectionObjectIdentity(),
                metadata.getChangeToken(),
                FALSE);
        break;
      }
      case SITE: {
        // The site is fetched live by its GUID, so the current unique-assignment flag and relative
        // URL are used rather than values stored in the metadata.
        Optional<SharepointSite> siteOptional = client.getSiteMetadataForSiteGuid(metadata.getSiteCollectionUrl(), metadata.getSiteObjectIdentity());
        if (!siteOptional.isPresent()) {
          logger.error("Invalid site [{}]", metadata.getSiteObjectIdentity());
          return;
        }
        SharepointSite site = siteOptional.get();
        accessControlId = site.getId();
        consumer = id -> emitSiteRoleAssignmentsProcess(ctx,
                metadata.getWebApplicationUrl(),
                metadata.getSiteCollectionUrl(),
                metadata.getSiteCollectionObjectIdentity(),
                site.getId(),
                site.getGuid(),
                site.getServerRelativeUrl(),
                getParentSiteUrl(metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), site.getServerRelativeUrl(), null),
                getParentSiteObjectIdentities(metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), site.getServerRelativeUrl(), null),
                site.getHasUniqueRoleAssignments());
        break;
      }
      case LIST: {
        Optional<SharepointSite> siteOptional = getSite(metadata);
        Optional<SharepointList> listOptional = getList(siteOptional, metadata);
        if (!listOptional.isPresent()) {
          logger.error("Invalid list [{}]", metadata.getListGuid());
          return;
        }
        SharepointSite site = siteOptional.get();
        SharepointList list = listOptional.get();
        accessControlId = list.getId();
        // The lambda ignores its argument and uses list.getId(), which is the same value as
        // accessControlId.
        consumer = id -> emitListRoleAssignments(ctx,
                list.getId(),
                metadata.getWebApplicationUrl(),
                metadata.getSiteCollectionUrl(),
                metadata.getSiteCollectionObjectIdentity(),
                site.getId(),
                site.getGuid(),
                site.getServerRelativeUrl(),
                getParentSiteObjectIdentities(metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), site.getServerRelativeUrl(), null),
                list.getId(),
                list.getGuid(),
                list.getObjectIdentity(),
                list.getHasUniqueRoleAssignments());
        break;
      }
      case LIST_ITEM: {
        Optional<SharepointSite> siteOptional = getSite(metadata);
        Optional<SharepointList> listOptional = getList(siteOptional, metadata);
        Optional<SharepointListItem> itemOptional = getListItem(input.getMetadata(), listOptional, metadata);
        if (!itemOptional.isPresent()) {
          logger.error("Invalid list item [{}] on list [{}]", metadata.getItemId(), metadata.getListGuid());
          return;
        }
        SharepointSite site = siteOptional.get();
        SharepointList list = listOptional.get();
        SharepointListItem item = itemOptional.get();
        accessControlId = item.getId();
        // Only this case forwards the consumer's argument, which is the item id chosen above.
        consumer = id -> emitListItemRoleAssignments(ctx,
                id,
                metadata.getWebApplicationUrl(),
                metadata.getSiteCollectionUrl(),
                metadata.getSiteCollectionObjectIdentity(),
                site.getId(),
                site.getGuid(),
                site.getServerRelativeUrl(),
                getParentSiteObjectIdentities(metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), site.getServerRelativeUrl(), null),
                list.getId(),
                list.getGuid(),
                list.getObjectIdentity(),
                item.getId(),
                item.getItemId().intValue(),
                TRUE,
                item);
        break;
      }
      default: {
        throw new RuntimeException(String.format("Invalid type [%s]", type.getName()));
      }
    }

    // Outbound children one level down are removed while the item itself is kept. This runs before
    // the consumer, so the old assignment edges are cleared before the fresh ones are emitted.
    ctx.newDeleteAccessControlItem(accessControlId)
            .withDeleteChildrenFromOutbound(1)
            .withSkipDeleteItem()
            .emit();

    consumer.accept(accessControlId);
  }

  /**
   * Re-indexes a single object. Sites and lists have their access-control entries and documents
   * deleted by identity and are then fully re-crawled with TRUE. List items are looked up live,
   * their document and inbound access links are deleted, and the item is emitted again. Types
   * without a case do nothing, and each builder receives one key per case and is built once.
   */
  protected void processGenericReIndex(FetchContext ctx, FetchInput input) {
    GenericReIndexProcess metadata = getMetadata(input.getMetadata(), GenericReIndexProcess.class);
    logger.info("Processing re-index for type [{}] with ID [{}]", metadata.getObjectType(), input.getId());
    ImmutableMap.Builder<String, Object> accessControlFields = ImmutableMap.builder();
    ImmutableMap.Builder<String, Object> fields = ImmutableMap.builder();
    SharepointObjectType type = SharepointObjectType.fromString(metadata.getObjectType());

    switch (type) {
      case SITE: {
        // For sites, the site object identity is used both as the access-control label and as the
        // document identity below.
        accessControlFields.put("label_s", metadata.getSiteObjectIdentity());
        ctx.newDeleteAccessControlItem(UUID.randomUUID().toString())
                .withQuery(accessControlFields.build(), true)
                .emit();

        fields.put("_lw_sharepoint_oi_s", metadata.getSiteObjectIdentity());
        ctx.newDelete(UUID.randomUUID().toString())
                .withQuery(fields.build(), true)
                .emit();

        emitSiteProcessIncrementalCrawling(ctx,
                metadata.getWebApplicationUrl(),
                metadata.getSiteCollectionUrl(),
                metadata.getSiteCollectionObjectIdentity(),
                metadata.getSiteObjectIdentity(),
                TRUE);

        break;
      }
      case LIST: {
        // For lists, the list GUID plays both roles, and the site object identity serves as the
        // web id of the re-crawl.
        accessControlFields.put("label_s", metadata.getListGuid());
        ctx.newDeleteAccessControlItem(UUID.randomUUID().toString())
                .withQuery(accessControlFields.build(), true)
                .emit();

        fields.put("_lw_sharepoint_oi_s", metadata.getListGuid());
        ctx.newDelete(UUID.randomUUID().toString())
                .withQuery(fields.build(), true)
                .emit();

        emitListIncrementalCrawling(ctx,
                metadata.getListGuid(),
                metadata.getWebApplicationUrl(),
                metadata.getSiteCollectionUrl(),
                metadata.getSiteCollectionObjectIdentity(),
                metadata.getSiteObjectIdentity(),
                metadata.getListGuid(),
                TRUE);

        break;
      }
      case LIST_ITEM: {
        Optional<SharepointSite> siteOptional = getSite(metadata);
        Optional<SharepointList> listOptional = getList(siteOptional, metadata);
        Optional<SharepointListItem> itemOptional = getListItem(input.getMetadata(), listOptional, metadata);
        // If the item lookup fails, the method logs and returns before either delete is emitted,
        // so existing data is left untouched.
        if (!itemOptional.isPresent()) {
          logger.error("Invalid list item [{}] on list [{}]", metadata.getItemId(), metadata.getListGuid());
          return;
        }

        SharepointSite site = siteOptional.get();
        SharepointList list = listOptional.get();
        SharepointListItem item = itemOptional.get();
        // The document key combines the list GUID and the item id through
        // formatListItemObjectGUID, matching the key used when the item is indexed.
        fields.put("_lw_sharepoint_oi_s", SharepointUtil.formatListItemObjectGUID(list.getGuid(), item.getItemId().longValue()));
        ctx.newDelete(UUID.randomUUID().toString())
                .withQuery(fields.build(), true)
                .emit();

        // Inbound children one level down are removed from the item's access-control entry, and
        // the entry itself is rebuilt by the emit below.
        ctx.newDeleteAccessControlItem(item.getId())
                .withDeleteChildrenFromInbound(1)
                .emit();

        // The two TRUE flags are passed alongside the freshly fetched item, so the emitted list
        // item reflects current SharePoint data.
        emitListItem(ctx,
                item.getId(),
                metadata.getWebApplicationUrl(),
                metadata.getSiteCollectionUrl(),
                metadata.getSiteCollectionObjectIdentity(),
                site.getId(),
                site.getGuid(),
                site.getServerRelativeUrl(),
                getParentSiteObjectIdentities(metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), site.getServerRelativeUrl(), null),
                list.getId(),
                list.getGuid(),
                list.getObjectIdentity(),
                list.getServerRelativeUrl(),
                list.getDefaultViewUrl(),
                item.getId(),
                item.getItemId().intValue(),
                TRUE,
                TRUE,
                item);

        break;
      }
    }
  }

  @Override
  public StopResult stop(StopContext context) {
    // Delegates to the base stop() before returning the framework's stop result.
    stop();
    return context.newResult();
  }
}
