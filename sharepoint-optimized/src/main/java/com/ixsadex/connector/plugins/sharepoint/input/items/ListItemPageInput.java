/*
 * Places a page of list items under its list and web. It turns an item's id, plus the chain of
 * host, web application, site, web and list identifiers, into a document id and a link.
 */
package com.ixsadex.connector.plugins.sharepoint.input.items;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

public interface ListItemPageInput extends SharePointInput {

  ListInput listInput();

  String inheritsRolesFrom();

  String inheritsRolesFromUrl();

  String defaultDisplayFormUrl();

  String listRelativePath();

  default WebInput webInput() {
    return listInput().webInput();
  }

  /**
   * Item 7 yields list-item_<host>_<webAppId>_<site>_<web>_<list>_7.
   */
  default String buildDocumentId(long itemId) {
    String hostname = SharePointURIs.getHostname(listInput().webInput().webApplication());

    return String.format("list-item_%s_%s_%s_%s_%s_%s", hostname, webAppId(),
        listInput().webInput().siteGuid(), listInput().webInput().webGuid(), listInput().listGuid(), itemId);
  }

  default String viewUrl(ListItem item) {
    return defaultDisplayFormUrl() + "?ID=" + item.spId().longValue();
  }

  /**
   * A non-empty fileRef is appended directly to the web application URL; otherwise the display
   * form is used, so item 42 gets that form URL plus ?ID=42.
   */
  default String url(ListItem item) {
    if (!Strings.isNullOrEmpty(item.fileRef)) {
      return webInput().webApplication() + item.fileRef;
    }

    return viewUrl(item);
  }
}
