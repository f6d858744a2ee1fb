// Stands in for the connector SDK: what a fetcher returns from its start call (ctx.newResult()).
package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

public class StartResult {
}
