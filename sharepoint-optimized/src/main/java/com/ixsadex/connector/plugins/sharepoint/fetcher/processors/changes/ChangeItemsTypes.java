/*
 * Abstract base for one entry in a SharePoint change collection. Jackson picks the concrete
 * subclass from the "_ObjectType_" value, such as "SP.ChangeItem" to ChangeItem. Each subclass
 * turns its event into identifiable messages through identifiable, given the checkpoint input and
 * an optional run id. logDeleteWithoutRunId lets subclasses record a loss line when a delete event
 * arrives without a run id.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.helper.LossReason;
import com.ixsadex.connector.plugins.sharepoint.helper.SharepointLogLines;
import com.ixsadex.connector.plugins.sharepoint.helper.SiteUrls;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPChangeType;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ChangeToken;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeGroup;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeItem;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeList;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeSite;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeUser;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeWeb;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EXISTING_PROPERTY with visible set keeps "_ObjectType_" as a normal field after the type is
 * resolved, so the base ObjectType can still read it.
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  include = JsonTypeInfo.As.EXISTING_PROPERTY,
  property = "_ObjectType_",
  visible = true
)
@JsonSubTypes({
  @JsonSubTypes.Type(value = ChangeSite.class, name = "SP.ChangeSite"),
  @JsonSubTypes.Type(value = ChangeWeb.class, name = "SP.ChangeWeb"),
  @JsonSubTypes.Type(value = ChangeList.class, name = "SP.ChangeList"),
  @JsonSubTypes.Type(value = ChangeItem.class, name = "SP.ChangeItem"),
  @JsonSubTypes.Type(value = ChangeGroup.class, name = "SP.ChangeGroup"),
  @JsonSubTypes.Type(value = ChangeUser.class, name = "SP.ChangeUser"),
  @JsonSubTypes.Type(value = ChangeToken.class, name = "SP.ChangeToken")})
public abstract class ChangeItemsTypes extends ObjectType implements EventContext {

  private static final Logger LOG = LoggerFactory.getLogger(ChangeItemsTypes.class);

  // Shared instances: the stack trace each one carries was captured when this class was
  // initialised, not where it is thrown.
  public static final SharepointRuntimeException INVALID_SITE = new SharepointRuntimeException("Invalid site ID");
  public static final SharepointRuntimeException INVALID_WEB = new SharepointRuntimeException("Invalid web ID");
  public static final SharepointRuntimeException INVALID_LIST = new SharepointRuntimeException("Invalid list ID");

  // Public and filled by Jackson straight from the change response.
  public ChangeToken changeToken;
  public SPChangeType changeType;
  public SPDate time;

  protected ChangeItemsTypes() {
  }

  @Override
  public TypedCandidate candidate() {
    return null;
  }

  public abstract List<Identifiable> identifiable(CheckPointInput input, Optional<String> jobRunId);

  // Writes a DELETE_EVENT_NO_RUN_ID loss line with an explicitly empty run id. The item is added
  // only when itemId is non-null, so list-level deletes log without one. Any runtime failure is
  // logged at debug and swallowed so delete handling carries on.
  protected static void logDeleteWithoutRunId(CheckPointInput input, String listId, Integer itemId) {
    try {
      SharepointLogLines.Loss loss =
        SharepointLogLines.loss(LossReason.DELETE_EVENT_NO_RUN_ID, listId,
          SiteUrls.siteCollectionUrl(input)).runId(Optional.empty());
      if (itemId != null) {
        loss.item(String.valueOf(itemId));
      }
      loss.log(LOG);
    } catch (RuntimeException re) {
      // swallow the exception, it's best-effort
      LOG.debug("Could not write the delete loss line", re);
    }
  }
}
