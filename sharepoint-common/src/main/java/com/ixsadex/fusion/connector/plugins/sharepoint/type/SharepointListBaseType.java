/*
 * Enumerates list base types with integer codes, NONE holding -1, and forNumber returns the
 * constant whose code equals the argument.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.type;

import java.util.stream.Stream;

public enum SharepointListBaseType {
  NONE(-1),
  GENERICLIST(0),
  DOCUMENTLIBRARY(1),
  UNUSED(2),
  DISCUSSIONBOARD(3),
  SURVEY(4),
  ISSUE(5);

  private final int value;

  SharepointListBaseType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * A linear scan over values(), so forNumber(6) matches nothing and throws RuntimeException.
   */
  public static SharepointListBaseType forNumber(int value) {
    return Stream.of(values())
        .filter(e -> e.getValue() == value)
        .findFirst().orElseThrow(() -> new RuntimeException("Invalid SharepointListBaseType [{" + value +"}]"));
  }

}
