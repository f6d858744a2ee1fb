/*
 * Caches folder list-item lookups by string key, holding about 5,000 entries for up to 10 minutes
 * each. Callers pass a loader to get, and invalidateAll clears every entry at once.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FoldersCache {
	/**
	 * Values are wrapped in Optional because a Guava cache rejects null, so an empty Optional lets
	 * an absent folder be cached like any other result.
	 */
	private final Cache<String, Optional<ListItem>> cache;

	public FoldersCache() {
		cache = CacheBuilder.newBuilder()
				.maximumSize(5_000)
				.expireAfterWrite(10, TimeUnit.MINUTES)
				.expireAfterAccess(10, TimeUnit.MINUTES)
				.build();
	}

	public Optional<ListItem> get(String key, Callable<Optional<ListItem>> valueLoader) throws ExecutionException {
		logger.debug("FoldersCache.size={}", cache.size());
		return cache.get(key, valueLoader);
	}

	public void invalidateAll() {
		cache.invalidateAll();
	}
}
