// Stands in for the classic connectors host: builds the crawl configuration of a data source.
package com.ixsadex.connectors.anda;

import com.google.inject.Injector;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.config.CrawlConfig;

public final class AndaUtils {

  private static Injector injector;

  private AndaUtils() {
  }

  /**
   * The host's injector, which crawl configurations hand to their fetchers.
   */
  public static void setInjector(Injector hostInjector) {
    injector = hostInjector;
  }

  /**
   * The crawl configuration of the data source: its properties over the type's fixed crawler
   * settings, the fetcher's ones under "f.".
   */
  public static CrawlConfig initConfig(DataSource dataSource, AndaType type) {
    return new CrawlConfig(dataSource, type.getGlobalStaticProperties(), injector);
  }
}
