/*
 * Re-indexes one SharePoint group named by a change. It fetches the group through ACLsClient using
 * the checkpoint's site collection URL and the input's group ID. It then hands the group, with the
 * site collection's object identity, to GroupSharedProcessor. Client failures become an emitted
 * error for the input, while a group that no longer exists is only logged.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.changes;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.acls.GroupSharedProcessor;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.changes.GroupChangeInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointGroup;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GroupChangeProcessor extends Processor<GroupChangeInput> {

    private final ACLsClient acLsClient;
    private final GroupSharedProcessor groupSharedProcessor;

    @Inject
    public GroupChangeProcessor(ACLsClient acLsClient, GroupSharedProcessor groupSharedProcessor) {
        this.acLsClient = acLsClient;
        this.groupSharedProcessor = groupSharedProcessor;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, GroupChangeInput input) {
        // The catch limits a client failure to this input: the error is emitted and a normal
        // result is still returned.
        try {
            processGroup(ctx, input);
        } catch (SharePointClientException e) {
            log.error("Problem getting group change url={}, input={}", input.siteCollectionPath(), input, e);
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    public void processGroup(TypedEmitter ctx, GroupChangeInput input) throws SharePointClientException {
        final CheckPointInput checkPointInput = input.checkPointInput();
        Optional<SharepointGroup> group = acLsClient.getGroup(checkPointInput.siteCollectionUrl(), input.groupId());
        // A missing group ends the method without any delete or error being emitted.
        if (!group.isPresent()) {
            log.error("Could not find group with ID " + input.groupId() + " in site collection " + checkPointInput.siteCollectionUrl());
            return;
        }
        // GroupSharedProcessor emits the group's documents itself, through the same emitter.
        groupSharedProcessor.indexSharepointGroup(ctx, checkPointInput.siteCollectionObjectIdentity(), group.get());
    }
}
