/*
 * Keeps one shared Jackson mapper that turns JSON strings and maps into model objects and back.
 * Processing failures from reading or writing strings are rethrown as SharepointRuntimeException.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;

import java.util.Map;

public class JsonSpResponse {
  private static ObjectMapper objectMapper;

  static {
    objectMapper = new ObjectMapper();
    // Field names without an explicit JSON name map to capitalised keys, for example fileRef to
    // "FileRef".
    objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.UPPER_CAMEL_CASE);
    // Unknown keys are skipped instead of failing, so a model declares only the fields it needs.
    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
  }

  public static <T> T convertValue(Map<String, Object> metadata, Class<T> clazz) {
    // Not wrapped: a type mismatch here surfaces as Jackson's IllegalArgumentException.
    return objectMapper.convertValue(metadata, clazz);
  }

  public static <T> T readValue(String metadata, Class<T> clazz) {
    try {
      return objectMapper.readValue(metadata, clazz);
    } catch (JsonProcessingException e) {
      throw new SharepointRuntimeException("Error processing json string", e);
    }
  }

  public static String writeValueAsString(ObjectType metadata) {
    try {
      return objectMapper.writeValueAsString(metadata);
    } catch (JsonProcessingException e) {
      throw new SharepointRuntimeException("Error processing json string", e);
    }
  }
}
