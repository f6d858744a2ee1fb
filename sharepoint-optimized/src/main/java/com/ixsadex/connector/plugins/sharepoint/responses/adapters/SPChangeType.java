/*
 * Jackson-bound wrapper for a numeric change type. It keeps the integer as read and maps it to a
 * Type constant. Deserialization reads the token as an int and looks it up in Type. Serialization
 * writes the original number back, so a code with no constant keeps its value through a round trip
 * even though its type is UNKNOWN.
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
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;

import java.io.IOException;
import java.util.stream.Stream;

@JsonDeserialize(using = SPChangeType.AdapterDeserializer.class)
@JsonSerialize(using = SPChangeType.AdapterSerializer.class)
public class SPChangeType extends ObjectType {

    private Integer raw;
    private Type type;

    private SPChangeType() {
        //empty
    }

    public Integer raw() {
        return raw;
    }

    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("raw", raw)
                .add("Type", type)
                .toString();
    }

    public static class AdapterSerializer extends JsonSerializer<SPChangeType> {
        @Override
        public void serialize(SPChangeType value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            if (value == null) {
                gen.writeNull();
                return;
            }
            // Writes raw rather than type.getValue(), so an input of 16 is written back as 16, not
            // as UNKNOWN's 1000.
            gen.writeNumber(value.raw());
        }

    }

    public static class AdapterDeserializer extends JsonDeserializer<SPChangeType> {

        @Override
        public SPChangeType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // A NaN token gives null; for a token that is not numeric, getIntValue throws instead
            // of returning a value.
            if (p.isNaN()) {
                return null;
            }

            int rawValue = p.getIntValue();
            SPChangeType spType = new SPChangeType();
            spType.raw = rawValue;
            spType.type = SPChangeType.Type.of(rawValue);

            return spType;
        }
    }

    public enum Type {
        ADD(1),
        UPDATE(2),
        DELETED_OBJECT(3),
        RENAME(4),
        MOVE_AWAY(5),
        MOVE_INTO(6),
        RESTORE(7),
        ROLE_ADD(8),
        ROLE_DELETE(9),
        ROLE_UPDATE(10),
        ASSIGNMENT_ADD(11),
        ASSIGNMENT_DELETE(12),
        MEMBER_ADD(13),
        MEMBER_DELETE(14),
        SYSTEM_UPDATE(15),
        SCOPE_ADD(17),
        SCOPE_DELETE(18),
        /**
         * Any unlisted code maps to UNKNOWN. That includes 16, which has no constant here, and an
         * input of 1000 also maps to UNKNOWN.
         */
        UNKNOWN(1000),;

        private final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in order and takes the first match, so each value must stay unique
         * for the mapping to be unambiguous.
         */
        private static Type of(int value) {
            return Stream.of(values())
                    .filter(e -> e.getValue() == value)
                    .findFirst()
                    .orElse(UNKNOWN);
        }

        public int getValue() {
            return value;
        }
    }
}
