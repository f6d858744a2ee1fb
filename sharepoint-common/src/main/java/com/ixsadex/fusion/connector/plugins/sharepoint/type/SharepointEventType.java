package com.ixsadex.fusion.connector.plugins.sharepoint.type;

import java.util.stream.Stream;

/**
 * The kind of object a SharePoint change is about, read from the change's CSOM object type, e.g.
 * "SP.ChangeItem" gives ITEM.
 */
public enum SharepointEventType {
  SITE("SP.ChangeSite"), WEB("SP.ChangeWeb"), LIST("SP.ChangeList"), ITEM("SP.ChangeItem"), FOLDER("SP.ChangeFolder"),
  GROUP("SP.ChangeGroup"), USER("SP.ChangeUser");

  private final String objectType;

  SharepointEventType(String objectType) {
    this.objectType = objectType;
  }

  public static SharepointEventType fromString(String objectType) {
    return Stream.of(values())
        .filter(e -> e.objectType.equals(objectType))
        .findFirst().orElseThrow(() -> new RuntimeException("Invalid SharepointEventType [{" + objectType + "}]"));
  }
}
