/*
 * Checks an item's name against configured regexes: every exclusive matcher is tried first and a
 * whole-string match fails the name, otherwise the boolean from checkInclusion over the inclusive
 * matchers decides pass or fail. Both outcomes go through remember, which records them in the base
 * class's caches and builds the result.
 */
package com.ixsadex.fusion.connector.checker.checkers.pattern;

import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Fails a name that an exclusive regex matches whole (checked first), or that no inclusive regex matches when there
 * are any.
 */
public class RegexChecker extends AbstractPatternChecker<RegexConfig.Properties> {
  /**
   * Handed to the base class constructor as its cache size.
   */
  static final int CACHE_SIZE = 10000;

  /**
   * Matcher.reset changes a matcher's state, so matchers are reached through ThreadLocal.get on
   * each check rather than held in plain fields.
   */
  private final ThreadLocal<Set<Matcher>> inclusiveMatchers;
  private final ThreadLocal<Set<Matcher>> exclusiveMatchers;

  public RegexChecker(RegexConfig.Properties config) {
    super(CACHE_SIZE);
    inclusiveMatchers = makeThreadLocalMatchers(orEmpty(config.inclusiveRegexes()));
    exclusiveMatchers = makeThreadLocalMatchers(orEmpty(config.exclusiveRegexes()));
  }

  /**
   * Turns a regex set missing from config into an empty one, so matcher setup never receives null.
   */
  static Set<String> orEmpty(Set<String> values) {
    return values == null ? Collections.emptySet() : values;
  }

  @Override
  protected CheckerResult specificCheck(NamedCheckerInput namedCheckerInput) {
    String name = namedCheckerInput.getName();
    for (Matcher exclusiveMatcher : exclusiveMatchers.get()) {
      // matches needs the whole name to match: with the exclusive regex .*\.tmp, the name a.tmp
      // fails here but a.tmp.bak does not.
      if (exclusiveMatcher.reset(name).matches()) {
        return remember(this, name, "matches-exclusion-regex");
      }
    }
    return remember(this, name, checkInclusion(name, inclusiveMatchers.get()) ? null : "does-not-match-inclusive-regex");
  }

  /**
   * Caches the checker's outcome for the name: the failure, or a pass when failure is null.
   */
  static CheckerResult remember(AbstractPatternChecker<?> checker, String name, String failure) {
    // A null failure means a pass: the name is cached as legal and the shared passed result
    // returned.
    if (failure == null) {
      checker.legalLinksCache.ifPresent(cache -> cache.put(name, true));
      return PassedCheckerResult.passedResult();
    }
    checker.illegalLinksCache.ifPresent(cache -> cache.put(name, failure));
    return FailedCheckerResult.failedResult(failure);
  }
}
