/*
 * Builds and emits the search document for one SharePoint list; both the crawl and the incremental
 * list processors call it with a ListContext. emitList passes the emitter a supplier, so the
 * document is built only when the emitter invokes it. The document's ACLs come from the config and
 * the inherited permissions object, and its metadata comes from the input. Its fields start as the
 * list converted to a map, are overlaid by connector, URL and list fields in that order, and are
 * then normalized.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.lists;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.ListContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.AclDocumentEmitter;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonFieldConverter;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListSharedProcessor {

  private static final String CONCATENATED_FORMAT = "%s%s";

  private final AclDocumentEmitter permissionEmitter;
  private final SharepointConfig config;

  @Inject
  public ListSharedProcessor(final AclDocumentEmitter permissionEmitter,
      final SharepointConfig config) {
    this.permissionEmitter = permissionEmitter;
    this.config = config;
  }

  public void emitList(final ListContext listContext) {
    log.info("Emitting list - url={}", listContext.list().listRelativePath());

    // The lambda reads input, list and permissions from the context when the emitter calls it, not
    // at this point.
    listContext.emitter().emitDocument(() -> buildDocument(
        listContext.input(),
        listContext.list(),
        listContext.currentInheritsRolesFrom()
    ));
  }
  
  private TypedDocument buildDocument(final ListInput input, final SPList list, final PermissionsObject inheritsRolesFrom) {
    return TypedDocumentBuilder.builder()
      .id(input.buildDocumentId())
      .parentId(input.parentId())
      .acls(SharepointUtil.buildAcls(config, inheritsRolesFrom))
      .fields(c-> c.merge(buildFields(input, list, inheritsRolesFrom.relativeUrl())))
      .metadata(input.toItemMetadata())
      .build();
  }

  /**
   * The converted list map is the base, so each put below replaces any converted value under the
   * same key. The inherited-from relative URL of the permissions object is stored before the other
   * groups of fields are added.
   */
  private Map<String, Object> buildFields(final ListInput listInput, final SPList list, final String inheritedFromServerUrl) {
    final Map<String, Object> metadata = JsonFieldConverter.objectToMap(list);
    metadata.put("_lw_inherits_from_relative_url", inheritedFromServerUrl);

    addLWFields(listInput, list, metadata);
    addUrlFields(listInput, list, metadata);
    addListFields(listInput, list, metadata);

    return SharepointUtil.getNormalizedMetadata(metadata);
  }

  /**
   * Each date is written only when its SPDate is present and yields a date; otherwise this step
   * writes nothing under that key.
   */
  private void addListFields(final ListInput input, final SPList list, final Map<String, Object> metadata) {
    metadata.put("siteCollectionUrl", input.webInput().siteCollectionURL());
    metadata.put("siteUrl", input.webInput().siteUrl());
    metadata.put("sharepointListBaseType", list.getBaseTypes());
    Optional.ofNullable(list.created)
        .flatMap(SPDate::date)
        .ifPresent(d -> metadata.put("created", d));
    Optional.ofNullable(list.lastItemModifiedDate)
        .flatMap(SPDate::date)
        .ifPresent(d -> metadata.put("lastItemModifiedDate", d));
    Optional.ofNullable(list.lastItemDeletedDate)
        .flatMap(SPDate::date)
        .ifPresent(d -> metadata.put("lastItemDeletedDate", d));
  }

  /**
   * The list GUID is written under two keys and the input's object identity under two keys, so
   * both spellings carry the same value.
   */
  private void addLWFields(final ListInput listInput, final SPList list, final Map<String, Object> metadata) {

    // putIfAbsent keeps any object type value that the list conversion already produced; only a
    // missing key gets the list type name.
    metadata.putIfAbsent("_lw_sp_object_type", SharepointObjectType.LIST.getName());
    metadata.put("_lw_list_guid_s", list.guid());
    metadata.put("_lw_guid", list.guid());
    metadata.put("_lw_sharepoint_list_oi_s", listInput.objectIdentity());

    // get the other identities
    metadata.put("_lw_sharepoint_site_collection_oi", listInput.webInput().siteCollectionObjectIdentity());
    metadata.put("_lw_sharepoint_oi", listInput.objectIdentity());

    // Add common web parameters
    final WebInput webInput = listInput.webInput();
    metadata.put("_lw_web_guid", webInput.webGuid());
    metadata.put("_lw_webapp_url", webInput.webApplication());
    metadata.put("_lw_site_guid", webInput.siteGuid());
    metadata.put("_lw_site_url", webInput.siteUrl());
    // This value comes from the input, while the two GUID keys above come from the fetched list.
    metadata.put("_lw_list_guid", listInput.listGuid());

    metadata.put("_lw_site_collection_url", webInput.siteCollectionURL());
    metadata.put("_lw_sharepoint_site_oi", webInput.parentSiteObjectIdentities());

    // Yields the same value as "default_view_url" written in addUrlFields.
    final var downloadUrl = String.format(CONCATENATED_FORMAT, webInput.webApplication(), list.defaultViewUrl());
    metadata.put("_lw_download_url", downloadUrl);
  }

  /**
   * The default view and display form URLs are always written. The template, edit and new form
   * URLs are written only when the list has them.
   */
  private void addUrlFields(final ListInput listInput, final SPList list, final Map<String, Object> metadata) {
    final String webappUrl = listInput.webInput().webApplication();

    // rewrite the url fields as strings with webapp + relative url
    metadata.put("default_view_url", String.format(CONCATENATED_FORMAT, webappUrl, list.defaultViewUrl()));
    metadata.put("default_display_form_url", String.format(CONCATENATED_FORMAT, webappUrl, list.defaultDisplayFormUrl()));
    Optional.ofNullable(list.documentTemplateUrl)
        .ifPresent(url -> metadata.put("document_template_url", String.format(CONCATENATED_FORMAT, webappUrl, url)));
    Optional.ofNullable(list.defaultEditFormUrl)
        .ifPresent(url -> metadata.put("default_edit_url", String.format(CONCATENATED_FORMAT, webappUrl, url)));
    Optional.ofNullable(list.defaultNewFormUrl)
        .ifPresent(url -> metadata.put("default_new_form_url", String.format(CONCATENATED_FORMAT, webappUrl, url)));

    // When the list has a root folder, both its relative path and its absolute URL on the web
    // application are stored.
    Optional.ofNullable(list.rootFolder).ifPresent(d -> {
      metadata.put("serverRelativeUrl", d.serverRelativeUrl);
      metadata.put("url", String.format(CONCATENATED_FORMAT, listInput.webInput().webApplication(), d.serverRelativeUrl));
    });
  }
}
