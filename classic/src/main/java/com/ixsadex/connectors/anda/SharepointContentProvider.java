/*
 * Serves a document's content on request by fetching it through a SharePoint client built from the
 * datasource's crawl configuration. Clients are kept in a cache keyed by datasource id, so
 * repeated requests for one datasource reuse one client. The cache holds at most 50 clients,
 * evicts those idle for 15 minutes, and closes each client it removes. Because a client is built
 * only on a cache miss, changes to a datasource's configuration take effect only after its client
 * is evicted.
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.type.SharepointAndaType;
import com.ixsadex.connectors.exception.NotFoundException;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.config.CrawlConfig;
import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.client.impl.SharepointClientImpl;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointContentProvider implements AndaContentProvider {

  private static final Logger logger = LoggerFactory.getLogger(SharepointContentProvider.class);

  private final Cache<String, SharepointClient> clientCache;

  {
    // Eviction by size or idle time passes through the removal listener, which closes the client;
    // a failed close is only logged, so eviction itself never fails.
    clientCache = CacheBuilder.newBuilder()
            .maximumSize(50L)
            .expireAfterAccess(15, TimeUnit.MINUTES)
            .removalListener((RemovalNotification<String, SharepointClient> notification) -> {
              SharepointClient client = notification.getValue();
              if (client != null) {
                try {
                  client.close();
                } catch (Exception e) {
                  logger.warn("Could not close client "+notification.getKey(),e);
                }
              }
            }).build();
  }

  @Override
  public Object getContent(DataSource ds, String contentId, Subject subject, Long maxSize) throws Exception {
    // The loader runs only when no client is cached for this id; Guava wraps a loader exception in
    // an ExecutionException, which propagates out of getContent.
    SharepointClient client = clientCache.get(ds.getId(),() -> {
      final CrawlConfig config = AndaUtils.initConfig(ds,new SharepointAndaType());
      return new SharepointClientImpl(SharepointPropertiesWrapper.buildSharepointPropertiesWrapper(new CrawlConfig.View(config, config.getFetcherConfigKey())));
    });
    // A null result means SharePoint has no document for this id and is turned into
    // NotFoundException.
    SharepointDocument doc = client.getDocument(contentId, false, null);
    if (doc == null) throw new NotFoundException("Content not found for "+contentId);
    // Calling the callable opens the document stream, which is returned for the caller to read.
    return doc.getInputStreamCallable().call();
  }

  @Override
  public String getTypeName() {
    return "sharepoint";
  }

}
