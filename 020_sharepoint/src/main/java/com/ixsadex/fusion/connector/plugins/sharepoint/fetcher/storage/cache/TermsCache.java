/*
 * Caches taxonomy terms by string key, with a 10-minute lifetime and an entry cap taken from the
 * configured site-collection taxonomy cache size. get loads an absent key through the supplied
 * loader, and invalidateAll clears the cache.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.TaxonomyTerm;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TermsCache {
	private final Cache<String, TaxonomyTerm> cache;

	@Inject
	public TermsCache(SharepointConfig config) {
		cache = CacheBuilder.newBuilder()
				.maximumSize(config.properties().siteCollectionTaxonomyCacheSize())
				.expireAfterWrite(10, TimeUnit.MINUTES)
				.expireAfterAccess(10, TimeUnit.MINUTES)
				.build();
	}

	public TaxonomyTerm get(String key, Callable<TaxonomyTerm> valueLoader) throws ExecutionException {
		logger.debug("FoldersCache.size={}", cache.size());
		return cache.get(key, valueLoader);
	}

	public void invalidateAll() {
		cache.invalidateAll();
	}
}
