// Stands in for the classic crawler: the connector part that fetches one link at a time.
package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

public interface Fetcher {

  void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException;

  /**
   * Refuses a configuration with a CrawlConfigException; called when a data source is saved.
   */
  void validateConfig(CrawlConfig.View<Fetcher> config) throws CrawlConfigException;

  /**
   * The content of the link; lastModified and signature are those of the last crawl or of the link
   * that led to it.
   */
  Content fetch(String id, long lastModified, String signature) throws Exception;

  void shutdown();
}
