/*
 * Crawls Google Drive for the connector framework in three ordered phases. The users phase is
 * seeded in preFetch with one candidate per configured initial item, and per directory user when
 * service-account credentials are configured. Fetching that candidate either lists everything
 * beneath it or, once a change-page token is stored on the item, replays the Drive changes feed.
 * Folders found along the way become metadata-phase candidates that list their own children. Plain
 * files pass validate and become content-phase candidates whose bytes are downloaded and emitted
 * with metadata fields, and the owner email travels in candidate fields so later calls run as the
 * same user.
 */
package com.ixsadex.fusion.connector.plugins.googledrive;

import com.github.rholder.retry.RetryException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.GenericJson;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.PreFetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.StartContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.StopContext;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.metrics.Metrics;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveCallContext;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveClient;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveRetryablePredicate;
import com.ixsadex.fusion.connector.plugins.googledrive.client.UnknownMimeTypeException;
import com.ixsadex.fusion.connector.plugins.googledrive.client.UserFetchException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * All instance state is derived from configuration in the constructor; per-item progress such as
 * the change-page token lives in the framework's item metadata, not in fields.
 */
public class GoogleDriveFetcher implements Fetcher {

  /**
   * fetch matches these names against both the context phase and each input's target phase, and
   * preFetch seeds only the users phase.
   */
  public final static String USERS_PHASE_NAME = "users";
  public final static String METADATA_PHASE_NAME = "metadata";
  public final static String CONTENT_PHASE_NAME = "content";

  private final GoogleDriveConfig config;
  private final GoogleDriveClient client;
  private final GoogleDriveRetryablePredicate googleDriveRetryablePredicate;

  private final ObjectMapper objectMapper;

  private final Metrics metrics;

  private final GoogleDriveCallContext googleDriveCallContext;

  /**
   * True only when the service-account email, private key and id are all non-empty; it switches
   * preFetch to one seeding pass per directory user and makes emitted candidates carry the owner
   * email.
   */
  private final boolean isServiceAccount;

  /**
   * True when any initial item id is the Drive root id; it only decides whether a 404 while
   * seeding is logged at trace or at error level.
   */
  private final boolean isRootCrawl;

  /**
   * Each set stays empty unless its comma-separated property is set, and an empty set disables
   * that filter in validate.
   */
  private Set<String> includedMimeTypes = Sets.newHashSet();
  private Set<String> excludedMimeTypes = Sets.newHashSet();
  private Set<String> excludedUsers = Sets.newHashSet();

  private final Logger logger;

  @Inject
  public GoogleDriveFetcher(GoogleDriveConfig config, GoogleDriveClient client, Metrics metrics, GoogleDriveRetryablePredicate googleDriveRetryablePredicate, Logger logger, ObjectMapper objectMapper, GoogleDriveCallContext googleDriveCallContext) {
    this.config = config;
    this.metrics = metrics;
    this.client = client;
    this.objectMapper = objectMapper;

    isServiceAccount =
      !isEmpty(this.config.getProperties().getServiceAccountEmail()) &&
      !isEmpty(this.config.getProperties().getServiceAccountPrivateKey()) &&
      !isEmpty(this.config.getProperties().getServiceAccountId());

    // The property is split on commas as is, so each piece becomes one set entry; for example
    // "a,b" yields the entries a and b.
    if (!isEmpty(this.config.getProperties().getIncludedMimeTypes())) {
      String[] includedMimeTypeValues = this.config.getProperties().getIncludedMimeTypes().split(",");
      this.includedMimeTypes = Sets.newHashSet(includedMimeTypeValues);
    }

    if (!isEmpty(this.config.getProperties().getExcludedMimeTypes())) {
      String[] excludedMimeTypeValues = this.config.getProperties().getExcludedMimeTypes().split(",");
      this.excludedMimeTypes = Sets.newHashSet(excludedMimeTypeValues);
    }

    if (!isEmpty(this.config.getProperties().getUserExcludeList())) {
      String[] excludedUserValues = this.config.getProperties().getUserExcludeList().split(",");
      this.excludedUsers = Sets.newHashSet(excludedUserValues);
    }

    this.googleDriveRetryablePredicate = googleDriveRetryablePredicate;
    this.logger = logger;
    this.googleDriveCallContext = googleDriveCallContext;

    isRootCrawl = config.getProperties().getInitialItemIds().stream().anyMatch(itemId -> GoogleDriveClient.isGoogleDriveRootId(itemId));
  }

  @Override
  public StartResult start(StartContext startContext) {
    // Declares the phases in the order users, metadata, content; fetch dispatches on these names.
    return StartResult.builder().withPhases(
        Phase.builder(USERS_PHASE_NAME).withNewAndErrorQuery().build(),
        Phase.builder(METADATA_PHASE_NAME).withNewAndErrorQuery().build(),
        Phase.builder(CONTENT_PHASE_NAME).withNewAndErrorQuery().build()
      ).build();
  }

  @Override
  public PreFetchResult preFetch(PreFetchContext ctx) {
    // Only the users phase is seeded here; the other phases get their candidates from fetch, so
    // they receive an empty result.
    if (USERS_PHASE_NAME.equals(ctx.getPhase().getName())) {
      if (isServiceAccount) {
        try {
          // Each batch of directory users is seeded as it arrives, so a failure partway leaves the
          // earlier users' candidates emitted; the failure is logged and preFetch still returns
          // normally.
          client.processUsersFromGoogleDirectory(googleDriveCallContext, users -> {
            users.forEach(user -> emitPrefetchCandidates(ctx, user));
          });
        } catch (IOException | UserFetchException e) {
          logger.error("Halting Google Drive Crawl because could not fetch all users from Google Directory API", e);
        }
      } else {
        // Without a service account a single seeding pass runs with a null user, and the client
        // receives a null email.
        emitPrefetchCandidates(ctx, null);
      }
    }

    return ctx.newResult();
  }

  private void emitPrefetchCandidates(PreFetchContext ctx, User user) {
    // One candidate per initial item for this user; a failure on one item is logged and the loop
    // moves on to the next item.
    for (String nextFileId : config.getProperties().getInitialItemIds()) {
      try {
        File initialFile = client.getFile(googleDriveCallContext, nextFileId, user == null ? null : user.getPrimaryEmail());

        logger.info("Emitting initial file candidate ownerEmail={}, initialFileId={}", user == null ? "(oauth)" : user.getPrimaryEmail(), initialFile.getId());

        ImmutableMap.Builder<String, Object> fieldsBuilder = ImmutableMap.builder();
        // The owner email is added only for a directory user, and fetch reads it back to make its
        // calls as that user.
        if (user != null) {
          fieldsBuilder.put("ownerPrimaryEmail", user.getPrimaryEmail());
        }

        // The candidate id is the id returned by the API, while isFolder is true if either the
        // configured id is the root id or the fetched file is a folder; fetchUsersPhaseCandidates
        // reads both metadata flags.
        ctx.emitCandidate(
          initialFile.getId(),
          USERS_PHASE_NAME,
          fieldsBuilder.build(),
          ImmutableMap.builder()
            .put("isInitialFile", true)
            .put("isFolder", GoogleDriveClient.isGoogleDriveRootId(nextFileId) || GoogleDriveClient.isFolder(initialFile))
            .build());

      } catch (Exception e) {
        // With a service account every initial item is tried for every user, so a 404 wrapped as
        // the cause is expected for users who cannot see the item; for example, with users A and B
        // and a folder visible only to A, B's lookup logs at trace. In a root crawl or OAuth mode
        // the same 404 is logged as an error.
        if (isServiceAccount && !isRootCrawl && e.getCause() != null && e.getCause() instanceof GoogleJsonResponseException &&
          ((GoogleJsonResponseException) e.getCause()).getDetails().getCode() == 404) {
          logger.trace("Folder {} does not belong to user {}", nextFileId, user == null ? "(oauth)" : user.getPrimaryEmail(), e);
        } else {
          logger.error("Could not get initial directory listing for user {}", user == null ? "(oauth)" : user.getPrimaryEmail(), e);
        }
      }
    }
  }

  private boolean fetchInputMatchesPhase(String phaseName, FetchContext ctx, FetchInput input) {
    // Both must agree; an input whose target phase differs from the running phase reaches no
    // handler in fetch.
    return phaseName.equals(ctx.getPhase().getName()) && phaseName.equals(input.getTargetPhase());
  }

  @Override
  public FetchResult fetch(FetchContext ctx) {
    FetchInput fetchInput = ctx.getFetchInput();

    logger.debug("Google Drive fetch received context: {}, fetchInput: {}", ctx, fetchInput);

    if (fetchInputMatchesPhase(USERS_PHASE_NAME, ctx, fetchInput)) {
      fetchUsersPhaseCandidates(ctx, fetchInput);
    } else if (fetchInputMatchesPhase(METADATA_PHASE_NAME, ctx, fetchInput)) {
      fetchMetadataPhaseCandidates(ctx, fetchInput);
    } else if (fetchInputMatchesPhase(CONTENT_PHASE_NAME, ctx, fetchInput)) {
      fetchContentPhaseCandidates(ctx, fetchInput);
    } else {
      // Inputs whose context and target phases differ or name no known phase produce nothing
      // beyond the empty result.
      logger.trace("FetchInput={} ignored because it has no phase handler.", fetchInput);
    }

    return ctx.newResult();
  }

  private void fetchUsersPhaseCandidates(FetchContext ctx, FetchInput fetchInput) {
    // Null in OAuth mode, where candidates carry no owner field, so the client runs as the OAuth
    // user.
    String ownerPrimaryEmail = (String) fetchInput.getFields().get("ownerPrimaryEmail");
    Boolean isInitialFile = fetchInput.getMetadata() != null && (Boolean) fetchInput.getMetadata().get("isInitialFile");
    try {

      // Only the seeded initial items do work in this phase; any other users-phase input does
      // nothing.
      if (Boolean.TRUE.equals(isInitialFile)) {

        String pageToken = (String) fetchInput.getMetadata().get("pageToken");
        // No stored token means the item has not been fully crawled yet, so a full crawl runs;
        // otherwise the changes feed is read from the stored token.
        if (isEmpty(pageToken)) {

          Boolean isFolder = fetchInput.getMetadata() != null && (Boolean) fetchInput.getMetadata().get("isFolder");
          if (isFolder) {
            // Children are passed in batches to emitChildFiles, which sends subfolders to the
            // metadata phase and files through validation to the content phase.
            int numFiles = client.processChildren(googleDriveCallContext, fetchInput.getId(), ownerPrimaryEmail, files -> emitChildFiles(ctx, ownerPrimaryEmail, fetchInput, files));
            logger.info("Emitted full crawl of initial input fileId={}, for user={}, resulting in numFiles={}", fetchInput.getId(), ownerPrimaryEmail == null ? "(oauth user)" : ownerPrimaryEmail, numFiles);
          } else {
            emitFile(ctx, ownerPrimaryEmail, fetchInput, client.getFile(googleDriveCallContext, fetchInput.getId(), ownerPrimaryEmail));
          }

          // The start token is taken after the full crawl and saved below, so the next run for
          // this item takes the incremental branch. Example: the first run finds no token, crawls
          // and stores T1; the next run reads changes from T1 and stores the token it gets back.
          pageToken = client.getStartPageToken(googleDriveCallContext, ownerPrimaryEmail);
        } else {
          // Atomic counters because the lambda can only capture effectively final locals; they
          // only feed the summary log.
          AtomicInteger numDeletes = new AtomicInteger(0);
          AtomicInteger numUpdates = new AtomicInteger(0);

          String lastStartPageToken = client.processChangesForUser(googleDriveCallContext, ownerPrimaryEmail, (String) fetchInput.getMetadata().get("pageToken"), changes -> {
            for (Change change : changes) {
              File changeFile = change.getFile();
              String fileId = change.getFileId();

              // Parses as removed || (trashed && !indexTrash). Because removed is tested first,
              // the change's file is only read for changes that are not removals. Trashed files
              // are deleted from the index unless trash indexing is on, in which case they are
              // handled as updates.
              boolean delete = change.getRemoved() || BooleanUtils.isTrue(changeFile.getTrashed()) && !config.getProperties().getIndexTrash();
              if (delete) {
                numDeletes.incrementAndGet();
                logger.info("Processing DELETE from changes API for user {} and file ID {}", ownerPrimaryEmail, fileId);
                ctx.emitDelete(fileId, Sets.newHashSet("file-deleted"));
              } else {
                numUpdates.incrementAndGet();

                // file was added or updated, kick back to pipeline to be processed again
                logger.info("Processing UPDATE from changes API for user {} and file ID {}", ownerPrimaryEmail, fileId);

                try {
                  // The file is fetched again by id, and a failure here emits an error for this
                  // file only, so the other changes in the batch are still processed.
                  File newOrUpdatedFile = client.getFile(googleDriveCallContext, fileId, ownerPrimaryEmail);
                  if (GoogleDriveClient.isFolder(newOrUpdatedFile)) {
                    // A changed folder goes to the metadata phase, which lists its children again;
                    // a changed file is validated and queued for content.
                    emitFileAsCandidate(ctx, ownerPrimaryEmail, fileId, METADATA_PHASE_NAME);
                  } else {
                    logger.info("Processing metadata phase for file id={}, name={}", newOrUpdatedFile.getId(), newOrUpdatedFile.getName());
                    emitFile(ctx, ownerPrimaryEmail, fetchInput, newOrUpdatedFile);
                  }
                } catch (Exception e) {
                  logger.error("During incremental crawl, failed to get change fileId={} for ownerEmail={}", fileId, ownerPrimaryEmail, e);
                  ctx.emitError(fileId, e.getMessage());
                }
              }
            }
          });

          if (isNotEmpty(lastStartPageToken)) {
            pageToken = lastStartPageToken;
          } // otherwise we re-use old page token because no new updates were found

          logger.info("Processed candidates for incremental crawl of user={}: deleteCount={}, addOrUpdateCount={}", ownerPrimaryEmail, numDeletes.get(), numUpdates.get());
        }

        // Stored on the initial item's metadata, where the pageToken lookup above finds it on the
        // next run; an empty token leaves the previously stored one in place.
        if (isNotEmpty(pageToken)) {
          Map<String, Object> map = Maps.newHashMap();
          map.put("pageToken", pageToken);
          ctx.updateItemMetadata(fetchInput.getId(), map);
        }
      } // end "initial" file logic
    } catch (Exception e) {
      // Any failure here, in the full or incremental path, records one error under the initial
      // item's id.
      logger.error("Failed to get root children for ownerEmail={}.", ownerPrimaryEmail, e);
      ctx.emitError(fetchInput.getId(), e.getMessage());
    }
  }

  /**
   * Handles folders and files emitted as metadata candidates; subfolders are emitted back into
   * this phase, so the tree is walked one folder level per fetch.
   */
  private void fetchMetadataPhaseCandidates(FetchContext ctx, FetchInput fetchInput) {
    String fileId = fetchInput.getId();
    String ownerPrimaryEmail = (String) fetchInput.getFields().get("ownerPrimaryEmail");

    try {
      // Any failure, including while listing children, emits one error under this item's id.
      File file = client.getFile(googleDriveCallContext, fileId, ownerPrimaryEmail);
      if (GoogleDriveClient.isFolder(file)) {
        logger.info("Processing metadata phase for folder id={}, name={}", file.getId(), file.getName());
        int numFiles = client.processChildren(googleDriveCallContext, file.getId(), ownerPrimaryEmail, files -> emitChildFiles(ctx, ownerPrimaryEmail, fetchInput, files));
        logger.info("Emitted numFiles={} from folder={} for user={}", numFiles, file.getId(), ownerPrimaryEmail);
      } else {
        logger.info("Processing metadata phase for file id={}, name={}", file.getId(), file.getName());
        emitFile(ctx, ownerPrimaryEmail, fetchInput, file);
      }
    } catch (Exception e) {
      logger.error("Failed to get file in metadata phase {} with ownerEmail={}.", fileId, ownerPrimaryEmail == null ? "(oauth)" : ownerPrimaryEmail, e);
      ctx.emitError(fileId, e.getMessage());
    }
  }

  private void fetchContentPhaseCandidates(FetchContext ctx, FetchInput fetchInput) {
    String ownerPrimaryEmail = (String) fetchInput.getFields().get("ownerPrimaryEmail");
    String fileId = fetchInput.getId();

    try {
      File file = client.getFile(googleDriveCallContext, fileId, ownerPrimaryEmail);
      logger.info("Processing content phase for file id={}, name={}", file.getId(), file.getName());
      // getFieldsFromGoogleFile turns the fetched File into the field map sent along with the
      // downloaded content.
      ctx.emitContent(client.downloadFile(googleDriveCallContext, file, ownerPrimaryEmail), getFieldsFromGoogleFile(file));
    } catch (UnknownMimeTypeException e) {
      logger.error("Found unsupported Google Docs mime type when trying to get file {}", fileId, e);
      ctx.emitError(fileId, e.getMessage());
    } catch (Exception e) {
      logger.error("Failed to get file during content phase id={}, ownerEmail={}.", fileId, ownerPrimaryEmail == null ? "(oauth)" : ownerPrimaryEmail, e);
      ctx.emitError(fileId, e.getMessage());
    }
  }

  /**
   * Collects the string form of one field from each item, skipping items where it is absent; an
   * empty result tells the caller to omit the key.
   */
  private List<String> getJsonField(List<? extends GenericJson> items, String fieldName) {
    List<String> res = Lists.newArrayList();
    for (GenericJson item : items) {
      String field = getJsonField(item, fieldName);
      if (field != null) {
        res.add(field);
      }
    }
    return res;
  }

  /**
   * Returns null for a missing or null field; other values go through String.valueOf, so
   * non-string values become their text form.
   */
  private String getJsonField(GenericJson item, String fieldName) {
    Object fieldVal = item.get(fieldName);
    if (fieldVal != null) {
      return String.valueOf(fieldVal);
    }
    return null;
  }

  /**
   * Converts the Google specific permission model into a list of strings
   * to be used for the ACL Access Controller
   */
  private List<String> googlePermissionsToAclStringList(File f, String permType) {
    List<String> res = new ArrayList<>();
    if (f.getPermissions() != null) {
      for (Permission p : f.getPermissions()) {
        // Only permissions of the requested type contribute, and a permission with a null type
        // matches none.
        if (null != p.getType() && p.getType().equals(permType)) {
          String permStr = null;
          switch (permType) {
            case "domain":
              // the domain is only used as ACL entry when the file is discoverable in it
              if (p.getAllowFileDiscovery()) {
                permStr = p.getDomain();
              }
              break;
            case "user":
              permStr = p.getEmailAddress();
              break;
            case "group":
              // Groups are identified by display name, users by email address.
              permStr = p.getDisplayName();
              break;
            default:
              logger.warn("Unknown permission type: {}", permType);
              break;
          }
          // A permission lacking the chosen value, such as a user entry with no email, adds
          // nothing.
          if (null != permStr) {
            res.add(permStr);
          }
        }
      }
    }
    return res;
  }

  /**
   * Extracts the optional meta-data fields of a Google Drive file.
   */
  private Map<String, Object> getFieldsFromGoogleFile(File file) {
    // Every key is added only when its source value is non-null, except view_url, which is always
    // present.
    Map<String, Object> res = Maps.newHashMap();

    if (file.getOwners() != null) {
      // Owner fields are lists with one entry per owner that has the field, so owners missing it
      // shorten the list rather than add nulls.
      List<String> fieldVal = getJsonField(file.getOwners(), "displayName");
      if (!fieldVal.isEmpty()) {
        res.put("owner_display_name", fieldVal);
      }

      fieldVal = getJsonField(file.getOwners(), "emailAddress");
      if (!fieldVal.isEmpty()) {
        res.put("owner_email_address", fieldVal);
      }

      fieldVal = getJsonField(file.getOwners(), "permissionId");
      if (!fieldVal.isEmpty()) {
        res.put("owner_permission_id", fieldVal);
      }

      fieldVal = getJsonField(file.getOwners(), "photoLink");
      if (!fieldVal.isEmpty()) {
        res.put("owner_photo_link", fieldVal);
      }
    }

    if (file.getMimeType() != null) {
      res.put("mime_type", file.getMimeType());
    }

    if (file.getDescription() != null) {
      res.put("description", file.getDescription());
    }

    if (file.getFileExtension() != null) {
      res.put("file_extension", file.getFileExtension());
    }

    if (file.getFullFileExtension() != null) {
      res.put("file_full_extension", file.getFullFileExtension());
    }

    if (file.getKind() != null) {
      res.put("kind", file.getKind());
    }

    if (file.getMd5Checksum() != null) {
      res.put("md5_checksum", file.getMd5Checksum());
    }

    if (file.getName() != null) {
      res.put("name", file.getName());
    }

    if (file.getCreatedTime() != null) {
      // Created and modified times become RFC 3339 strings, while trashed_time below is stored as
      // the DateTime object itself.
      res.put("created_time", file.getCreatedTime().toStringRfc3339());
    }

    if (file.getModifiedTime() != null) {
      res.put("modified_time", file.getModifiedTime().toStringRfc3339());
    }

    if (file.getOriginalFilename() != null) {
      res.put("original_filename", file.getOriginalFilename());
    }

    // The last modifying user and the trashing user are single objects, so their fields are stored
    // as plain strings rather than lists.
    if (file.getLastModifyingUser() != null) {
      String fieldVal = getJsonField(file.getLastModifyingUser(), "displayName");
      if (fieldVal != null) {
        res.put("last_modifying_user_display_name", fieldVal);
      }

      fieldVal = getJsonField(file.getLastModifyingUser(), "emailAddress");
      if (fieldVal != null) {
        res.put("last_modifying_user_email_address", fieldVal);
      }

      fieldVal = getJsonField(file.getLastModifyingUser(), "permissionId");
      if (fieldVal != null) {
        res.put("last_modifying_user_permission_id", fieldVal);
      }

      fieldVal = getJsonField(file.getLastModifyingUser(), "photoLink");
      if (fieldVal != null) {
        res.put("last_modifying_user_photo_link", fieldVal);
      }
    }

    // ACL lists are grouped by permission type, and each key is left out when no permission of
    // that type yields a value.
    if (file.getPermissions() != null) {
      List<String> aclsList = googlePermissionsToAclStringList(file, "group");
      if (!aclsList.isEmpty()) {
        res.put("acl_group", aclsList);
      }

      aclsList = googlePermissionsToAclStringList(file, "user");
      if (!aclsList.isEmpty()) {
        res.put("acl_user", aclsList);
      }

      aclsList = googlePermissionsToAclStringList(file, "domain");
      if (!aclsList.isEmpty()) {
        res.put("acl_domain", aclsList);
      }
    }

    if (file.getVersion() != null) {
      res.put("version", file.getVersion());
    }

    if (file.getTrashed() != null) {
      res.put("trashed", file.getTrashed());
    }

    if (file.getTrashedTime() != null) {
      res.put("trashed_time", file.getTrashedTime());
    }

    if (file.getTrashingUser() != null) {
      String fieldVal = getJsonField(file.getTrashingUser(), "displayName");
      if (fieldVal != null) {
        res.put("trashing_user_display_name", fieldVal);
      }

      fieldVal = getJsonField(file.getTrashingUser(), "emailAddress");
      if (fieldVal != null) {
        res.put("trashing_user_email_address", fieldVal);
      }

      fieldVal = getJsonField(file.getTrashingUser(), "permissionId");
      if (fieldVal != null) {
        res.put("trashing_user_permission_id", fieldVal);
      }

      fieldVal = getJsonField(file.getTrashingUser(), "photoLink");
      if (fieldVal != null) {
        res.put("trashing_user_photo_link", fieldVal);
      }
    }

    if (file.getThumbnailVersion() != null) {
      res.put("thumbnail_version", file.getThumbnailVersion());
    }

    if (file.getThumbnailLink() != null) {
      res.put("thumbnail_link", file.getThumbnailLink());
    }

    if (file.getStarred() != null) {
      res.put("starred", file.getStarred());
    }

    if (file.getShared() != null) {
      res.put("shared", file.getShared());
    }

    if (file.getSize() != null) {
      res.put("size", file.getSize());
    }

    if (file.getProperties() != null) {
      res.put("properties", file.getProperties());
    }

    if (file.getParents() != null) {
      res.put("parent_folders", file.getParents());
    }

    if (file.getWebContentLink() != null) {
      res.put("web_content_link", file.getWebContentLink());
    }

    if (file.getWebViewLink() != null) {
      res.put("web_view_link", file.getWebViewLink());
    }

    // Built from the file id alone, so it is present even when the API returned no link fields.
    res.put("view_url", String.format("https://drive.google.com/file/d/%s/edit?usp=sharing", file.getId()));

    return res;
  }

  /**
   * Folders skip validation here; only files go through validate via emitFile.
   */
  private void emitChildFiles(FetchContext ctx, String ownerPrimaryEmail, FetchInput parentFetchInput, List<File> childFiles) {
    for (File file : childFiles) {
      if (!GoogleDriveClient.isFolder(file)) {
        emitFile(ctx, ownerPrimaryEmail, parentFetchInput, file);
      } else {
        emitFileAsCandidate(ctx, ownerPrimaryEmail, file.getId(), METADATA_PHASE_NAME);
      }
    }
  }

  private void emitFileAsCandidate(FetchContext ctx, String ownerPrimaryEmail, String fileId, String metadataPhaseName) {
    // With a service account the owner email rides along so the next phase fetches as the same
    // user; in OAuth mode no fields are attached and the next phase reads a null owner.
    if (isServiceAccount) {
      ctx.emitCandidate(fileId, metadataPhaseName, ImmutableMap.builder().put("ownerPrimaryEmail", ownerPrimaryEmail).build());
    } else {
      ctx.emitCandidate(fileId, metadataPhaseName);
    }
  }

  private void emitFile(FetchContext ctx, String ownerPrimaryEmail, FetchInput parentFetchInput, File file) {
    // Wraps the file in a new FetchInput so the public validate can be reused, and validate
    // fetches the file again by id. singletonMap accepts a null email, so the owner key is present
    // even in OAuth mode and validation still runs.
    Set<String> validationErrors = this.validate(FetchInput.builder().withId(file.getId()).withParentId(parentFetchInput.getId())
      .withFields(Collections.singletonMap("ownerPrimaryEmail", ownerPrimaryEmail)).build());
    if (validationErrors.isEmpty()) {
      emitFileAsCandidate(ctx, ownerPrimaryEmail, file.getId(), CONTENT_PHASE_NAME);
    } else {
      logger.debug("Not going to crawl sub item {} because of errors {}", file.getId(), validationErrors);
      // The skip carries the validation codes, such as not-included-mimetype or too-large.
      ctx.emitSkip(file.getId(), validationErrors);
    }
  }

  @Override
  public Set<String> validate(FetchInput fetchInput) {
    Set<String> errors = Sets.newHashSet();

    // Inputs without an id or owner field pass with no errors, since there is no file to look up.
    if (fetchInput.hasId() && fetchInput.getFields() != null && fetchInput.getFields().containsKey("ownerPrimaryEmail")) {
      File file;
      try {
        String ownerPrimaryEmail = (String) fetchInput.getFields().get("ownerPrimaryEmail");
        file = client.getFile(googleDriveCallContext, fetchInput.getId(), ownerPrimaryEmail);
      } catch (IOException e) {
        errors.add("could-not-read-file");
        return errors;
      } catch (ExecutionException e) {
        errors.add("could-not-execute-google-operation");
        return errors;
      } catch (RetryException e) {
        errors.add("retries-exceeded");
        return errors;
      }

      // The mime filters return early, so a file failing the include list reports no other reason;
      // an empty include list admits every type.
      if (!includedMimeTypes.isEmpty() && !includedMimeTypes.contains(file.getMimeType())) {
        errors.add("not-included-mimetype");
        return errors;
      }

      if (!excludedMimeTypes.isEmpty() && excludedMimeTypes.contains(file.getMimeType())) {
        errors.add("excluded-mimetype");
        return errors;
      }

      // The owner check does not return, so a file owned by an excluded user can also collect size
      // codes.
      if (!excludedUsers.isEmpty()) {
        if (file.getOwners() != null && file.getOwners().stream().anyMatch(owner -> excludedUsers.contains(owner.getEmailAddress()))) {
          errors.add("owned-by-excluded-user");
        }
      }

      // native Google documents carry no size
      if (config.getProperties().getMaxSizeBytes() > -1 && file.getSize() != null && file.getSize() > (long) config.getProperties().getMaxSizeBytes().intValue()) {
        // For example, with a maximum of 1000 and a size of 1500 this adds too-large; a maximum of
        // -1 disables the check, and files with no size pass both size checks.
        errors.add("too-large");
      }

      // A minimum of 0 or less disables this check; with a minimum of 100 a 10-byte file is too
      // small.
      if (config.getProperties().getMinSizeBytes() > 0 && file.getSize() != null && file.getSize() < (long) config.getProperties().getMinSizeBytes().intValue()) {
        errors.add("too-small");
      }
    }

    return errors;
  }

  @Override
  public StopResult stop(StopContext stopContext) {
    // Logs the retry statistics accumulated in the shared call context during this run.
    logger.info("Google Drive Fetcher stopped for configId={}. {}", this.config.getId(), this.googleDriveCallContext.getRetryStats());
    return StopResult.DEFAULT;
  }
}
