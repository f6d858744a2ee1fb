package com.ixsadex.connector.plugins.sharepoint.type;

import java.util.stream.Stream;

/**
 * Types of Principals in SharePoint
 */
public enum SharepointPrincipalType {

  /**
   * User
   */
  USER(0x01),

  /**
   * Distribution List
   */
  DISTRIBUTION_LIST(0X2),

  /**
   * Security group
   */
  SECURITY_GROUP(0X4),

  /**
   * SharePoint group
   */
  SHAREPOINT_GROUP(0X8),

  /**
   * All principal types, as a role assignment member can be
   */
  ALL(0xF),

  /**
   * A value none of the others has
   */
  UNKNOWN(0x0);

  /**
   * Each value but ALL and UNKNOWN is a single bit: 1, 2, 4 or 8.
   */
  private final int value;

  SharepointPrincipalType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Matches single values only. A combined mask such as 3 throws.
   */
  public static SharepointPrincipalType forNumber(int value) {
    return Stream.of(values()).filter(e -> e.getValue() == value)
        .findFirst()
        .orElse(UNKNOWN);
  }
}
