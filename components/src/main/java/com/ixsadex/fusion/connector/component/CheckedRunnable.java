package com.ixsadex.fusion.connector.component;

/**
 * A runnable that may throw a checked exception.
 */
@FunctionalInterface
public interface CheckedRunnable {

  void run() throws Exception;
}
