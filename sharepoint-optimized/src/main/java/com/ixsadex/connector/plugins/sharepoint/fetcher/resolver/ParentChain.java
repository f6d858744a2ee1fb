package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.List;

/**
 * The folders an item's parent chain walk was able to resolve: the item's parent folder first, then
 * each further ancestor.
 *
 * {@link #cutShort()} marks a chain that stopped at a folder that was not yet stored, so a caller can
 * drop the item rather than index it on a partial chain.
 */
public final class ParentChain {
  /**
   * Closest folder first. The list may be empty but is never null when built by the resolver.
   */
  private final List<ListItem> folders;
  // The missing folder's relative path, or null when the chain is complete.
  private final String missingFolder;

  ParentChain(List<ListItem> folders, String missingFolder) {
    this.folders = folders;
    this.missingFolder = missingFolder;
  }

  public List<ListItem> folders() {
    return folders;
  }

  /** True when the walk stopped at a folder that is not yet stored. */
  public boolean cutShort() {
    return missingFolder != null;
  }

  /**
   * Null when the chain is complete. Otherwise it is the fileDirRef the walk could not find in
   * storage.
   */
  public String missingFolder() {
    return missingFolder;
  }
}
