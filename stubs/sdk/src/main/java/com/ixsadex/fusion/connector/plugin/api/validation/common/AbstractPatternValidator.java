package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public abstract class AbstractPatternValidator implements Validator<String, FetchInputValidationResult> {

  /**
   * Entries are never added in this class. Subclasses fill these caches.
   */
  protected final Optional<Cache<String, String>> illegalLinksCache;
  protected final Optional<Cache<String, Boolean>> legalLinksCache;

  /**
   * The same size applies to both caches. A size of zero or less disables caching entirely.
   */
  public AbstractPatternValidator(NamePatternConfig.Properties namePatternConfig) {
    final int cacheSize = namePatternConfig.regexCacheSize();
    this.legalLinksCache = createCache(cacheSize);
    this.illegalLinksCache = createCache(cacheSize);
  }

  /**
   * Guava evicts entries once maximumSize is reached.
   */
  private <K, V> Optional<Cache<K, V>> createCache(int cacheSize) {
    return cacheSize > 0 ?
        Optional.of(CacheBuilder.newBuilder().maximumSize(cacheSize).build()) :
        Optional.empty();
  }

  public static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(final Set<String> regexes) {
    return makeThreadLocalMatchers(regexes, 0);
  }

  /**
   * Each thread compiles its own matchers lazily on first get(), because a Matcher keeps state and
   * cannot be shared. LinkedHashSet keeps the iteration order of the regex set.
   */
  public static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(final Set<String> regexes, final int flags) {
    return ThreadLocal.withInitial(() -> {
      final Set<Matcher> matchers = new LinkedHashSet<>(regexes.size());
      for (final String regex : regexes) {
        matchers.add(Pattern.compile(regex, flags).matcher(""));
      }

      return matchers;
    });
  }

  /**
   * An empty set accepts every id. Otherwise at least one pattern must match the whole id, since
   * matches() is used rather than find().
   */
  public static boolean checkInclusion(final String id, final Set<Matcher> inclusiveMatchers) {
    // only do matching if there were patterns, else carry on
    if (!inclusiveMatchers.isEmpty()) {
      for (final Matcher inclusiveMatcher : inclusiveMatchers) {
        // reset rebinds the thread's reused matcher to this id before matching.
        if(inclusiveMatcher.reset(id).matches()) {
          return true;
        }
      }

      return false;
    }

    // no inclusion patterns, good to go!
    return true;
  }

  protected abstract FetchInputValidationResult doValidate(final FetchInputValidationResult.Builder builder, final String item);

  @Override
  public FetchInputValidationResult validate(final String input) {
    final FetchInputValidationResult.Builder builder = FetchInputValidationResult.builder();
    // A null input is rejected before any cache lookup.
    if (null == input) {
      return builder.withErrors("invalid-item").build();
    }

    // check if this link is known to be bad...report its error and move on
    if (illegalLinksCache.isPresent() && null != illegalLinksCache.get().getIfPresent(input)) {
      builder.withErrors(illegalLinksCache.get().getIfPresent(input));
      return builder.build();
    }

    // check if the link was checked and determined to be good; bail immediately
    if (legalLinksCache.isPresent() && Boolean.TRUE.equals(legalLinksCache.get().getIfPresent(input))) {

      // A known-good input returns a result with no errors.
      return builder.build();
    }

    return doValidate(builder, input);
  }
}
