// Stands in for the search platform's Solr component: clients of the SolrCloud collections, reached through ZooKeeper.
package com.ixsadex.apollo.component;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;

@Singleton
public class SolrClientFactory implements Closeable {

  /**
   * The system property with the SolrCloud's ZooKeeper, HOST:PORT[,HOST:PORT...]/CHROOT.
   */
  public static final String ZK_CONNECT = "com.ixsadex.apollo.solr.zk.connect";

  private final Map<String, CloudSolrClient> clients = new ConcurrentHashMap<>();

  /**
   * A client whose default collection is the named one.
   *
   * @throws IllegalArgumentException "Collection NAME not found" when the SolrCloud has no such collection
   */
  public SolrClient getSolrServer(String collection) throws SolrServerException, IOException {
    if (!listCollections().contains(collection)) {
      throw new IllegalArgumentException("Collection " + collection + " not found");
    }
    return client(collection);
  }

  public List<String> listCollections() throws SolrServerException, IOException {
    return CollectionAdminRequest.listCollections(client(""));
  }

  /**
   * The client of the collection ("" for none), made on first use.
   */
  public CloudSolrClient client(String collection) {
    return clients.computeIfAbsent(collection, name -> {
      String zkConnect = System.getProperty(ZK_CONNECT);
      int slash = zkConnect.indexOf('/');
      CloudSolrClient client = new CloudSolrClient.Builder(Collections.singletonList(slash < 0 ? zkConnect : zkConnect.substring(0, slash)),
          slash < 0 ? Optional.empty() : Optional.of(zkConnect.substring(slash))).build();
      if (!name.isEmpty()) {
        client.setDefaultCollection(name);
      }
      return client;
    });
  }

  @Override
  public void close() throws IOException {
    for (CloudSolrClient client : clients.values()) {
      client.close();
    }
    clients.clear();
  }
}
