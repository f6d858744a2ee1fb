/*
 * Fetches the SharePoint groups of one site collection and hands each one to GroupSharedProcessor,
 * which builds and emits its access-control document. The object-type filter is parsed once from
 * configuration in the constructor. Groups are fetched only when that filter is empty or names
 * GROUP, and only under app-only authentication. Client failures become an error on the input
 * rather than an exception, so process always returns a result.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.acls;

import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.input.acls.GroupPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupPageProcessor extends Processor<GroupPageCrawlInput> {

  private static final Logger logger = LoggerFactory.getLogger(GroupPageProcessor.class);

  private final ACLsClient acLsClient;
  /**
   * Parsed once from configuration; an empty set means no filter, so every type counts as
   * included.
   */
  private final Set<SharepointObjectType> includedObjectTypes;
  private final SharepointConfig sharepointConfig;
  private final GroupSharedProcessor groupSharedProcessor;
  private final AuthChecker authChecker;

  @Inject
  public GroupPageProcessor(ACLsClient acLsClient,
      SharepointConfig sharepointConfig,
      GroupSharedProcessor groupSharedProcessor,
      AuthChecker authChecker) {
    this.acLsClient = acLsClient;
    this.authChecker = authChecker;
    this.sharepointConfig = sharepointConfig;
    this.groupSharedProcessor = groupSharedProcessor;
    includedObjectTypes = new HashSet<>();
    for (String includedType : getIncludedTypes()) {
      // Names are upper-cased to match the enum constants, so "group" and "Group" both map to
      // GROUP; a name with no matching constant makes valueOf throw IllegalArgumentException, and
      // construction fails.
      includedObjectTypes.add(SharepointObjectType.valueOf(StringUtils.upperCase(includedType)));
    }
  }

  @Override
  public FetchResult process(TypedEmitter ctx, GroupPageCrawlInput input) {
    try {
      logger.trace("Processing input.id={}", input.inputId());
      emitGroups(ctx, input);
    } catch (SharePointClientException e) {
      logger.error("Problem while retrieving the groups and users for siteCollection {}, input={}",
          input.siteCollectionUrl(), input, e);
      ctx.emitError(input, ErrorText.of(e));
    }

    return ctx.newResult();
  }

  private List<String> getIncludedTypes() {
    // A missing list is read as empty, which the constructor turns into an empty filter.
    return sharepointConfig.properties().includedObjectTypes() == null ? Collections.emptyList() :
        sharepointConfig.properties().includedObjectTypes();
  }

  private void emitGroups(TypedEmitter ctx,
      GroupPageCrawlInput input) throws SharePointClientException {
    if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.GROUP)) {
      // Groups are only loaded this way with app-only authentication
      if (authChecker.isAppOnlyAuth()) {
        List<SharepointGroup> sharepointGroups = acLsClient.getGroups(input.siteCollectionUrl());
        for (SharepointGroup group : sharepointGroups) {
          logger.info("Adding a sharepointGroup: {}", group);
          groupSharedProcessor.indexSharepointGroup(ctx, input.siteCollectionObjectIdentity(), group);
        }
      }
    }
  }
}
