package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import java.util.stream.Stream;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ListBaseTypes {
  UNKNOWN("UNKNOWN", -100),
  NONE("NONE", -1),
  UNUSED("UNUSED", 2),
  GENERICLIST("GenericList", 0),
  DOCUMENTLIBRARY("DocumentLibrary", 1),
  SURVEY("Survey", 4),
  ISSUE("Issue", 5);

  @Generated
  private static final Logger logger = LoggerFactory.getLogger(ListBaseTypes.class);
  private final int typeValue;
  private final String displayName;

  ListBaseTypes(String displayName, int typeValue) {
    this.typeValue = typeValue;
    this.displayName = displayName;
  }

  public int getTypeValue() {
    return typeValue;
  }

  public String getDisplayName() {
    return displayName;
  }

  public static ListBaseTypes create(int value) {
    final ListBaseTypes baseType = Stream.of(ListBaseTypes.values())
        .filter(e -> e.getTypeValue() == value)
        .findFirst().orElse(UNKNOWN);
    logger.debug("Matching baseType={} to actualType={}", value, baseType);
    return baseType;
  }

  public static ListBaseTypes create(String name) {
    try {
      return ListBaseTypes.valueOf(name.toUpperCase());
    } catch (Exception ex) {
      logger.warn("Invalid ListBaseType {}", name, ex);
      return UNKNOWN;
    }
  }

  public static class Names {
    public static final String UNKNOWN = "UNKNOWN";
    public static final String NONE = "NONE";
    public static final String UNUSED = "UNUSED";
    public static final String GENERICLIST = "GenericList";
    public static final String DOCUMENTLIBRARY = "DocumentLibrary";
    public static final String SURVEY = "Survey";
    public static final String ISSUE = "Issue";
  }
}
