package com.ixsadex.connector.plugins.sharepoint.responses.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;

import java.io.IOException;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonDeserialize(using = SPPagingInfo.AdapterDeserialize.class)
@JsonSerialize(using = SPPagingInfo.AdapterSerialize.class)
public class SPPagingInfo extends ObjectType {

  @Generated
  private static final Logger logger = LoggerFactory.getLogger(SPPagingInfo.class);
  private String raw;
  private boolean paged;
  private long pID;

  private SPPagingInfo() {
  }

  public String raw() {
    return raw;
  }

  public boolean paged() {
    return paged;
  }

  public long pID() {
    return pID;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("raw", raw)
        .add("paged", paged)
        .add("p_ID", pID)
        .toString();
  }

  public static class AdapterDeserialize extends JsonDeserializer<SPPagingInfo> {
    @Override
    public SPPagingInfo deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException {
      if (p.isNaN()) {
        return null;
      }

      final String rawValue = p.getText();

      final SPPagingInfo sPPagingInfo = new SPPagingInfo();
      sPPagingInfo.raw = rawValue;

      final String[] splits = rawValue.split("&");

      if (splits.length < 2) {
        return sPPagingInfo;
      }

      //"paged=TRUE&p_ID=3210"

      final String[] pagedStrings = splits[0].split("=");
      sPPagingInfo.paged = "TRUE".equals(pagedStrings[1]);

      final String[] pIDStrings = splits[1].split("=");
      try {
        sPPagingInfo.pID = Long.parseLong(pIDStrings[1]);
      } catch (Exception ex) {
        logger.warn("Couldn't parse value={}", rawValue, ex);
        sPPagingInfo.paged = false;
        sPPagingInfo.pID = -1;
      }

      return sPPagingInfo;
    }
  }

  public static class AdapterSerialize extends JsonSerializer<SPPagingInfo> {
    @Override
    public void serialize(SPPagingInfo value,
        JsonGenerator gen,
        SerializerProvider serializers) throws IOException {
      if (value == null) {
        gen.writeNull();
      } else {
        gen.writeString(value.raw);
      }
    }
  }
}
