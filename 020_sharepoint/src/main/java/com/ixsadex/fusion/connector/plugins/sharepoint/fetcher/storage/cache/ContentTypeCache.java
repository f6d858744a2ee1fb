/*
 * Memoizes string values per string key in a Guava cache of about 10,000 entries. get returns the
 * cached value or runs the caller's loader once and stores its result, and invalidateAll empties
 * the cache.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContentTypeCache {
	private final Cache<String, String> cache;

	public ContentTypeCache() {
		// Access can never come before the write, so the write timer always fires first and an
		// entry lives at most 10 minutes after it was loaded.
		cache = CacheBuilder.newBuilder()
				.maximumSize(10000)
				.expireAfterWrite(10, TimeUnit.MINUTES)
				.expireAfterAccess(10, TimeUnit.MINUTES)
				.build();
	}

	public String get(String key, Callable<String> valueLoader) throws ExecutionException {
		logger.debug("ContentTypeCache.size={}", cache.size());
		return cache.get(key, valueLoader);
	}

	public void invalidateAll() {
		cache.invalidateAll();
	}
}
