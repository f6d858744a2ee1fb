// Stands in for the connector SDK: a plugin's listing of the folders under a path, page by page, for picking start items.
package com.ixsadex.fusion.connector.plugin.api.directory;

import com.ixsadex.fusion.connector.plugin.api.component.Component;

public interface DirectoryItemsComponent extends Component {
  DirectoryItemResults getDirectoryItems(String pageToken, Integer limit, Integer maxTimeLimitMs, String path);
}
