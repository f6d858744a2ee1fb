package com.ixsadex.fusion.connector.plugins.onedrive.fetcher;

import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.DISPLAY_NAME;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.GROUP_TYPE;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.USER_TYPE;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroup;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlFetcher;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlConstants.AccessControlStoreOperation;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.config.OneDriveConfig;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an access control fetcher which uses graph APIs to fetch OneDrive. The class emits groups and
 * users with types defined in {@link com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants}.
 * The type is needed to specify the entity.
 *
 * <pre>
 * {
 *   "group" : "32f99147-822f-4ce2-8def-3f5f900dbb01",
 *   "type" : "group"
 * }
 * </pre>
 * and
 * <pre>
 * {
 *    "user" : "xyz",
 *    "type" : "user"
 * }
 * </pre>
 * @see com.microsoft.graph.models.extensions.User
 * @see com.microsoft.graph.models.extensions.Group
 */
public class OneDriveAccessControlFetcher implements AccessControlFetcher {
  private static final Logger logger = LoggerFactory.getLogger(OneDriveAccessControlFetcher.class);

  private final OneDriveClient client;
  private final OneDriveConfig config;

  @Inject
  public OneDriveAccessControlFetcher(OneDriveClient client, OneDriveConfig config) {
    this.client = client;
    this.config = config;
  }

  @Override
  public StartResult start(StartContext context) {
    return context.newResult();
  }

  @Override
  public StopResult stop(StopContext context) {
    try {
      // Failures while stopping the client are only logged, so stop always returns a result.
      client.stop();
    } catch (Exception e) {
      logger.error("Error while stopping OneDrive client", e);
    }
    return context.newResult();
  }

  @Override
  public PreFetchResult preFetch(PreFetchContext ctx) {
    // stop execution if security trimming is disabled
    if (!config.properties().securityTrimmingProperties().enableSecurityTrimming()) {
      // With security trimming disabled, no candidates are emitted at all.
      return ctx.newResult();
    }

    // iterate over each and every group and emit them
    final Iterable<MsGraphGroup> groupsIterable = client::getGroups;
    // Each call to spliterator() on this Iterable calls client.getGroups again. The stream is
    // sequential, so groups are emitted in the order the client returns them.
    StreamSupport.stream(groupsIterable.spliterator(), false).forEach(group -> {
      // fetch() decides between group and user by this "type" field, so the value must equal
      // GROUP_TYPE exactly.
      group.addField("type", GROUP_TYPE);
      Logging.diagnostics(() -> logger.info("Emitting group access control candidate {}", group.getId()));
      ctx.emitCandidate(group.getId(), group.getFields());
    });


    // iterate over each and every user and emit them
    final Iterable<MsGraphUser> usersIterable = client::getUsers;
    // Users are emitted only after every group has been emitted.
    StreamSupport.stream(usersIterable.spliterator(), false).forEach(user -> {
      // fetch() matches this value against USER_TYPE. A user without it would be logged and
      // skipped there.
      user.addField("type", USER_TYPE);
      Logging.diagnostics(() -> logger.info("Emitting user access control candidate {}", user.getId()));
      ctx.emitCandidate(user.getId(), user.getFields());
    });

    return ctx.newResult();
  }

  /**
   * Small checker method to verify if the type key is present with the given value
   *
   * @param metadata
   *     Metadata from content item
   * @param type
   *     type to be checked
   *
   * @return true if the key matches
   */
  private boolean isValid(Map<String, Object> metadata, String type) {
    // Returns false when the "type" key is absent. The comparison is exact and case-sensitive. The
    // key must match the literal written in preFetch.
    return metadata.containsKey("type") && metadata.get("type").equals(type);
  }

  /**
   * Set and add permissions to the user or the group
   * {@inheritDoc}
   */
  @Override
  public FetchResult fetch(FetchContext ctx) {
    // if security trimming is disabled - stop execution
    if (!config.properties().securityTrimmingProperties().enableSecurityTrimming()) {
      // This check repeats the one in preFetch, so candidates emitted earlier produce nothing if
      // trimming is now disabled.
      return ctx.newResult();
    }

    final FetchInput fetchInput = ctx.getFetchInput();

    if (isValid(fetchInput.getMetadata(), GROUP_TYPE)) {
      Logging.diagnostics(() -> logger.info("Emitting group {}", fetchInput));
      // The display name is read from the candidate's metadata. If the key is absent, the name is
      // null.
      ctx.emitGroup(fetchInput.getId(), (String) fetchInput.getMetadata().get(DISPLAY_NAME),
          AccessControlStoreOperation.ADD_OR_REPLACE);
    } else if (isValid(fetchInput.getMetadata(), USER_TYPE)) {
      Logging.diagnostics(() -> logger.info("Emitting user {}", fetchInput));

      // fetch member of
      final Iterable<MsGraphMember> iterable = () -> client.getMemberOf(fetchInput.getId());
      // Parents holds the IDs of every entry getMemberOf returns. A user with no memberships gets
      // an empty list. ADD_OR_REPLACE then stores the user with no parents.
      final List<String> parents = StreamSupport.stream(iterable.spliterator(), false)
          .map(MsGraphMember::getId)
          .collect(Collectors.toList());

      // emit user with active memberships
      ctx.emitUser(fetchInput.getId(), (String) fetchInput.getMetadata().get(DISPLAY_NAME),
          AccessControlStoreOperation.ADD_OR_REPLACE, parents);
    } else {
      // Candidates whose type matches neither value are skipped, and a normal result is still
      // returned.
      logger.warn("Skipping access control candidate {}", fetchInput);
    }

    return ctx.newResult();
  }
}
