/*
 * Crawls OneDrive content as a chain of candidates that come back into fetch. An input with no id
 * seeds the users checkpoint. Each user page emits one candidate per user plus a next-page
 * candidate or a delta-link checkpoint. Each user emits one candidate per drive. Each drive page
 * emits a next-page candidate or a delta checkpoint, then its items as deletions, skips, folder
 * documents or file content, with ACLs when security trimming is on. The isRunning flag is set
 * after the client starts and cleared on stop, and it gates every candidate and every item
 * emission.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.fetcher;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlConstants;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.onedrive.OneDriveConfig;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDrive;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItem;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItemPage;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODPermission;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUserPage;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OneDriveFetcher implements ContentFetcher {
  private static final Logger logger = LogManager.getLogger(OneDriveFetcher.class);

  /**
   * The seed candidate and the users delta checkpoint share this id, so when either comes back,
   * fetch routes it to handleUsersPage, which reads its saved page_link.
   */
  private static final String USERS_CHECKPOINT = "users_checkpoint";

  private final OneDriveClient driveClient;
  private final OneDriveConfig config;
  private final Validator<ODDriveItem, FetchInputValidationResult> validator;
  /**
   * Read by emitCandidate and processDriveItem; an AtomicBoolean so a change made by start or stop
   * is visible across threads.
   */
  private AtomicBoolean isRunning;

  @Inject
  public OneDriveFetcher(OneDriveClient driveClient, OneDriveConfig config,
      Validator<ODDriveItem, FetchInputValidationResult> validator) {
    this.driveClient = driveClient;
    this.config = config;
    this.validator = validator;
    this.isRunning = new AtomicBoolean(false);
  }

  @Override
  public StartResult start(StartContext startContext) {
    // Failure is rethrown as a RuntimeException, which aborts start and leaves isRunning false.
    try {
      driveClient.start();
    } catch (Exception e) {
      logger.error("Error while starting OneDrive client", e);
      throw new RuntimeException("Error while starting OneDrive client", e);
    }
    // Set only after the client started.
    isRunning.set(true);
    return startContext.newResult();
  }

  @Override
  public FetchResult fetch(FetchContext fetchContext) {
    FetchInput fetchInput = fetchContext.getFetchInput();

    try {
      if (!fetchInput.hasId()) {
        // An input without an id starts the crawl: it emits the users checkpoint candidate
        // carrying the "initial_request" page link, with isTransient false, unlike the page
        // candidates.
        emitCandidate(fetchContext, USERS_CHECKPOINT, Maps.newHashMap(),
            ImmutableMap.<String, Object>builder()
                .put("page_link", "initial_request")
                .build());
        return fetchContext.newResult();
      }
      logger.info("Received input: {}, type: [{}]", fetchInput, fetchInput.getMetadata().get("type"));

      // Checked before the type lookup because the seed candidate carries only page_link and no
      // type.
      if (fetchInput.getId().equals(USERS_CHECKPOINT)) {
        handleUsersPage(fetchInput, fetchContext);
        return fetchContext.newResult();
      }

      String fetchInputType = (String) fetchInput.getMetadata().get("type");
      // A missing type makes this switch throw a NullPointerException, which the RuntimeException
      // handler below reports through emitError.
      switch (fetchInputType) {
        case "user_page":
          handleUsersPage(fetchInput, fetchContext);
          break;
        case "user":
          handleUser(fetchInput, fetchContext);
          break;
        case "drive_page":
          handleDrivePage(fetchInput, fetchContext);
          break;
        default:
          logger.warn("Invalid fetch input type: [{}]", fetchInputType);
      }
    } catch (RuntimeException e) {
      logger.error(String.format("Problem while fetching: %s", fetchInput), e);
      fetchContext.emitError(String.format("Unexpected exception: %s", e.getMessage()));
    } catch (Throwable t) {
      logger.error("Unexpected exception", t);
      fetchContext.emitError(String.format("Unexpected exception: %s", t.getMessage()));
    }

    return  fetchContext.newResult();
  }

  private void handleUsersPage(FetchInput fetchInput, FetchContext fetchContext) throws Exception {
    // The "initial_request" value is passed unchanged to getUsersPage like any other link.
    String usersPageURL = (String) fetchInput.getMetadata().get("page_link");
    if (Strings.isNullOrEmpty(usersPageURL)) {
      fetchContext.emitError(String.format("Invalid page URL: [%s]", fetchInput));
      return;
    }

    ODUserPage page = driveClient.getUsersPage(usersPageURL);
    logger.info("users page: [{}], items: [{}]", fetchInput.getId(), page.getItems().size());
    // One metadata map is shared by every user candidate on this page.
    Map<String, Object> userMetadata = new HashMap<>();
    userMetadata.put("type", "user");
    page.getItems().forEach(user -> {
      emitCandidate(fetchContext, user.getId(), Collections.emptyMap(), userMetadata, true);
    });

    // A next link means more pages remain, so a transient candidate with a random id carries it;
    // only when there is no next link is the delta link saved as the users checkpoint. A page with
    // neither link emits no follow-up.
    if (!Strings.isNullOrEmpty(page.getNextLink())) {
      Map<String, Object> userPageMetadata = new HashMap<>();
      userPageMetadata.put("type", "user_page");
      userPageMetadata.put("page_link", page.getNextLink());
      emitCandidate(fetchContext, String.format("users_page_%s", UUID.randomUUID().toString()),
          Collections.emptyMap(), userPageMetadata, true);
    } else if (!Strings.isNullOrEmpty(page.getDeltatLink())) {
      Map<String, Object> userPageMetadata = new HashMap<>();
      userPageMetadata.put("type", "user_page");
      userPageMetadata.put("page_link", page.getDeltatLink());
      fetchContext.emitCheckpoint(USERS_CHECKPOINT, userPageMetadata);
    }
  }

  /**
   * Each drive becomes a non-transient candidate with the id drive_<driveId> (drive "abc" gives
   * "drive_abc"), the same id handleDrivePage uses for that drive's delta checkpoint; it starts
   * from the "initial_request" link.
   */
  private void handleUser(FetchInput userFetchInput, FetchContext fetchContext) {
    // User has a set of drives
    String userId = userFetchInput.getId();
    Iterator<List<ODDrive>> drives = driveClient.getUserDrives(userId);
    while (drives.hasNext()) {
      List<ODDrive> drivesPage = drives.next();
      logger.info("user drives: [{}], items: [{}]", userId, drivesPage.size());
      drivesPage.forEach(drive -> {
        Map<String, Object> drivePageMetadata = new HashMap<>();
        drivePageMetadata.put("type", "drive_page");
        drivePageMetadata.put("driveId", drive.getId());
        drivePageMetadata.put("page_link", "initial_request");
        emitCandidate(fetchContext, String.format("drive_%s", drive.getId()), Collections.emptyMap(), drivePageMetadata);
      });
    }
  }

  private void handleDrivePage(FetchInput fetchInput, FetchContext fetchContext) throws Exception {
    String driveId = (String) fetchInput.getMetadata().get("driveId");
    String drivePageURL = (String) fetchInput.getMetadata().get("page_link");
    // Both the drive id and the link are required, because getDriveItemPage needs the two
    // together.
    if (Strings.isNullOrEmpty(drivePageURL) || Strings.isNullOrEmpty(driveId)) {
      fetchContext.emitError(String.format("Invalid fetchInput: [%s]", fetchInput));
      return;
    }

    ODDriveItemPage page = driveClient.getDriveItemPage(driveId, drivePageURL);
    logger.info("drive items page: [{}], items: [{}]", fetchInput.getId(), page.getItems().size());
    // Same next-link or delta-link choice as for user pages; the delta checkpoint is keyed
    // drive_<driveId>, so it replaces the drive candidate from handleUser when it comes back.
    if (!Strings.isNullOrEmpty(page.getNextLink())) {
      Map<String, Object> drivePageMetadata = new HashMap<>();
      drivePageMetadata.put("type", "drive_page");
      drivePageMetadata.put("driveId", driveId);
      drivePageMetadata.put("page_link", page.getNextLink());
      emitCandidate(fetchContext, String.format("drive_page_%s", UUID.randomUUID().toString()),
          Collections.emptyMap(), drivePageMetadata, true);
    } else if (!Strings.isNullOrEmpty(page.getDeltatLink())) {
      Logging.diagnostics(() -> logger.info("page.getDeltatLink() -> {} ", page.getDeltatLink()));
      Map<String, Object> drivePageMetadata = new HashMap<>();
      drivePageMetadata.put("type", "drive_page");
      drivePageMetadata.put("driveId", driveId);
      drivePageMetadata.put("page_link", page.getDeltatLink());
      fetchContext.emitCheckpoint(String.format("drive_%s", driveId), drivePageMetadata);
    }

    // Items are processed only after this page's follow-up candidate or checkpoint has been
    // emitted.
    page.getItems()
        .forEach(driveItem -> processDriveItem(driveItem, driveId, fetchContext));
  }

  private void processDriveItem(ODDriveItem item, String driveId, FetchContext fetchContext) {
    // Items that arrive after stop are dropped without any emission.
    if (!isRunning.get()) {
      return;
    }
    boolean enableSecurityTrimming = config.properties().securityTrimmingProperties().enableSecurityTrimming();

    // A deleted item emits a delete, plus an ACL delete when trimming is on, and returns before
    // validation and content handling.
    if (item.hasField("deleted.state")) {
      fetchContext.emitDelete(item.getId(), Sets.newHashSet("removed from source"));
      if (enableSecurityTrimming) {
        fetchContext.emitDocumentACL(item.getId(), AccessControlConstants.AccessControlStoreOperation.DELETE);
      }
      return;
    }

    FetchInputValidationResult validationResult = validator.validate(item);
    // Invalid items are emitted as skips with their errors and fields, and no ACL is sent for
    // them.
    if (validationResult.hasErrors()) {
      fetchContext.emitSkip(item.getId(), validationResult.getErrors(), item.getFields());
      return;
    }
    logger.info("Emitting item: [{}]", item.getWebUrl());
    if (item.isFolder()) {
      fetchContext.emitDocument(item.getId(), item.getFields());
    } else {
      // The download happens only when the supplier is invoked, not here; the checked exception
      // from getItemContent is wrapped because Supplier cannot throw it.
      Supplier<InputStream> contentSupplier = () -> {
        try {
          return driveClient.getItemContent(driveId, item.getId());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      };
      fetchContext.emitContent(item.getId(), contentSupplier, item.getFields(), Collections.emptyMap());
    }

    // ACLs are emitted for folders and files alike, after the document itself.
    if (enableSecurityTrimming) {
      handleAcl(item.getId(), driveId, fetchContext);
    }
  }

  /**
   * Handles access control list for a document
   * @param itemId
   * @param driveId
   * @param fetchContext
   */
  private void handleAcl(String itemId, String driveId, FetchContext fetchContext) {
    // Only permissions with a grantedTo.user.id value are kept; the null filter drops the rest. If
    // none remain, an empty array is emitted with ADD_OR_REPLACE.
    Iterable<List<ODPermission>> iterable = () -> driveClient.getPermissions(driveId, itemId);
    List<String> accesses = StreamSupport.stream(iterable.spliterator(), false)
        .flatMap(List::stream)
        .map(p -> p.getField("grantedTo.user.id", String.class))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    fetchContext.emitDocumentACL(itemId, AccessControlConstants.AccessControlStoreOperation.ADD_OR_REPLACE, accesses.toArray(new String[accesses.size()]));
  }

  @Override
  public StopResult stop(StopContext stopContext) {
    // Stop errors are only logged; isRunning is cleared either way, so any fetch still running
    // stops emitting candidates and items.
    try {
      driveClient.stop();
    } catch (Exception e) {
      logger.error("OneDrive client was not stopped: " + e.getMessage(), e);
    }
    isRunning.set(false);
    logger.info("OneDrive fetcher stopped");
    return stopContext.newResult();
  }

  /**
   * Shorthand for a non-transient candidate.
   */
  private void emitCandidate(FetchContext fetchContext, String candidateId, Map<String, Object> fields, Map<String, Object> metadata) {
    emitCandidate(fetchContext, candidateId, fields, metadata, false);
  }

  private void emitCandidate(FetchContext fetchContext, String candidateId, Map<String, Object> fields, Map<String, Object> metadata, boolean isTransient) {
    // Candidates produced after stop are silently discarded.
    if(isRunning.get()){
      fetchContext.emitCandidate(candidateId, fields, metadata, isTransient);
    }
  }
}
