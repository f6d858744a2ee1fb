/*
 * Caches up to 1000 Web objects keyed by web URL, working the same way as the parent-web cache but
 * in its own Cache instance, so the two key sets never mix.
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

public class WebsCache {
    private static final Logger logger = LoggerFactory.getLogger(WebsCache.class);
    private final Cache<String, Web> cache =
            CacheBuilder.newBuilder()
                    .maximumSize(1000L)
                    .expireAfterWrite(10, TimeUnit.MINUTES)
                    .expireAfterAccess(10, TimeUnit.MINUTES)
                    .build();

    /**
     * The debug line reports the size before the lookup, so a miss loaded here only shows in the
     * next call's log.
     */
    public Web get(String webUrl, Callable<Web> toBeCached) throws ExecutionException {
        logger.debug("WebsCache.size={}", cache.size());
        return cache.get(webUrl, toBeCached);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
