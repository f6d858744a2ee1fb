// Stands in for the connector SDK: what a fetcher returns from its postFetch call (ctx.newResult()).
package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

public class PostFetchResult {
}
