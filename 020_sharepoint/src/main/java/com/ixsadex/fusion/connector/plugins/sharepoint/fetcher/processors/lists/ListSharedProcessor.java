/*
 * Builds the search document for one SharePoint list and hands it to the list's emitter. emitList
 * passes a supplier that calls buildDocument with the list input, the SPList response and the
 * permissions object the list takes its roles from. The document's single ACL entry is that
 * object's aclPermission, the same id AclDocumentEmitter gives the access control node, which ties
 * the list to that node. Fields start as a map converted from the SPList and are then layered in a
 * fixed order (inherited URL, _lw_ fields, URL fields, list fields), so a later put replaces an
 * earlier value under the same key before SharepointUtil normalizes the map.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.lists;

import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.ListContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.AclDocumentEmitter;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.JsonFieldConverter;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListSharedProcessor {

  private static final Logger logger = LoggerFactory.getLogger(ListSharedProcessor.class);

  private final AclDocumentEmitter permissionEmitter;

  @Inject
  public ListSharedProcessor(AclDocumentEmitter permissionEmitter) {
    this.permissionEmitter = permissionEmitter;
  }

  /**
   * The document is passed as a supplier, so building it is left to the emitter rather than done
   * here.
   */
  public void emitList(ListContext listContext) {
    logger.info("Emitting list - url={}", listContext.list().listRelativePath());
    listContext
        .emitter()
        .emitDocument(
            () ->
                buildDocument(
                    listContext.input(),
                    listContext.list(),
                    listContext.currentInheritsRolesFrom()));
  }

  /**
   * The acls list always holds exactly one id: the aclPermission of the object roles are inherited
   * from, which may be the list itself, a web or the site collection.
   */
  private TypedDocument buildDocument(
      ListInput input, SPList list, PermissionsObject inheritsRolesFrom) {
    return TypedDocumentBuilder.builder()
        .id(input.buildDocumentId())
        .parentId(input.parentId())
        .acls(Collections.singletonList(inheritsRolesFrom.aclPermission()))
        .fields(c -> c.merge(buildFields(input, list, inheritsRolesFrom.relativeUrl())))
        .metadata(input.toItemMetadata())
        .build();
  }

  private Map<String, Object> buildFields(
      ListInput listInput, SPList list, String inheritedFromServerUrl) {
    // The converted response is the base map, so any key it already holds can be overwritten by
    // the add* steps below.
    Map<String, Object> metadata = JsonFieldConverter.objectToMap(list);
    // The relative URL of the permission source, for example the list's own path when it has
    // unique assignments or the web's path when it inherits.
    metadata.put("_lw_inherits_from_relative_url", inheritedFromServerUrl);
    addLWFields(listInput, list, metadata);
    addUrlFields(listInput, list, metadata);
    addListFields(listInput, list, metadata);
    return SharepointUtil.getNormalizedMetadata(metadata);
  }

  private void addListFields(ListInput input, SPList list, Map<String, Object> metadata) {
    metadata.put("siteCollectionUrl", input.webInput().siteCollectionURL());
    metadata.put("siteUrl", input.webInput().siteUrl());
    metadata.put("sharepointListBaseType", list.getBaseTypes());
    // Each date is written only when the response field is non-null and SPDate yields a value;
    // otherwise whatever the converted map holds under that key stays.
    Optional.ofNullable(list.created).flatMap(SPDate::date).ifPresent(d -> metadata.put("created", d));
    Optional.ofNullable(list.lastItemModifiedDate).flatMap(SPDate::date).ifPresent(d -> metadata.put("lastItemModifiedDate", d));
    Optional.ofNullable(list.lastItemDeletedDate).flatMap(SPDate::date).ifPresent(d -> metadata.put("lastItemDeletedDate", d));
  }

  private void addLWFields(ListInput listInput, SPList list, Map<String, Object> metadata) {
    // putIfAbsent keeps an object type already present in the converted map and only defaults it
    // to LIST when missing.
    metadata.putIfAbsent("_lw_sp_object_type", SharepointObjectType.LIST.getName());
    // The list guid is written under two keys, and the object identity under both
    // _lw_sharepoint_list_oi_s and _lw_sharepoint_oi below.
    metadata.put("_lw_list_guid_s", list.guid());
    metadata.put("_lw_guid", list.guid());
    metadata.put("_lw_sharepoint_list_oi_s", listInput.objectIdentity());
    metadata.put("_lw_sharepoint_site_collection_oi", listInput.webInput().siteCollectionObjectIdentity());
    metadata.put("_lw_sharepoint_oi", listInput.objectIdentity());
    WebInput webInput = listInput.webInput();
    metadata.put("_lw_web_guid", webInput.webGuid());
    metadata.put("_lw_webapp_url", webInput.webApplication());
    metadata.put("_lw_site_guid", webInput.siteGuid());
    metadata.put("_lw_site_url", webInput.siteUrl());
    metadata.put("_lw_list_guid", listInput.listGuid());
    metadata.put("_lw_site_collection_url", webInput.siteCollectionURL());
    metadata.put("_lw_sharepoint_site_oi", webInput.parentSiteObjectIdentities());
    // Plain concatenation with no separator: a web application value X and a default view URL
    // "/Lists/T/AllItems.aspx" give "X/Lists/T/AllItems.aspx".
    String downloadUrl = String.format("%s%s", webInput.webApplication(), list.defaultViewUrl());
    metadata.put("_lw_download_url", downloadUrl);
  }

  /**
   * The default view and display form URLs are always written, even when null, because
   * String.format renders null as "null"; the template, edit and new form URLs are added only when
   * non-null.
   */
  private void addUrlFields(ListInput listInput, SPList list, Map<String, Object> metadata) {
    String webappUrl = listInput.webInput().webApplication();
    metadata.put("default_view_url", String.format("%s%s", webappUrl, list.defaultViewUrl()));
    metadata.put(
        "default_display_form_url",
        String.format("%s%s", webappUrl, list.defaultDisplayFormUrl()));
    Optional.ofNullable(list.documentTemplateUrl).ifPresent(url -> metadata.put("document_template_url", String.format("%s%s", webappUrl, url)));
    Optional.ofNullable(list.defaultEditFormUrl).ifPresent(url -> metadata.put("default_edit_url", String.format("%s%s", webappUrl, url)));
    Optional.ofNullable(list.defaultNewFormUrl).ifPresent(url -> metadata.put("default_new_form_url", String.format("%s%s", webappUrl, url)));
    // When the response carries a root folder, its server-relative path is stored as given and
    // also prefixed with the web application to form the absolute "url" field.
    Optional.ofNullable(list.rootFolder).ifPresent(d -> {
      metadata.put("serverRelativeUrl", d.serverRelativeUrl);
      metadata.put("url",String.format("%s%s", listInput.webInput().webApplication(), d.serverRelativeUrl));
    });
  }
}
