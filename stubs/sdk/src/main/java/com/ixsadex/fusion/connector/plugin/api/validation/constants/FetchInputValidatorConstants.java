// Stands in for the connector SDK: the fetch-input error codes a host acts on: a missing item is deleted, an unchanged one skipped.
package com.ixsadex.fusion.connector.plugin.api.validation.constants;

public final class FetchInputValidatorConstants {
  public static final String NOT_EXIST = "not-exist";
  public static final String NOT_MODIFIED = "not-modified";

  private FetchInputValidatorConstants() {
  }
}
