// Stands in for the connector SDK: the job's cache a fetch context hands out; no caller reads or writes it.
package com.ixsadex.fusion.connector.plugin.api.cache;

public class CacheManager<K> {
}
