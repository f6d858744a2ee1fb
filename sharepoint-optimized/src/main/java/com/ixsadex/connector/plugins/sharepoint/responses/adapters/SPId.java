/*
 * Jackson-bound wrapper for an id value from SharePoint responses. It keeps the raw text and, when
 * CSOMParser.getGuidFromSharePointFormat can extract one, a GUID. Serialization writes back only
 * the raw text. It does not extend ObjectType.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.util.CSOMParser;

import java.io.IOException;
import java.util.Optional;

@JsonDeserialize(using = SPId.AdapterDeserialize.class)
@JsonSerialize(using = SPId.AdapterSerialize.class)
public class SPId {
    private String raw;
    private String id;

    private SPId() {
        //empty
    }

    public String raw() {
        return raw;
    }

    /**
     * Empty when CSOMParser found no GUID in the raw text.
     */
    public Optional<String> id() {
        return Optional.ofNullable(id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("raw", raw)
                .add("id", id)
                .toString();
    }

    public static class AdapterDeserialize extends JsonDeserializer<SPId> {

        @Override
        public SPId deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // A NaN token gives null instead of an object.
            if (p.isNaN()) {
                return null;
            }
            SPId spId = new SPId();
            spId.raw = p.getText();

            Optional<String> guid = CSOMParser.getGuidFromSharePointFormat(spId.raw);
            // If no GUID is found the object is still returned with id null, so callers must check
            // id() before using it.
            if (!guid.isPresent()) {
                return spId;
            }

            spId.id = guid.get();

            return spId;
        }
    }

    public static class AdapterSerialize extends JsonSerializer<SPId> {

        @Override
        public void serialize(SPId value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            if (value == null) {
                gen.writeNull();
                return;
            }

            gen.writeString(value.raw);
        }
    }
}
