/*
 * Jackson-bound wrapper for an object identity string. It keeps the raw text and two parts taken
 * from it, an id and a site GUID. Deserialization gets the id by splitting the raw text on '|'
 * through ObjectIdentityParser, and gets the site GUID by scanning for prefix markers in
 * getSiteGuid. Either part can be missing independently of the other. ChangedTokenObjectIdentity
 * calls the parser and getSiteGuid too, so they are not private. Serialization writes back only
 * the raw string.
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
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonDeserialize(using = SPObjectIdentity.AdapterDeserialize.class)
@JsonSerialize(using = SPObjectIdentity.AdapterSerialize.class)
public class SPObjectIdentity extends ObjectType {

    private static final Logger logger = LoggerFactory.getLogger(SPObjectIdentity.class);
    /**
     * The site GUID starts after SITE_PREFIX and ends at whichever of the other three markers is
     * checked first and found.
     */
    private static final String SITE_PREFIX = ":site:";
    private static final String WEB_PREFIX = ":web:";
    private static final String GROUP_PREFIX = ":g:";
    private static final String USER_PREFIX = ":u:";
    private String raw;
    private String id;
    private String siteGuid;

    private SPObjectIdentity() {
        // empty
    }

    public String raw() {
        return raw;
    }

    public Optional<String> id() {
        return Optional.ofNullable(id);
    }

    public Optional<String> siteGuid() {
        return Optional.ofNullable(siteGuid);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("raw", raw)
                .add("id", id)
                .add("siteGuid", siteGuid)
                .toString();
    }

    public static class AdapterDeserialize extends JsonDeserializer<SPObjectIdentity> {

        @Override
        public SPObjectIdentity deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            if (p.isNaN()) {
                return null;
            }
            SPObjectIdentity objectIdentity = new SPObjectIdentity();
            objectIdentity.raw = p.getText();

            Optional<String> parsedValue = ObjectIdentityParser.create(objectIdentity.raw).parse();

            parsedValue.ifPresent(s -> objectIdentity.id = s);

            Optional<String> siteGuid = getSiteGuid(objectIdentity.raw);
            siteGuid.ifPresent(s -> objectIdentity.siteGuid = s);

            return objectIdentity;
        }
    }

    public static class AdapterSerialize extends JsonSerializer<SPObjectIdentity> {

        @Override
        public void serialize(SPObjectIdentity value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            if (value == null) {
                gen.writeNull();
                return;
            }

            gen.writeString(value.raw);
        }
    }

    /**
     * Splits the raw value once on creation and keeps the parts, so parse does no further string
     * work.
     */
    public static class ObjectIdentityParser {
        private final String rawValue;
        private final String[] split;
        private final boolean isValid;

        private ObjectIdentityParser(String rawValue) {
            this.rawValue = rawValue;
            this.split = this.rawValue.split("\\|");

            // One part means no '|' was present and two means exactly one; more parts make the
            // value invalid.
            this.isValid = split.length == 1 || split.length == 2;
        }

        public static ObjectIdentityParser create(String rawValue) {
            return new ObjectIdentityParser(rawValue);
        }

        /**
         * Example: "x|y" gives "y", "x" gives "x", and "x|" gives "x", because split drops
         * trailing empty parts. "x|y|z" logs a warning and gives empty.
         */
        public Optional<String> parse() {
            if (!isValid) {
                logger.warn("incorrect objectIdentity value: [{}]", rawValue);
                return Optional.empty();
            }

            if (split.length == 1) {
                return Optional.of(split[0]);
            }

            return Optional.of(split[1]);
        }
    }

    /**
     * indexOf finds the first occurrence of each marker. The end marker is chosen by priority, web
     * then group then user, not by which one comes first in the text. Example: "a:site:S1:web:W1"
     * gives "S1".
     */
    static Optional<String> getSiteGuid(String objectIdentity) {
        int siteStart = objectIdentity.indexOf(SITE_PREFIX);
        int webEnd = objectIdentity.indexOf(WEB_PREFIX);
        int groupEnd = objectIdentity.indexOf(GROUP_PREFIX);
        int userEnd = objectIdentity.indexOf(USER_PREFIX);

        if (siteStart != -1) {
            if (webEnd != -1) {
                return Optional.of(objectIdentity.substring(siteStart + SITE_PREFIX.length(), webEnd));
            } else if (groupEnd != -1) {
                return Optional.of(objectIdentity.substring(siteStart + SITE_PREFIX.length(), groupEnd));
            } else if (userEnd != -1) {
                return Optional.of(objectIdentity.substring(siteStart + SITE_PREFIX.length(), userEnd));
            }
        }

        // Reached both when ":site:" is absent and when it is present but none of the end markers
        // follow it.
        logger.warn("Can't get the site guid from objectIdentity: [{}]", objectIdentity);
        return Optional.empty();
    }
}
