/*
 * Emits one access-control document per SharePoint group of a site collection, but only when
 * groups pass the configured type filter and the connector authenticates app-only. The constructor
 * turns the configured type names into an enum set once. process calls emitGroups, which fetches
 * the groups through ACLsClient and hands each one to GroupSharedProcessor to build and emit. A
 * client failure becomes an error emitted for the input instead of an exception, and process
 * returns the emitter's new result either way.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.acls;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.acls.GroupPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class GroupPageProcessor extends Processor<GroupPageCrawlInput> {
    private final ACLsClient acLsClient;
    /**
     * Filled once in the constructor and not changed afterwards; an empty set means no filter, so
     * every object type counts as included.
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

        this.includedObjectTypes = new HashSet<>();
        // Each name is upper-cased before SharepointObjectType.valueOf, so a configured "group"
        // becomes GROUP; a name with no matching constant makes valueOf throw
        // IllegalArgumentException, and construction fails.
        for (String includedType : getIncludedTypes()) {
            includedObjectTypes.add(SharepointObjectType.valueOf(StringUtils.upperCase(includedType)));
        }
    }

    @Override
    public FetchResult process(TypedEmitter ctx, GroupPageCrawlInput input) {
        try {
            log.trace("Processing input.id={}", input.inputId());
            emitGroups(ctx, input);
        } catch (SharePointClientException e) {
            log.error("Problem while retrieving the groups and users for siteCollection {}, input={}", input.siteCollectionUrl(), input, e);
            // Only SharePointClientException is caught; it is emitted as an error on this input
            // and control falls through to return a result.
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    /**
     * A null includedObjectTypes list is read as empty, which the filter in emitGroups treats as
     * include everything.
     */
    private List<String> getIncludedTypes() {
        return sharepointConfig.properties().includedObjectTypes() == null ? Collections.emptyList() :
                sharepointConfig.properties().includedObjectTypes();
    }


    private void emitGroups(TypedEmitter ctx, GroupPageCrawlInput input)
            throws SharePointClientException {

        // Groups are skipped entirely when a non-empty filter leaves GROUP out, e.g. a
        // configuration of ["user"].
        if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.GROUP)) {
            // Without app-only authentication nothing is fetched and the method emits nothing.
            if (authChecker.isAppOnlyAuth()) {
                List<SharepointGroup> sharepointGroups = acLsClient.getGroups(input.siteCollectionUrl());

                for (SharepointGroup group : sharepointGroups) {
                    log.info("Adding a sharepointGroup: {}", group);
                    groupSharedProcessor.indexSharepointGroup(ctx, input.siteCollectionObjectIdentity(), group);
                }
            }
        }
    }
}
