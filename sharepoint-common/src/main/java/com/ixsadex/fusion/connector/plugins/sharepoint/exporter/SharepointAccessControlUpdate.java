/*
 * Wraps one Solr change to access-control data: either a document to index, optionally with a
 * target collection name, or a delete-by-query string. Each constructor sets only its own fields,
 * so the getters for the other kind return null.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import org.apache.solr.common.SolrInputDocument;

public class SharepointAccessControlUpdate {
  SolrInputDocument inputDocument;
  String deleteQuery;
  String collection = null;

  public SharepointAccessControlUpdate(SolrInputDocument inputDocument) {
    this.inputDocument = inputDocument;
  }

  public SharepointAccessControlUpdate(SolrInputDocument inputDocument, String collection) {
    this.inputDocument = inputDocument;
    this.collection = collection;
  }

  public SharepointAccessControlUpdate(String deleteQuery) {
    this.deleteQuery = deleteQuery;
  }

  public SolrInputDocument getInputDocument() {
    return inputDocument;
  }

  public String getDeleteQuery() {
    return deleteQuery;
  }

  public String getCollection() {
    return collection;
  }
}
