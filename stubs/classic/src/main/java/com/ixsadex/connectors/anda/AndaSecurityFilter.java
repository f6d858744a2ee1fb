// Stands in for the classic connectors host: builds the query filter that limits a data source's documents to those a user may see.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import javax.cache.Cache;

public interface AndaSecurityFilter {

  SecurityFilter buildSecurityFilter(DataSource dataSource, Subject subject, Cache<String, SecurityFilter> cache);

  /**
   * The data source type the filter applies to.
   */
  String getTypeName();
}
