/*
 * Mutable record for a manual operation: a site collection URL, a task kind and a timestamp kept
 * as an unparsed string. Each setter returns the same instance so calls can be chained.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

public class ManualOperation {

  /**
   * The possible manual actions; the record only stores the chosen value.
   */
  public enum ManualOperationTask {
    FULL, CLEAR, INCREMENTAL, SKIP
  }

  private String siteCollectionUrl;
  private ManualOperationTask manualOperationTask;
  private String timestampString;

  public String getSiteCollectionUrl() {
    return siteCollectionUrl;
  }

  public ManualOperation setSiteCollectionUrl(String siteCollectionUrl) {
    this.siteCollectionUrl = siteCollectionUrl;
    return this;
  }

  public ManualOperationTask getManualOperationTask() {
    return manualOperationTask;
  }

  public ManualOperation setManualOperationTask(ManualOperationTask manualOperationTask) {
    this.manualOperationTask = manualOperationTask;
    return this;
  }

  public String getTimestampString() {
    return timestampString;
  }

  public ManualOperation setTimestampString(String timestampString) {
    this.timestampString = timestampString;
    return this;
  }

  @Override
  public String toString() {
    // Builds a readable form with the URL and timestamp in single quotes; null fields show as
    // null.
    return "ManualOperation{" +
            "siteCollectionUrl='" + siteCollectionUrl + '\'' +
            ", manualOperationTask=" + manualOperationTask +
            ", timestampString='" + timestampString + '\'' +
            '}';
  }
}
