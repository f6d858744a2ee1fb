// Stands in for the connector SDK: the unchecked errors the plugin factory throws when a plugin can't be created.
package com.ixsadex.fusion.plugin.exceptions;

public final class PluginManagerExceptions {

  private PluginManagerExceptions() {
  }

  public static RuntimeException classNotFound(String message, Throwable cause) {
    return new IllegalStateException("Plugin class not found: " + message, cause);
  }

  public static RuntimeException invalidClass(String message) {
    return new IllegalArgumentException(message);
  }

  public static RuntimeException provisionException(String message, Throwable cause) {
    return new IllegalStateException(message, cause);
  }

  public static RuntimeException configurationException(String message, Throwable cause) {
    return new IllegalStateException(message, cause);
  }
}
