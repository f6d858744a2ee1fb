// Stands in for the connector SDK: an item to be fetched later (ctx.newCandidate(id)).
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

public interface Candidate {
}
