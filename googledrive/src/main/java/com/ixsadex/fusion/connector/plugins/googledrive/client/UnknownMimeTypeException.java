package com.ixsadex.fusion.connector.plugins.googledrive.client;

/**
 * Exception to throw when a mime type from google drive is not known from supported types.
 */
public class UnknownMimeTypeException extends Throwable {
  private String unknownMimeType;

  /**
   * Extends Throwable directly, so it is checked and a catch of Exception will not catch it.
   */
  public UnknownMimeTypeException(String unknownMimeType) {
    super("Unknown mime type from google drive " + unknownMimeType);
    this.unknownMimeType = unknownMimeType;
  }

  public String getUnknownMimeType() {
    return unknownMimeType;
  }

  public void setUnknownMimeType(String unknownMimeType) {
    this.unknownMimeType = unknownMimeType;
  }
}
