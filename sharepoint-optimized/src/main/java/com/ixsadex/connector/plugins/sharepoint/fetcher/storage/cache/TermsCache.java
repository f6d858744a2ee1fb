/*
 * Caches taxonomy terms by key, loading misses through the caller's Callable, with a capacity read
 * from configuration at injection time instead of a fixed number.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTerm;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TermsCache {
    private static final Logger logger = LoggerFactory.getLogger(TermsCache.class);

    private final Cache<String, TaxonomyTerm> cache;

    @Inject
    public TermsCache(SharepointConfig config) {
        // The configured Long is narrowed to int before Guava sees it; a negative size makes
        // CacheBuilder throw, and zero evicts each loaded term right away, so every get reloads.
        this.cache =
                CacheBuilder.newBuilder()
                        .maximumSize(config.properties().siteCollectionTaxonomyCacheSize().intValue())
                        .expireAfterWrite(10, TimeUnit.MINUTES)
                        .expireAfterAccess(10, TimeUnit.MINUTES)
                        .build();
    }

    public TaxonomyTerm get(String key, Callable<TaxonomyTerm> toBeCached) throws ExecutionException {
        logger.debug("TermsCache.size={}", cache.size());
        return cache.get(key, toBeCached);
    }
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
