/*
 * Jackson-bound wrapper for a date string from SharePoint responses. The text is kept as is, and a
 * parsed Date is stored beside it when DateFormatter can read the text in SharePoint's format.
 * Serialization writes only the raw string, so the output matches the input whether or not parsing
 * succeeded.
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
import com.ixsadex.connector.plugins.sharepoint.util.DateFormatter;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

@JsonDeserialize(using = SPDate.AdapterDeserializer.class)
@JsonSerialize(using = SPDate.AdapterSerializer.class)
public class SPDate extends ObjectType {

    private String raw;
    private Date date;

    private SPDate() {
        //empty
    }

    public String raw() {
        return raw;
    }

    /**
     * Empty when the raw text could not be parsed; raw() still holds the original value in that
     * case.
     */
    public Optional<Date> date() {
        return Optional.ofNullable(date);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("raw", raw)
                .add("date", date)
                .toString();
    }

    public static class AdapterDeserializer extends JsonDeserializer<SPDate> {

        @Override
        public SPDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // A NaN token gives null; any other token's text is taken as the date string.
            if (p.isNaN()) {
                return null;
            }

            SPDate spDate = new SPDate();
            spDate.raw = p.getText();

            Optional<Date> parseDate = DateFormatter.getDateFromSharePointFormat(spDate.raw);

            // An unparseable date is not an error: the object is returned with date left null.
            if (!parseDate.isPresent()) {
                return spDate;
            }

            spDate.date = parseDate.get();

            return spDate;
        }
    }

    public static class AdapterSerializer extends JsonSerializer<SPDate> {
        @Override
        public void serialize(SPDate value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            if (value == null) {
                gen.writeNull();
                return;
            }
            gen.writeString(value.raw);
        }

    }
}
