/*
 * Caches up to 5000 folder lookups keyed by folder URL, loading misses through the caller's
 * Callable; because values are Optionals, an empty result is stored and reused like any other
 * value.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoldersCache {
    private static final Logger logger = LoggerFactory.getLogger(FoldersCache.class);

    private final Cache<String, Optional<ListItem>> cache =
            CacheBuilder.newBuilder()
                    .maximumSize(5000L)
                    .expireAfterWrite(10, TimeUnit.MINUTES)
                    .expireAfterAccess(10, TimeUnit.MINUTES)
                    .build();

    public Optional<ListItem> get(String folderUrl, Callable<Optional<ListItem>> toBeCached) throws ExecutionException {
        logger.debug("FoldersCache.size={}", cache.size());
        // A checked exception from the loader comes back wrapped in ExecutionException, and
        // nothing is stored for that key, so the next call runs the load again.
        return cache.get(folderUrl, toBeCached);
    }
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
