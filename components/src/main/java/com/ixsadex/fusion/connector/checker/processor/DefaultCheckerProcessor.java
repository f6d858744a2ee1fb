/*
 * Holds an ordered list of checkers, each paired with a predicate that decides whether it applies
 * to an input of type T and a mapper that turns that input into the checker's own input type. The
 * add overloads register checkers directly or build them from a config through the injected
 * CheckerFactory. Where no predicate or mapper is given, they supply an always-true predicate or a
 * plain cast. process runs the applicable checkers in registration order and returns the first
 * failure.
 */
package com.ixsadex.fusion.connector.checker.processor;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.checkers.factory.CheckerFactory;
import com.ixsadex.fusion.connector.checker.input.CheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;
import com.ixsadex.fusion.schema.Model;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.inject.Inject;

public class DefaultCheckerProcessor<T> implements CheckerProcessor<T> {
  private final List<RuntimeChecker<T, ? extends CheckerInput, ? extends Model>> checkers = Lists.newArrayList();
  private final CheckerFactory factory;

  @Inject
  public DefaultCheckerProcessor(CheckerFactory factory) {
    this.factory = factory;
  }

  /**
   * The stream is lazy, so checkers after the first failed result are never tested or applied. If
   * the list is empty, no checker applies, or none fails, the passed result is returned.
   */
  public CheckerResult process(T input) {
    return checkers
        .stream()
        .filter(mappedChecker -> mappedChecker.test(input))
        .map(mappedChecker -> mappedChecker.process(input))
        .filter(CheckerResult::failed)
        .findFirst()
        .orElse(PassedCheckerResult.passedResult());
  }

  public <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker, Function<T, I> mapper) {
    add(checker, inte -> true, mapper);
  }

  public <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker, Predicate<T> inputTest, Function<T, I> mapper) {
    checkers.add(new RuntimeChecker<>(checker, inputTest, mapper));
  }

  /**
   * When the factory returns an empty Optional for the config, nothing is registered and no error
   * is raised.
   */
  public <I extends CheckerInput, C extends Model> void add(C config, Predicate<T> testInput, Function<T, I> mapper) throws Exception {
    Optional<Checker> checker = factory.create(config);
    if (checker.isPresent()) {
      add(factory.create(config).get(), testInput, mapper);
    }
  }

  public <I extends CheckerInput, C extends Model> void add(C config, Function<T, I> mapper) throws Exception {
    add(config, input -> true, mapper);
  }

  public <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker, Predicate<T> testInput) {
    // The mapper only casts the input, so values of T must already be instances of the checker's
    // input type.
    add(checker, testInput, (x) -> (I) x);
  }

  public <I extends CheckerInput, C extends Model> void add(Checker<I, C> checker) {
    add(checker, inte -> true, (x) -> (I) x);
  }

  /**
   * Its own T parameter shadows the processor's T; the processor's list element type binds it to
   * the same type.
   */
  class RuntimeChecker<T, I extends CheckerInput, C extends Model> implements Predicate<T>, Function<T, I> {
    private final Checker<I, C> checker;
    private final Predicate<T> inputTest;
    private final Function<T, I> mapper;

    public RuntimeChecker(Checker<I, C> checker, Predicate<T> inputTest, Function<T, I> mapper) {
      this.checker = checker;
      this.inputTest = inputTest;
      this.mapper = mapper;
    }

    /**
     * Maps the input and then runs the checker; test is not consulted here, so callers must filter
     * first, as process does.
     */
    CheckerResult process(T input) {
      return checker.apply(this.apply(input));
    }

    @Override
    public I apply(T input) {
      return mapper.apply(input);
    }

    @Override
    public boolean test(T input) {
      return inputTest.test(input);
    }
  }
}
