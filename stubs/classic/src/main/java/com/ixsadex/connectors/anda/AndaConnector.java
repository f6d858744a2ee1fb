// Stands in for the classic connectors host: the per-type connector service that gives out data sources and resets them.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.exception.NotFoundException;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.registry.ConnectorRegistry;

import java.io.File;
import java.nio.file.Files;

import javax.inject.Inject;

public abstract class AndaConnector {

  protected final SolrClientFactory solrClientFactory;

  @Inject
  private ConnectorRegistry registry;

  protected AndaConnector(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  public DataSource getDataSource(String id) throws NotFoundException {
    return registry.getDataSource(id);
  }

  /**
   * Forgets what the data source crawled: deletes its crawl database, so the next crawl starts
   * afresh.
   */
  public void reset(String id) throws Exception {
    Files.deleteIfExists(crawlDb(id).toPath());
  }

  /**
   * The host's crawl database of a data source: each crawled link with its last modified time.
   */
  public static File crawlDb(String dataSourceId) {
    return new File(ConnectorsConstants.CONNECTORS_DATA_DIR, "crawldb" + File.separator + dataSourceId + ".json");
  }
}
