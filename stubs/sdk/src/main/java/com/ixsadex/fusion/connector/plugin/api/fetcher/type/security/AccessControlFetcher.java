// Stands in for the connector SDK: a fetcher of the access-control graph (users, groups, their links). It
// runs like a content fetcher, with the same contexts (AccessControlFetcher.FetchContext is ContentFetcher's).
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;

public interface AccessControlFetcher extends ContentFetcher {
}
