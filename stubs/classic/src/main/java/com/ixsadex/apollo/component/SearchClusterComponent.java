// Stands in for the search platform's search cluster component: the collections of its SolrCloud.
package com.ixsadex.apollo.component;

import javax.inject.Inject;

public class SearchClusterComponent {

  private final SolrClientFactory solrClientFactory;

  @Inject
  public SearchClusterComponent(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  /**
   * The collection's name.
   *
   * @throws IllegalArgumentException "Collection ID not found" when the SolrCloud has no such collection
   */
  public String getCollection(String id) throws Exception {
    if (!solrClientFactory.listCollections().contains(id)) {
      throw new IllegalArgumentException("Collection " + id + " not found");
    }
    return id;
  }
}
