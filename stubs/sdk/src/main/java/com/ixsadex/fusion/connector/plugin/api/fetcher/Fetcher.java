// Stands in for the connector SDK: the type of the fetcher classes a plugin registers. Its methods are the
// older, phase-based form (015): start declares the phases, preFetch seeds each phase, fetch works on one
// item of a phase; the newer ContentFetcher adds its own overloads.
package com.ixsadex.fusion.connector.plugin.api.fetcher;

import com.ixsadex.fusion.connector.plugin.api.component.Component;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.PreFetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.StartContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.StopContext;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.Phase;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public interface Fetcher extends Component {

  default StartResult start(StartContext context) {
    return StartResult.builder().build();
  }

  default PreFetchResult preFetch(PreFetchContext context) {
    return context.newResult();
  }

  default FetchResult fetch(FetchContext context) {
    return context.newResult();
  }

  /**
   * The reasons not to fetch the item; none when it is to be fetched.
   */
  default Set<String> validate(FetchInput input) {
    return Set.of();
  }

  default StopResult stop(StopContext context) {
    return StopResult.DEFAULT;
  }

  /*
   * The results are the supertypes of the newer fetcher.result.* classes: in a class that implements
   * ContentFetcher, the simple names stand for these (inherited member types shadow imports), and whatever
   * the newer contexts and helpers return is one of them.
   */

  /**
   * What start returns; in the older form it lists the phases, in crawl order.
   */
  class StartResult {
    private final List<Phase> phases;

    public StartResult() {
      this(List.of());
    }

    private StartResult(List<Phase> phases) {
      this.phases = phases;
    }

    public static Builder builder() {
      return new Builder();
    }

    public List<Phase> getPhases() {
      return phases;
    }

    public static class Builder {
      private List<Phase> phases = List.of();

      public Builder withPhases(Phase... phases) {
        this.phases = Arrays.asList(phases);
        return this;
      }

      public StartResult build() {
        return new StartResult(phases);
      }
    }
  }

  class PreFetchResult {
  }

  class FetchResult {
  }

  class StopResult {
    public static final StopResult DEFAULT = new StopResult();
  }
}
