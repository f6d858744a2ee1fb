/*
 * Decides whether a named input passes a pattern-based check. It answers from two optional caches
 * first and falls back to the subclass's specificCheck on a miss. The static helpers give
 * subclasses per-thread sets of compiled regex matchers and a whole-string inclusion test over
 * them. Both caches are created from one size, and apply only reads them.
 */
package com.ixsadex.fusion.connector.checker.checkers.pattern;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;
import com.ixsadex.fusion.schema.Model;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractPatternChecker<C extends Model> implements Checker<NamedCheckerInput, C> {
  /**
   * Maps a name to the failure reason that is returned for it; it is empty when the constructor
   * size is zero or negative.
   */
  protected final Optional<Cache<String, String>> illegalLinksCache;
  protected final Optional<Cache<String, Boolean>> legalLinksCache;

  public AbstractPatternChecker(int cacheSize) {
    legalLinksCache = createCache(cacheSize);
    illegalLinksCache = createCache(cacheSize);
  }

  /**
   * Matchers keep state, so each thread gets its own set, compiled lazily on first get; each
   * matcher starts on empty input and is reset to the real input later.
   */
  protected static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes) {
    return makeThreadLocalMatchers(regexes, 0);
  }

  protected static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes, int flags) {
    return ThreadLocal.withInitial(
        () -> {
          Set<Matcher> matchers = new LinkedHashSet<>(regexes.size());
          for (String regex : regexes) {
            matchers.add(Pattern.compile(regex, flags).matcher(""));
          }
          return matchers;
        }
    );
  }

  /**
   * An empty set includes every id. Otherwise the id must fully match at least one pattern,
   * because matches() is used rather than find(): with the pattern a.* the id abc passes and xabc
   * does not.
   */
  protected static boolean checkInclusion(String id, Set<Matcher> inclusiveMatchers) {
    if (!inclusiveMatchers.isEmpty()) {
      for (Matcher inclusiveMatcher : inclusiveMatchers) {
        if (inclusiveMatcher.reset(id).matches()) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  protected abstract CheckerResult specificCheck(NamedCheckerInput namedCheckerInput);

  private <K, V> Optional<Cache<K, V>> createCache(int cacheSize) {
    // Guava evicts entries once the cache holds more than cacheSize of them; a size of 0 or less
    // disables caching altogether.
    return cacheSize > 0 ? Optional.of(CacheBuilder.newBuilder().maximumSize(cacheSize).build()) : Optional.empty();
  }

  @Override
  public CheckerResult apply(NamedCheckerInput namedCheckerInput) {
    String name = namedCheckerInput.getName();
    // A null name fails with the fixed reason invalid-item and never reaches the caches or
    // specificCheck.
    if (null == name) {
      return FailedCheckerResult.failedResult("invalid-item");
    }

    // The illegal cache is consulted before the legal one, so a name present in both fails, with
    // the cached string as its reason.
    if (illegalLinksCache.isPresent() && null != illegalLinksCache.get().getIfPresent(name)) {
      return FailedCheckerResult.failedResult(illegalLinksCache.get().getIfPresent(name));
    }

    if (legalLinksCache.isPresent() && Boolean.TRUE.equals(legalLinksCache.get().getIfPresent(name))) {
      return new PassedCheckerResult();
    }
    return specificCheck(namedCheckerInput);
  }
}
