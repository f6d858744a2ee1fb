/*
 * Describes a page of SharePoint list items and derives each item's document id and links from the
 * owning list and its web. Every default method reaches the web through listInput(), so the list
 * input and its web input must be set.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.items;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

public interface ListItemPageInput extends SharePointInput {
  ListInput listInput();
  String inheritsRolesFrom();
  String inheritsRolesFromUrl();
  String defaultDisplayFormUrl();
  String listRelativePath();

  default WebInput webInput () { return listInput().webInput(); }

  /**
   * Joins the web application's hostname, webAppId(), site, web and list GUIDs and the item id, so
   * item 7 gives an id ending in _7.
   */
  default String buildDocumentId(long itemId) {
    final String hostname = SharePointURIs.getHostname(listInput().webInput().webApplication());
    return String.format("list-item_%s_%s_%s_%s_%s_%s",
      hostname,
      webAppId(),
      listInput().webInput().siteGuid(),
      listInput().webInput().webGuid(),
      listInput().listGuid(),
      itemId);
  }

  default String viewUrl (final ListItem item) {
    return defaultDisplayFormUrl() + "?ID=" + item.spId().longValue();
  }

  /**
   * Items with a fileRef get a link from the web application plus that server-relative path; the
   * rest use the display form with ?ID=.
   */
  default String url (final ListItem item) {
    if (!Strings.isNullOrEmpty(item.fileRef)) {
      return webInput().webApplication() + item.fileRef;
    } else {
      return viewUrl(item);
    }
  }
}
