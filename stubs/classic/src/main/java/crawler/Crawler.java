// Stands in for the classic crawler: the crawl controller, of which the connectors see the set of data sources being stopped.
package crawler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Crawler {

  /**
   * Ids of the data sources whose crawl was asked to stop; fetchers end their work when theirs is in.
   */
  public static final Set<String> STOPPED_DATASOURCES = ConcurrentHashMap.newKeySet();

  private Crawler() {
  }
}
