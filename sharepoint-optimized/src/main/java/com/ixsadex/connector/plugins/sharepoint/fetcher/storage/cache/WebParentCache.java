/*
 * Caches up to 1000 parent Web objects keyed by parent web URL; get returns a stored Web or runs
 * the given loader and keeps its result, and invalidateAll clears the store.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebParentCache {
    private static final Logger logger = LoggerFactory.getLogger(WebParentCache.class);
    /**
     * Entries leave 10 minutes after loading, since the equal access expiry can only end later
     * than the write expiry.
     */
    private final Cache<String, Web> cache =
            CacheBuilder.newBuilder()
                    .maximumSize(1000L)
                    .expireAfterWrite(10, TimeUnit.MINUTES)
                    .expireAfterAccess(10, TimeUnit.MINUTES)
                    .build();

    public Web get(String parentWebUrl, Callable<Web> toBeCached) throws ExecutionException {
        logger.debug("WebParentCache.size={}", cache.size());
        return cache.get(parentWebUrl, toBeCached);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
