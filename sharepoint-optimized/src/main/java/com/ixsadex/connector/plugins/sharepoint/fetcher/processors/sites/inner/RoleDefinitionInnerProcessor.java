/*
 * Turns a site collection's role definitions into access-control graph entries, but only when the
 * configured set of included object types is empty or contains ROLE_DEFINITION. The constructor
 * parses the configured type names once into an enum set, and emitRoleDefinition checks that set
 * before delegating to emitRoleDefinitions. emitRoleDefinitions builds a field map for each
 * definition and passes the emitter a supplier. That supplier calls accessControl, which wraps the
 * identity, edge lists and fields in an anonymous TypedGraphAccessControl.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites.inner;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.role.RoleDefinition;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleDefinitionInnerProcessor {
  private static final Logger logger = LoggerFactory.getLogger(RoleDefinitionInnerProcessor.class);

  private final SharepointConfig sharepointConfig;
  private final Set<SharepointObjectType> includedObjectTypes;

  @Inject
  public RoleDefinitionInnerProcessor(SharepointConfig sharepointConfig) {
    this.sharepointConfig = sharepointConfig;
    // Each name is upper-cased before the enum lookup, so "role_definition" matches
    // ROLE_DEFINITION; a name with no matching constant makes Enum.valueOf throw
    // IllegalArgumentException, so construction fails.
    this.includedObjectTypes = new HashSet<>();
    for (String includedType : getIncludedTypes()) {
      this.includedObjectTypes.add(SharepointObjectType.valueOf(StringUtils.upperCase(includedType)));
    }
  }

  private List<String> getIncludedTypes() {
    // A missing list is treated as empty, and an empty set means no type filtering in
    // emitRoleDefinition.
    return sharepointConfig.properties().includedObjectTypes() == null ? Collections.emptyList() : sharepointConfig.properties().includedObjectTypes();
  }

  public void emitRoleDefinition(TypedEmitter ctx,
      String siteCollectionOI,
      List<RoleDefinition> roleDefinitionList) {
    // An empty set means every type is included.
    if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ROLE_DEFINITION)) {
      emitRoleDefinitions(ctx, siteCollectionOI, roleDefinitionList);
    }
  }

  /**
   * Applies no type filter itself, so calling it directly emits regardless of configuration.
   */
  public void emitRoleDefinitions(TypedEmitter ctx, String siteCollectionObjectIdentity, List<RoleDefinition> roleDefinitions) {
    for (RoleDefinition roleDefinition : roleDefinitions) {
      // For example, site collection identity "sc1" and spId 7 give "sc1:rdef:7"; the same value
      // is reused as ACL entry, object identity and uid.
      String roleDefOi = siteCollectionObjectIdentity + ":rdef:" + roleDefinition.spId;
      String description = roleDefinition.description;
      Map<String, Object> fields = new HashMap<>();
      fields.put("_lw_acl_ss", Arrays.asList(roleDefOi));
      fields.put("type_s", SharepointObjectType.ROLE_DEFINITION.getName());
      fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
      fields.put("_lw_sharepoint_oi_s", roleDefOi);
      fields.put("_lw_document_type_s", "aclDocument");
      fields.put("uid_s", roleDefOi);
      // Blank descriptions are left out rather than stored as empty values.
      if (StringUtils.isNotBlank(description)) {
        fields.put("description_s", description);
      }
      // The identity and field map are captured by the supplier; the two new empty lists mean the
      // entry has no inbound or outbound edges.
      ctx.emitGraphAccessControl(() -> accessControl(roleDefOi, new ArrayList<>(), new ArrayList<>(), fields));
    }
  }

  /**
   * The returned object hands back the given lists and map themselves, so later changes to them
   * are visible through it.
   */
  public static TypedGraphAccessControl accessControl(String inputId, List<String> inbounds, List<String> outbounds, Map<String, Object> fields) {
    return new TypedGraphAccessControl() {
      @Override
      public String getId() {
        return inputId;
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        // Ignores the builder, so no metadata is added.
        return c -> Collections.emptyMap();
      }

      @Override
      public Consumer<MapBuilder> fields() {
        // Merges the captured field map into the builder each time the consumer runs.
        return c -> c.merge(fields);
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
