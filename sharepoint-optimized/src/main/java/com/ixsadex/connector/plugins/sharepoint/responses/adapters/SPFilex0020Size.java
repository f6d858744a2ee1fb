/*
 * Jackson-bound wrapper for a file size field. It holds the raw text, the size as a long, and a
 * flag for whether a file is present. Deserialization sets hasFile from the size being positive,
 * and serialization writes the raw text back.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;

import java.io.IOException;

@JsonDeserialize(using = SPFilex0020Size.AdapterDeserializer.class)
@JsonSerialize(using = SPFilex0020Size.AdapterSerializer.class)
public class SPFilex0020Size extends ObjectType {

    private String raw;
    private long size;
    private boolean hasFile;

    private SPFilex0020Size() {
        //empty
    }

    public String raw() {
        return raw;
    }

    public boolean hasFile() {
        return hasFile;
    }

    public long getSize() {
        return size;
    }

    public static class AdapterDeserializer extends JsonDeserializer<SPFilex0020Size> {

        @Override
        public SPFilex0020Size deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            SPFilex0020Size file = new SPFilex0020Size();
            // Unlike the sibling adapters, a NaN token gives an object rather than null, with size
            // 0, hasFile false and raw null.
            if (p.isNaN()) {
                file.size = 0;
                file.hasFile = false;
                return file;
            }

            file.raw = p.getText();
            // getValueAsLong falls back to 0 for text that is not a number. Example: "abc" gives
            // size 0 and hasFile false, while "1024" gives 1024 and true.
            file.size = p.getValueAsLong();
            file.hasFile = file.size > 0;

            return file;
        }
    }

    public static class AdapterSerializer extends JsonSerializer<SPFilex0020Size> {
        @Override
        public void serialize(SPFilex0020Size value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            if (value == null) {
                gen.writeNull();
                return;
            }
            // Writes the text form, so a numeric input such as 1024 goes back out as the JSON
            // string "1024".
            gen.writeString(value.raw);
        }

    }
}
