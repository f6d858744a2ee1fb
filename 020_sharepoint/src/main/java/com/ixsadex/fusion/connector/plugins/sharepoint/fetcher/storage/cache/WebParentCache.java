/*
 * Caches a Web per string key, with about 1,000 entries each kept for up to 10 minutes. get
 * returns the stored Web or runs the caller's loader, and invalidateAll empties the cache.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebParentCache {
	private final Cache<String, Web> cache;

	public WebParentCache() {
		cache = CacheBuilder.newBuilder()
				.maximumSize(1_000)
				.expireAfterWrite(10, TimeUnit.MINUTES)
				.expireAfterAccess(10, TimeUnit.MINUTES)
				.build();
	}

	public Web get(String key, Callable<Web> valueLoader) throws ExecutionException {
		logger.debug("WebParentCache.size={}", cache.size());
		// Concurrent calls for the same missing key wait on a single load rather than each running
		// the loader, and the size logged is only approximate.
		return cache.get(key, valueLoader);
	}

	public void invalidateAll() {
		cache.invalidateAll();
	}
}
