/*
 * Jackson-bound value for a change entry's object identity string, which may also carry a change
 * token. Deserialization keeps the raw text and asks CSOMParser for a change token. Only when a
 * token is found does it extract the id through SPObjectIdentity.ObjectIdentityParser and the site
 * GUID through SPObjectIdentity.getSiteGuid. Serialization writes back only the raw string, so the
 * parsed fields are derived and do not round-trip on their own.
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
import com.ixsadex.connector.plugins.sharepoint.util.CSOMParser;

import java.io.IOException;
import java.util.Optional;

@JsonDeserialize(using = ChangedTokenObjectIdentity.AdapterDeserializer.class)
@JsonSerialize(using = ChangedTokenObjectIdentity.AdapterSerializer.class)
public class ChangedTokenObjectIdentity extends ObjectType {

    private String raw;
    private String changedToken;
    private String id;
    private String siteGuid;

    private ChangedTokenObjectIdentity() {
        // empty
    }

    public Optional<String> id() {
        return Optional.ofNullable(id);
    }

    public String raw() {
        return raw;
    }

    public Optional<String> changedToken() {

        return Optional.ofNullable(changedToken);
    }

    public Optional<String> siteGuid() {
        return Optional.ofNullable(siteGuid);
    }

    @Override
    public String toString() {
        // The id field is labelled "prefixLess" in this output.
        return MoreObjects.toStringHelper(this)
                .add("raw", raw)
                .add("changedToken", changedToken)
                .add("prefixLess", id)
                .add("siteGuid", siteGuid)
                .toString();
    }

    public static class AdapterSerializer extends JsonSerializer<ChangedTokenObjectIdentity> {
        @Override
        public void serialize(ChangedTokenObjectIdentity value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            if (value == null) {
                gen.writeNull();
                return;
            }
            gen.writeString(value.raw);
        }

    }

    public static class AdapterDeserializer extends JsonDeserializer<ChangedTokenObjectIdentity> {

        @Override
        public ChangedTokenObjectIdentity deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // A NaN number token gives null; any other token's text becomes raw, even when nothing
            // can be extracted from it.
            if (p.isNaN()) {
                return null;
            }
            String rawValue = p.getText();
            ChangedTokenObjectIdentity objectIdentity = new ChangedTokenObjectIdentity();
            objectIdentity.raw = rawValue;

            Optional<String> changedToken = CSOMParser.buildChangeToken(rawValue);
            // Without a change token, id and siteGuid stay null and their accessors return empty,
            // even when the raw text has parts the parser could read.
            if (!changedToken.isPresent()) {
                return objectIdentity;
            }
            objectIdentity.changedToken = changedToken.get();

            // Example: "a|b" sets id to "b" and "a" sets it to "a", while "a|b|c" leaves it null
            // and logs a warning.
            Optional<String> parsedValue = SPObjectIdentity.ObjectIdentityParser.create(rawValue).parse();

            parsedValue.ifPresent(s -> objectIdentity.id = s);

            // The site GUID is the text after ":site:" up to ":web:", ":g:" or ":u:"; when none is
            // found it stays null and a warning is logged.
            Optional<String> siteGuid = SPObjectIdentity.getSiteGuid(rawValue);
            siteGuid.ifPresent(s -> objectIdentity.siteGuid = s);

            return objectIdentity;
        }
    }
}
