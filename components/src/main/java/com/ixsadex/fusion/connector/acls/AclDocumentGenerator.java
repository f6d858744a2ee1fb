package com.ixsadex.fusion.connector.acls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.SolrInputDocument;

/**
 * Turns an access control document that names its ids in a field (when the access control documents share the
 * content collection) into one document per id, keyed by that id.
 */
public class AclDocumentGenerator {

  private final CloudSolrClient solrClient;
  private final String collection;

  public AclDocumentGenerator(CloudSolrClient solrClient, String collection) {
    this.solrClient = solrClient;
    this.collection = collection;
  }

  public List<SolrInputDocument> createAclDocuments(SolrInputDocument doc, String aclIdField) {
    Collection<Object> ids = doc.getFieldValues(aclIdField);
    List<SolrInputDocument> docs = new ArrayList<>();
    for (Object id : ids == null ? Collections.emptyList() : ids) {
      SolrInputDocument aclDoc = doc.deepCopy();
      aclDoc.setField("id", id);
      aclDoc.setField(aclIdField, Collections.singletonList(id));
      docs.add(aclDoc);
    }
    return docs;
  }
}
