package com.ixsadex.fusion.connector.checker.provider;

import com.ixsadex.fusion.connector.checker.checkers.factory.CheckerFactory;
import com.ixsadex.fusion.connector.checker.processor.CheckerProcessor;

import javax.inject.Provider;

/**
 * Base of a plugin's provider of the checker chain for its items of type T.
 */
public abstract class CheckerProcessorProvider<T> implements Provider<CheckerProcessor<T>> {
  protected final CheckerFactory checkerFactory;

  public CheckerProcessorProvider(CheckerFactory checkerFactory) {
    this.checkerFactory = checkerFactory;
  }
}
