package com.ixsadex.fusion.connector.plugin;

/**
 * Diagnostic logging: a log statement passed to diagnostics runs only while diagnostic logging is on,
 * which the host sets from the config's diagnosticLogging for the job it runs.
 */
public final class Logging {

  private static volatile boolean diagnostics;

  private Logging() {
  }

  public static void setDiagnostics(boolean enabled) {
    diagnostics = enabled;
  }

  public static void diagnostics(Runnable logStatement) {
    if (diagnostics) {
      logStatement.run();
    }
  }
}
