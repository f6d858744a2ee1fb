// Stands in for the connector SDK: what a fetcher returns from its stop call (ctx.newResult()).
package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;

public class StopResult extends Fetcher.StopResult {
}
