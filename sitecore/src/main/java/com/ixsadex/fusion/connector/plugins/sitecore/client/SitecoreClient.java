/*
 * Declares the Sitecore operations the connector uses: login, a database check, lookups of an item
 * by path or id, listing an item's children, streaming media bytes, and pushing changed items to a
 * consumer.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.client;

import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItem;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItemChange;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItemList;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.function.Consumer;

public interface SitecoreClient {
  void login() throws Exception;

  void testDatabaseCredentials() throws Exception;

  SitecoreItem getItemByPath(String itemPath, Map<String, String> parameters) throws Exception;

  SitecoreItem getItemById(String itemId, Map<String, String> parameters) throws Exception;

  SitecoreItemList getItemChildren(String itemId, Map<String, String> parameters) throws Exception;

  /**
   * Each change found under the itemPath prefix after since is passed to changeConsumer as it is
   * read.
   */
  void processChangesSince(String itemPath, OffsetDateTime since, Consumer<SitecoreItemChange> changeConsumer) throws  Exception;

  InputStream getMediaItemData(String mediaItemURL);
}
