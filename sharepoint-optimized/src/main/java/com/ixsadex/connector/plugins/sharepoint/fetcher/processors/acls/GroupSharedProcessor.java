/*
 * Turns one SharePoint group and its members into a graph access-control document. Members are
 * mapped to principal strings that become the inbound edges, and the group's formatted id becomes
 * the single outbound edge and its own ACL value. The document is handed to the emitter as a
 * lambda built by accessControl. GroupPageProcessor and UserPageProcessor both call
 * indexSharepointGroup.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.acls;

import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupSharedProcessor {

  private static final Logger logger = LoggerFactory.getLogger(GroupSharedProcessor.class);

  public void indexSharepointGroup(TypedEmitter ctx, String siteCollectionObjectIdentity,
      SharepointGroup group) {

    List<String> users = group.getUsers()
        .stream()
        .filter(user -> user.getLoginName() != null || user.getTitle() != null)
        .flatMap(user -> {
          // Members matched as all-access groups expand to several principals; every other member
          // yields one, taken from its login name or, when that is blank, its title.
          if (SharepointUtil.isGroupWithAllAccessUsers(user.getLoginName())) {
            return SharepointUtil.allAccessPrincipals(user.getLoginName()).stream();
          }
          String userNameToUse = StringUtils.defaultIfBlank(user.getLoginName(), user.getTitle());
          return Stream.of(SharepointUtil.formatLoginName(userNameToUse));
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    String formattedGroupId = SharepointUtil.formatSharepointGroupObjectGuid(siteCollectionObjectIdentity,
        group.getObjectId().intValue());

    Map<String, Object> fields = new HashMap<>();

    // The inbound edges are this same list instance, not a copy.
    List<String> inbound = users;
    List<String> outbound = new ArrayList<>();
    outbound.add(formattedGroupId);

    fields.put("_lw_acl_ss", Arrays.asList(formattedGroupId));
    fields.put("type_s", "sharepointGroup");
    fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
    fields.put("_lw_document_type_s", "aclDocument");
    fields.put("uid_s", formattedGroupId);

    // A label is set only for a non-blank group login name, so unnamed groups carry no label_s.
    if (StringUtils.isNotBlank(group.getLoginName())) {
      fields.put("label_s", group.getLoginName());
    }

    logger.info("Emit sharepointGroup {}", formattedGroupId);
    ctx.emitGraphAccessControl(() -> accessControl(formattedGroupId, inbound, outbound, fields));
  }

  private static final List<String> DELETE_MATCH_KEYS = List.of("_lw_acl_ss", "type_s");

  public static TypedGraphAccessControl accessControl(String inputId, List<String> inbounds, List<String> outbounds, Map<String, Object> fields) {
    return new TypedGraphAccessControl() {

      @Override
      public String getId() {
        return inputId;
      }

      @Override
      public Consumer<MapBuilder> fields() {
        return c -> c.merge(fields);
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        // Metadata is rebuilt on each call from those DELETE_MATCH_KEYS present in fields. For a
        // group document both are present, giving _lw_acl_ss=[groupId] and type_s=sharepointGroup;
        // any key missing from fields is left out.
        Map<String, Object> deleteMatchFields = new HashMap<>();

        for (String key : DELETE_MATCH_KEYS) {
          if (fields.containsKey(key)) {
            deleteMatchFields.put(key, fields.get(key));
          }
        }
        return c -> c.merge(deleteMatchFields);
      }

      @Override
      public List<String> inbounds() {
        return inbounds;
      }

      @Override
      public List<String> outbounds() {
        return outbounds;
      }
    };
  }

}
