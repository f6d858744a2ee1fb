/*
 * Handles a changed SharePoint group: when ACL fetching is enabled, the group is loaded by id from
 * the input's site collection and handed to GroupSharedProcessor for indexing under the site
 * collection's object identity. A SharePointClientException from this work is logged and emitted
 * as an error on the input; in every path process returns the emitter's new result.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.acls.GroupSharedProcessor;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.GroupChangeInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GroupChangeProcessor extends Processor<GroupChangeInput> {

    private final ACLsClient acLsClient;
    private final GroupSharedProcessor groupSharedProcessor;
    private final SharepointConfig config;
    private final boolean aclFetchingEnabled;

    @Inject
    public GroupChangeProcessor(ACLsClient acLsClient,
                                GroupSharedProcessor groupSharedProcessor,
                                SharepointConfig config
    ) {
        this.acLsClient = acLsClient;
        this.groupSharedProcessor = groupSharedProcessor;
        this.config = config;
        // Computed once at construction; when false, processGroup does nothing.
        this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);
    }

    @Override
    public FetchResult process(TypedEmitter ctx, GroupChangeInput input) {
        try {
        // Only SharePointClientException is caught here; any other exception leaves process
        // uncaught.
        processGroup(ctx, input);
        } catch (SharePointClientException e) {
            log.error("Problem getting group change url={}, input={}", input.siteCollectionPath(), input, e);
            ctx.emitError(input,ErrorText.of(e));
        }
        return ctx.newResult();
    }



    public void processGroup(TypedEmitter ctx, GroupChangeInput input) throws SharePointClientException {
        if (!aclFetchingEnabled) {
            // With ACL fetching disabled the input yields no output and no error.
            return;
        }
        CheckPointInput checkPointInput = input.checkPointInput();
        Optional<SharepointGroup> group = acLsClient.getGroup(checkPointInput.siteCollectionUrl(), input.groupId());
        // A group that cannot be found is only logged; no error is emitted, so the input ends with
        // no output.
        if (group.isEmpty()) {
            log.error("Could not find group with ID " + input.groupId() + " in site collection "
                    + checkPointInput.siteCollectionUrl());
            return;
        }
        groupSharedProcessor.indexSharepointGroup(ctx,checkPointInput.siteCollectionObjectIdentity(), group.get());
    }


}
