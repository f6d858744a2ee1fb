package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Map;

/**
 * Turns a response object into the map of its written properties, the start of the fields of its document.
 */
public final class JsonFieldConverter {

    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private JsonFieldConverter() {}

    public static Map<String, Object> objectToMap(Object object) {
        return MAPPER.convertValue(object, new TypeReference<Map<String, Object>>() {});
    }
}
