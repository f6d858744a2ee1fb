// Stands in for the connector SDK: a fetcher of documents and content. The host calls start, preFetch,
// fetch once per item to fetch (first with an input without id), postFetch and stop; each call gets its context.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;

import java.util.Map;
import java.util.function.Consumer;

public interface ContentFetcher extends Fetcher {

  // Start/PreFetch/Fetch/StopResult are Fetcher's member types (also in implementing classes, where they
  // shadow imports of fetcher.result.*): the supertypes of the result classes the contexts return.

  default StartResult start(StartContext context) {
    return context.newResult();
  }

  default PreFetchResult preFetch(PreFetchContext context) {
    return context.newResult();
  }

  default FetchResult fetch(FetchContext context) {
    return context.newResult();
  }

  default PostFetchResult postFetch(PostFetchContext context) {
    return context.newResult();
  }

  default StopResult stop(StopContext context) {
    return context.newResult();
  }

  class StartContext extends FetcherContext {
    public StartContext(JobRunInfo job, FetchInput input, Consumer<Map<String, Object>> host) {
      super(job, input, host);
    }

    public com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult newResult() {
      return new com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult();
    }
  }

  class PreFetchContext extends FetcherContext {
    public PreFetchContext(JobRunInfo job, FetchInput input, Consumer<Map<String, Object>> host) {
      super(job, input, host);
    }

    public com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult newResult() {
      return new com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult();
    }
  }

  class FetchContext extends FetcherContext.DefaultFetchContext {
    public FetchContext(JobRunInfo job, FetchInput input, Consumer<Map<String, Object>> host) {
      super(job, input, host);
    }

    public com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult newResult() {
      return new com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult();
    }
  }

  class PostFetchContext extends FetcherContext {
    public PostFetchContext(JobRunInfo job, FetchInput input, Consumer<Map<String, Object>> host) {
      super(job, input, host);
    }

    public PostFetchResult newResult() {
      return new PostFetchResult();
    }
  }

  class StopContext extends FetcherContext {
    public StopContext(JobRunInfo job, FetchInput input, Consumer<Map<String, Object>> host) {
      super(job, input, host);
    }

    public com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult newResult() {
      return new com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult();
    }
  }
}
