/*
 * Holds one item waiting to be fetched: its numeric id, whether a file is present, its URL and its
 * attachment strings; the constructor only stores these.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import java.util.List;

public class ToFetchFile extends ToFetchBase {
  public Long id;
  public boolean hasFile;
  public String url;
  public List<String> attachments;

  public ToFetchFile(Long id, boolean hasFile, String url, List<String> attachments) {
    this.id = id;
    this.hasFile = hasFile;
    this.url = url;
    this.attachments = attachments;
  }
}
