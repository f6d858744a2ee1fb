// Stands in for the connector SDK: turns what a user typed into the start link of a suggested config.
package com.ixsadex.fusion.connector.plugin.api.suggester;

public final class SuggesterUtils {

  private SuggesterUtils() {
  }

  public static String suggestedInputToStartLink(String input) {
    return input == null ? null : input.trim();
  }
}
