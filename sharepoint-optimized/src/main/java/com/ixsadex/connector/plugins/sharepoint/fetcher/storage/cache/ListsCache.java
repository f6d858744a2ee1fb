/*
 * Holds up to 5000 SPList values under caller-built keys, loading each absent key through the
 * supplied Callable and clearing everything on invalidateAll.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListsCache {
    private static final Logger logger = LoggerFactory.getLogger(ListsCache.class);

    private final Cache<String, SPList> cache =
            CacheBuilder.newBuilder()
                    .maximumSize(5000L)
                    .expireAfterWrite(10, TimeUnit.MINUTES)
                    .expireAfterAccess(10, TimeUnit.MINUTES)
                    .build();

    public SPList get(String key, Callable<SPList> toBeCached) throws ExecutionException {
        logger.debug("ListsCache.size={}", cache.size());
        // Guava makes concurrent callers for the same missing key wait on one load instead of each
        // running the Callable; a loader that returns null causes an unchecked exception rather
        // than a cached null.
        return cache.get(key, toBeCached);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

}
