/*
 * Abstract base for one entry in a page of changes. Jackson deserializes it by the "_ObjectType_"
 * value into a site, web, list, item, group, user or token subclass. Each subclass turns itself
 * into Identifiable records through identifiable. ChangesProcessor calls that once per reduced
 * event and routes the results to delete or candidate emission. It also reads the public
 * changeToken field from the last entry of each page to page forward.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.changes;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.adapters.SPChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ChangeToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.event.ChangeGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.event.ChangeItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.event.ChangeList;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.event.ChangeSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.event.ChangeUser;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.event.ChangeWeb;

import java.util.List;
import java.util.Optional;

/**
 * EXISTING_PROPERTY with visible=true picks the subclass from "_ObjectType_" and still leaves that
 * property in the JSON for normal binding.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "_ObjectType_",
        visible = true)
@JsonSubTypes({
        // For example, an entry whose "_ObjectType_" is "SP.ChangeList" becomes a ChangeList.
        @JsonSubTypes.Type(value = ChangeSite.class, name = "SP.ChangeSite"),
        @JsonSubTypes.Type(value = ChangeWeb.class, name = "SP.ChangeWeb"),
        @JsonSubTypes.Type(value = ChangeList.class, name = "SP.ChangeList"),
        @JsonSubTypes.Type(value = ChangeItem.class, name = "SP.ChangeItem"),
        @JsonSubTypes.Type(value = ChangeGroup.class, name = "SP.ChangeGroup"),
        @JsonSubTypes.Type(value = ChangeUser.class, name = "SP.ChangeUser"),
        @JsonSubTypes.Type(value = ChangeToken.class, name = "SP.ChangeToken")
})
public abstract class ChangeItemsTypes extends ObjectType implements EventContext {

    // Shared exception constants for subclasses, one each for an invalid site, web and list ID.
    public static final SharepointRuntimeException INVALID_SITE = new SharepointRuntimeException("Invalid site ID");
    public static final SharepointRuntimeException INVALID_WEB = new SharepointRuntimeException("Invalid web ID");
    public static final SharepointRuntimeException INVALID_LIST = new SharepointRuntimeException("Invalid list ID");

    public ChangeToken changeToken;

    public SPChangeType changeType;

    public SPDate time;

    protected ChangeItemsTypes() {
    }

    // ChangesProcessor emits TypedDelete results as deletes and TypedCandidate results as
    // candidates, and drops any other Identifiable.
    public abstract List<Identifiable> identifiable(CheckPointInput checkPointInput, Optional<String> jobRunId);

    @Override
    public TypedCandidate candidate() {
        return null;
    }
}
