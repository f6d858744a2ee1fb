/*
 * Principal type codes are the powers of two 1, 2, 4 and 8, and forNumber accepts only one of
 * those exact values.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.type;

import java.util.stream.Stream;

public enum SharepointPrincipalType {
  USER(1), DISTRIBUTION_LIST(2), SECURITY_GROUP(4), SHAREPOINT_GROUP(8);

  private final int value;

  SharepointPrincipalType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Any other value, such as 3 or 5, matches no constant and throws.
   */
  public static SharepointPrincipalType forNumber(int value) {
    return Stream.of(values())
        .filter(e -> e.getValue() == value)
        .findFirst().orElseThrow(() -> new RuntimeException("Invalid SharepointChangeType [{" + value +"}]"));
  }
}
