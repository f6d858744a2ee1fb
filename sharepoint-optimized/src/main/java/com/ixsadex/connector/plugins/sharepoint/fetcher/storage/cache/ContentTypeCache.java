/*
 * Keeps up to 10000 strings keyed by a site-and-list id, filling each missing key from the
 * caller's loader and dropping all entries on invalidateAll.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentTypeCache {
    private static final Logger logger = LoggerFactory.getLogger(ContentTypeCache.class);

    /**
     * Both expiries are 10 minutes and an entry is never read before it is written, so the write
     * rule always fires first: an entry lasts at most 10 minutes after loading.
     */
    private final Cache<String, String> cache =
            CacheBuilder.newBuilder()
                    .maximumSize(10000L)
                    .expireAfterWrite(10, TimeUnit.MINUTES)
                    .expireAfterAccess(10, TimeUnit.MINUTES)
                    .build();

    public String get(String siteAndListId, Callable<String> toBeCached) throws ExecutionException {
        logger.debug("ContentTypeCache.size={}", cache.size());
        return cache.get(siteAndListId, toBeCached);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
