package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.google.common.base.MoreObjects;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeToken extends ObjectType {
  @Generated
  private static final Logger logger = LoggerFactory.getLogger(ChangeToken.class);

  public String stringValue;

  private ChangeToken() {
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("stringValue", stringValue)
        .toString();
  }
}
