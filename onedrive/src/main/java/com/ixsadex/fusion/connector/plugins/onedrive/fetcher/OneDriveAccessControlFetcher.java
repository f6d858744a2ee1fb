/*
 * Feeds users and groups to the access-control store in two phases, and only when security
 * trimming is enabled; with it disabled, preFetch and fetch return empty results. preFetch walks
 * every group and then every user from the OneDrive client, tags each with a type field and emits
 * it as a candidate keyed by its id. fetch receives one input at a time, reads the type and
 * displayName from its metadata, and emits either a group, or a user together with the ids of
 * everything that user is a member of. The client is started and stopped with the fetcher.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.fetcher;

import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlFetcher;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlConstants;
import com.ixsadex.fusion.connector.plugins.onedrive.OneDriveConfig;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODGroup;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODMember;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OneDriveAccessControlFetcher implements AccessControlFetcher {
  private static final Logger logger = LogManager.getLogger(OneDriveAccessControlFetcher.class);

  private final OneDriveClient client;
  private final OneDriveConfig config;

  @Inject
  public OneDriveAccessControlFetcher(OneDriveClient client, OneDriveConfig config) {
    this.client = client;
    this.config = config;
  }

  @Override
  public StartResult start(StartContext context) {
    // Start failures are logged and swallowed, so start returns a normal result even when the
    // client did not start.
    try {
      client.start();
    } catch (Exception e) {
      logger.error("Error while starting OneDrive client", e);
    }
    return context.newResult();
  }

  @Override
  public StopResult stop(StopContext context) {
    // As with start, a failure here is only logged and a result is still returned.
    try {
      client.stop();
    } catch (Exception e) {
      logger.error("Error while stopping OneDrive client", e);
    }
    return context.newResult();
  }

  @Override
  public PreFetchResult preFetch(PreFetchContext ctx) {
    if (!config.properties().securityTrimmingProperties().enableSecurityTrimming()) {
      return ctx.newResult();
    }

    // The method reference acts as an Iterable whose spliterator asks getGroups for a fresh
    // iterator over pages of groups; flatMap turns those pages into single groups.
    Iterable<List<ODGroup>> groupsIterable = client::getGroups;
    StreamSupport.stream(groupsIterable.spliterator(), false)
        .flatMap(Collection::stream)
        .forEach(group -> {
          // This type value is what isValid checks in fetch to send the input to the group branch.
          group.addField("type", "group");
          Logging.diagnostics(() -> logger.info("Emitting group access control candidate {}", group.getId()));
          ctx.emitAccessControlCandidate(group.getId(), group.getFields());
        });

    Iterable<List<ODUser>> usersIterable = client::getUsers;
    StreamSupport.stream(usersIterable.spliterator(), false)
        .flatMap(Collection::stream)
        .forEach(user -> {
          // Tagged "user" so fetch takes the user branch and looks up the user's memberships.
          user.addField("type", "user");
          Logging.diagnostics(() -> logger.info("Emitting user access control candidate {}", user.getId()));
          ctx.emitAccessControlCandidate(user.getId(), user.getFields());
        });

    return ctx.newResult();
  }

  /**
   * True only when metadata has a type key whose value equals the given string; a type key mapped
   * to null throws a NullPointerException.
   */
  private boolean isValid(Map<String, Object> metadata, String type) {
    return metadata.containsKey("type") && metadata.get("type").equals(type);
  }

  @Override
  public FetchResult fetch(FetchContext ctx) {
    if (!config.properties().securityTrimmingProperties().enableSecurityTrimming()) {
      return ctx.newResult();
    }

    FetchInput fetchInput = ctx.getFetchInput();
    // Inputs of neither type, for example one whose type is "drive", fall through to the warning
    // and emit nothing.
    if (isValid(fetchInput.getMetadata(), "group")) {
      Logging.diagnostics(() -> logger.info("Emitting group {}", fetchInput));
      ctx.emitGroup(fetchInput.getId(), (String) fetchInput.getMetadata().get("displayName"), AccessControlConstants.AccessControlStoreOperation.ADD_OR_REPLACE);
    } else if (isValid(fetchInput.getMetadata(), "user")) {
      Logging.diagnostics(() -> logger.info("Emitting user {}", fetchInput));
      // Memberships are fetched per user with the same iterator-as-Iterable pattern and flattened
      // into the list of parent ids passed to emitUser.
      Iterable<List<ODMember>> iterable = () -> client.getMemberOf(fetchInput.getId());
      List<String> parents =
          StreamSupport.stream(iterable.spliterator(), false).flatMap(List::stream)
              .map(m -> m.getId()).collect(Collectors.toList());
      // A user with no memberships gets an empty parents array, not null.
      ctx.emitUser(fetchInput.getId(), (String) fetchInput.getMetadata().get("displayName"), AccessControlConstants.AccessControlStoreOperation.ADD_OR_REPLACE, parents.toArray(new String[parents.size()]));
    } else {
      logger.warn("Skipping access control candidate {}", fetchInput);
    }

    return ctx.newResult();
  }
}
