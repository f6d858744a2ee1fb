/*
 * Maps SharePoint change type codes to constants and back, and forNumber scans every constant in
 * turn and throws RuntimeException when no code matches.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.type;

import java.util.stream.Stream;

public enum  SharepointChangeType {
  ADD(1), UPDATE(2), DELETED_OBJECT(3), RENAME(4), MOVE_AWAY(5), MOVE_INTO(6), RESTORE(7), ROLE_ADD(8),
  ROLE_DELETE(9), ROLE_UPDATE(10), ASSIGNMENT_ADD(11), ASSIGNMENT_DELETE(12),MEMBER_ADD(13),MEMBER_DELETE(14),
  SYSTEM_UPDATE(15), SCOPE_ADD(17), SCOPE_DELETE(18);

  private final int value;

  SharepointChangeType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Code 16 has no constant, so forNumber(16) throws, as does any value outside 1 to 18.
   */
  public static SharepointChangeType forNumber(int value) {
    return Stream.of(values())
        .filter(e -> e.getValue() == value)
        .findFirst().orElseThrow(() -> new RuntimeException("Invalid SharepointChangeType [{" + value +"}]"));
  }
}
