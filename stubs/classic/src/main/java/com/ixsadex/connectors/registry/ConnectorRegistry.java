// Stands in for the classic connectors host: its registry of data sources, and where connector plugins are installed.
package com.ixsadex.connectors.registry;

import com.ixsadex.connectors.exception.NotFoundException;
import com.ixsadex.connectors.models.DataSource;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Singleton;

@Singleton
public class ConnectorRegistry {

  private final Map<String, DataSource> dataSources = new LinkedHashMap<>();

  /**
   * The plugins folder: the system property connectors.plugins.dir, else plugins under the working
   * folder. A plugin's files are in lucid.TYPE below it.
   */
  public String getPluginsDir() {
    return System.getProperty("connectors.plugins.dir", "plugins");
  }

  public void putDataSource(DataSource dataSource) {
    dataSources.put(dataSource.getId(), dataSource);
  }

  public DataSource getDataSource(String id) throws NotFoundException {
    DataSource dataSource = dataSources.get(id);
    if (dataSource == null) {
      throw new NotFoundException("No data source " + id);
    }
    return dataSource;
  }
}
