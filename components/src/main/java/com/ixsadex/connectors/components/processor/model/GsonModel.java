/*
 * Converts crawl items between typed model objects and the flat string-keyed maps stored as item
 * metadata and index fields, using Gson. of(...) reads a stored metadata map back into a
 * TypedInput by loading the class named under _input_type_, while TypedInput's default methods go
 * the other way through MetadataHelper or FieldsHelper. Both helpers build their Gson from
 * genericBuilder, but only the metadata one adds TypedInputAdapter. That adapter turns each nested
 * object or array into a marked JSON string and splits long object strings into numbered part
 * keys, so metadata must be read back with the same Gson that wrote it.
 */
package com.ixsadex.connectors.components.processor.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ixsadex.connectors.components.processor.model.gson.AnnotationExclusionStrategy;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableListTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableMapTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableSetTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.MapBuilderHelper;
import com.ixsadex.connectors.components.processor.model.gson.MapMetadataDeserializer;
import com.ixsadex.connectors.components.processor.model.gson.MetadataFieldNamingStrategy;
import com.ixsadex.connectors.components.processors.IncompatibleDataInput;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonModel
{
    private static final Logger logger = LoggerFactory.getLogger(GsonModel.class);
    /**
     * Generic type for Map<String, Object>. It is the target of every map conversion here and the
     * key under which MapMetadataDeserializer is registered.
     */
    private static final Type METADATA_TYPE = new TypeToken<Map<String, Object>>()
    {
    }.getType();

    /**
     * Metadata key holding the fully qualified class name of the item; typedMap writes it and
     * of(Map) loads the class from it.
     */
    private static final String ITEM_TYPE = "_input_type_";

    /**
     * Shared base configuration for every Gson here: adapters for Guava immutable collections, the
     * metadata map deserializer and the auto-value-gson generated adapters. A new builder is
     * returned on each call, so callers can add settings without affecting each other.
     */
    private static GsonBuilder genericBuilder()
    {
        GsonBuilder builder = new GsonBuilder();
        return builder
            .registerTypeAdapterFactory(new ImmutableMapTypeAdapterFactory())
            .registerTypeAdapter(ImmutableMap.class, ImmutableMapTypeAdapterFactory.newCreator())
            .registerTypeAdapterFactory(new ImmutableSetTypeAdapterFactory())
            .registerTypeAdapter(ImmutableSet.class, ImmutableSetTypeAdapterFactory.newCreator())
            .registerTypeAdapterFactory(new ImmutableListTypeAdapterFactory())
            .registerTypeAdapter(ImmutableList.class, ImmutableListTypeAdapterFactory.newCreator())
            .registerTypeAdapter(METADATA_TYPE, MapMetadataDeserializer.create())
            .registerTypeAdapterFactory(GenerateTypeAdapter.FACTORY);
    }

    /**
     * Item model that can be written both to item metadata and to index fields. toItemMetadata
     * keeps the type name so that of(Map) can rebuild the object, while the toItemFields variants
     * drop it along with id and add crawlHostname.
     */
    public interface TypedInput
    {
        String inputId();

        default Consumer<MapBuilder> toItemMetadata()
        {
            Map<String, Object> metadata = MetadataHelper.typedMap(this);
            return MapBuilderHelper.toMapBuilder(metadata);
        }

        default Consumer<MapBuilder> toItemFields()
        {
            Map<String, Object> fields = FieldsHelper.toFields(FieldsHelper.serializeWithExclude(this), Collections.emptyMap());
            return MapBuilderHelper.toMapBuilder(fields);
        }

        /**
         * Fields of other are merged over this object's fields, so a key present in both takes
         * other's value.
         */
        default Consumer<MapBuilder> toItemFields(Object other)
        {
            Map<String, Object> fields = FieldsHelper.toFields(FieldsHelper.serializeWithExclude(this), FieldsHelper.serializeWithExclude(other));
            return MapBuilderHelper.toMapBuilder(fields);
        }

        default Consumer<MapBuilder> toItemFields(Map<String, Object> additionalFields)
        {
            Map<String, Object> fields = FieldsHelper.toFields(FieldsHelper.serializeWithExclude(this), additionalFields);
            return MapBuilderHelper.toMapBuilder(fields);
        }

        /**
         * Sources are applied in the order this, other, additionalFields, and a later source
         * overwrites an earlier one for the same key; crawlHostname is set again in the second
         * toFields pass before additionalFields is merged.
         */
        default Consumer<MapBuilder> toItemFields(Object other, Map<String, Object> additionalFields)
        {
            Map<String, Object> fields = FieldsHelper.toFields(FieldsHelper.serializeWithExclude(this), FieldsHelper.serializeWithExclude(other));
            return MapBuilderHelper.toMapBuilder(FieldsHelper.toFields(fields, additionalFields));
        }
    }

    /**
     * Entry point for a fetched input. Without an id it becomes a fresh InitialInput; otherwise
     * its metadata is parsed. Any failure, such as a missing type key, an unknown class or JSON
     * that no longer fits the class, is logged and turned into an IncompatibleDataInput that keeps
     * the input id and the cause message.
     */
    public static TypedInput of(FetchInput input)
    {
        if(!input.hasId()) {
            return new InitialInput();
        }
        try {
            return of(input.getMetadata());
        } catch (Exception e) {
            logger.error("Input={} failed while parsing", input.getId(), e);
            String message = String.format("Error message: Incompatible data in CrawlDB, please clear CrawlDB collection and crawl from scratch. Cause: %s", e.getMessage());
            return IncompatibleDataInput.builder().inputId(input.getId()).error(message).build();
        }
    }

    @VisibleForTesting
    public static TypedInput of(Map<String, Object> raw) throws ClassNotFoundException
    {
        // A null map is treated as empty, so it then fails the type check below with
        // IllegalArgumentException.
        if(raw == null) {
            raw = new HashMap<>();
        }

        String rawType = (String) raw.get(ITEM_TYPE);
        if(rawType == null) {
            throw new IllegalArgumentException("Metadata without " + ITEM_TYPE);
        }
        logger.trace("Item raw.type={}", rawType);

        // ClassNotFoundException propagates to the caller when the named class cannot be loaded.
        Class itemClass = Class.forName(rawType);
        logger.debug("Item type={} from raw={}", itemClass.getSimpleName(), rawType);

        return MetadataHelper.mapToTypedInput(raw, itemClass);
    }

    private static class MetadataHelper
    {
        /**
         * Gson for metadata: it renames fields through MetadataFieldNamingStrategy and routes
         * every TypedInput through TypedInputAdapter.
         */
        private static final Gson METADATA_GSON = metadataBuilder().create();

        static GsonBuilder metadataBuilder()
        {
            return genericBuilder()
                .setFieldNamingStrategy(new MetadataFieldNamingStrategy())
                .registerTypeAdapterFactory(new TypedInputAdapterFactory())
                .registerTypeAdapter(METADATA_TYPE, MapMetadataDeserializer.create());
        }

        static <T extends TypedInput> T mapToTypedInput(String raw, Class<T> clazz)
        {
            return METADATA_GSON.fromJson(raw, clazz);
        }

        static <T extends TypedInput> T mapToTypedInput(Map<String, Object> raw, Class<T> clazz)
        {
            return MetadataHelper.toMap(raw, clazz);
        }

        /**
         * The conversion goes from map to JSON tree to object, so it passes through
         * TypedInputAdapter.read, which reassembles split parts and parses marked nested strings
         * before the class's own adapter runs.
         */
        static <T> T toMap(Map<String, Object> map, Class<T> clazz)
        {
            return METADATA_GSON.fromJson(METADATA_GSON.toJsonTree(map), clazz);
        }

        @SuppressWarnings("unchecked")
        static <T> Map<String, Object> serialize(T model)
        {
            // toJsonTree runs TypedInputAdapter.write, so nested objects and arrays reach the map
            // as JSON strings, and large objects arrive as several part keys.
            JsonElement jsonElement = METADATA_GSON.toJsonTree(model);
            Map<String, Object> map = METADATA_GSON.fromJson(jsonElement, METADATA_TYPE);
            logger.trace("Serializing metadata fields type={}, map={}", model.getClass().getSimpleName(), map);
            return map;
        }

        @SuppressWarnings("unchecked")
        static <T extends TypedInput> Map<String, Object> typedMap(T model)
        {
            Map<String, Object> item = serialize(model);
            // The type key is added only when the serialized form lacks it; id is then removed, so
            // the returned map has no id key.
            if(!item.containsKey(ITEM_TYPE)) {
                item.put(ITEM_TYPE, model.getClass().getName());
            }
            item.remove("id");
            logger.trace("Serializing object type={}, map={}", model.getClass().getSimpleName(), item);
            return item;
        }
    }

    private static class FieldsHelper
    {
        /**
         * Gson for index fields: it skips members chosen by AnnotationExclusionStrategy and has no
         * TypedInputAdapter, so nested objects and arrays stay structured.
         */
        private static final Gson FIELDS_GSON = fieldsBuilder().create();

        static GsonBuilder fieldsBuilder()
        {
            return genericBuilder()
                .setExclusionStrategies(new AnnotationExclusionStrategy());
        }

        @SuppressWarnings("unchecked")
        static <T> Map<String, Object> serializeWithExclude(T model)
        {
            Map<String, Object> map = FIELDS_GSON.fromJson(FIELDS_GSON.toJsonTree(model), METADATA_TYPE);
            logger.trace("Serializing fields type={}, map={}", model.getClass().getSimpleName(), map);
            return map;
        }

        /**
         * Mutates and returns fields. crawlHostname is set first, so an additional field with that
         * name replaces it. id and _input_type_ are removed last, so they are dropped even when
         * additionalFields supplies them. A null additionalFields only adds the hostname.
         */
        static Map<String, Object> toFields(Map<String, Object> fields, Map<String, Object> additionalFields)
        {
            fields.put("crawlHostname", HostnameHelper.HOST_NAME);

            if(additionalFields != null) {
                fields.putAll(additionalFields);
            }
            fields.remove("id");
            fields.remove("_input_type_");
            return fields;
        }
    }

    static class TypedInputAdapterFactory implements TypeAdapterFactory
    {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            // Returning null tells Gson that this factory does not handle the type, so Gson moves
            // on to the next factory.
            if(!TypedInput.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Typed'
            }

            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory and gives the adapter Gson would otherwise use
            // for the type; gson.getAdapter here would return TypedInputAdapter again and recurse.
            TypeAdapter<TypedInput> delegate = (TypeAdapter<TypedInput>) gson.getDelegateAdapter(this, type);
            return (TypeAdapter<T>) new TypedInputAdapter(elementAdapter, delegate);
        }
    }

    static class TypedInputAdapter extends TypeAdapter<TypedInput>
    {
        /**
         * Marker entries are added inside nested objects and arrays before they are turned into
         * strings; read uses them to tell a serialized container from an ordinary string.
         */
        private static final String INNER_OBJECT_TYPE = "_inner_object_";
        private static final String INNER_ARRAY_TYPE = "_inner_array_";

        private static final JsonPrimitive INNER_OBJECT_PRIMITIVE = new JsonPrimitive(INNER_OBJECT_TYPE);
        private static final JsonPrimitive INNER_ARRAY_PRIMITIVE = new JsonPrimitive(INNER_ARRAY_TYPE);

        /**
         * Part keys have the form ___part_<field>_<n>. SPLIT_CHUNK is the longest string kept in
         * one value: 11000 characters unless the components.model.split.chunk system property sets
         * another number.
         */
        private static final String SPLIT_PART = "___part_";
        private static final String SPLIT_NO_VALUE = "-no-value-";
        private static final int SPLIT_CHUNK = Integer.getInteger("components.model.split.chunk", 11000);

        private final TypeAdapter<JsonElement> elementAdapter;
        private final TypeAdapter<TypedInput> delegate;

        TypedInputAdapter(TypeAdapter<JsonElement> elementAdapter, TypeAdapter<TypedInput> delegate)
        {
            this.elementAdapter = elementAdapter;
            this.delegate = delegate;
        }

        @Override
        public void write(JsonWriter out, TypedInput value) throws IOException
        {
            JsonElement tree = this.delegate.toJsonTree(value);
            JsonObject typed = tree.getAsJsonObject();
            // The loop iterates over a copy because it adds and removes keys of typed, and
            // changing a JsonObject while walking its live entry set would fail.
            Set<Entry<String, JsonElement>> elements = new HashSet<>(typed.entrySet());
            for (Entry<String, JsonElement> entry : elements) {
                if(entry.getValue().isJsonObject()) {
                    JsonObject innerObject = entry.getValue().getAsJsonObject();
                    // The marker is added to the delegate's tree in place before the object is
                    // written out as a string.
                    innerObject.add(INNER_OBJECT_TYPE, INNER_OBJECT_PRIMITIVE);
                    String inner = elementAdapter.toJson(innerObject);
                    // Example with the default chunk: a 25000-character field body becomes
                    // ___part_body_0 and ___part_body_1 of 11000 characters each plus
                    // ___part_body_2 of 3000, and the key body itself is removed.
                    if(inner.length() > SPLIT_CHUNK) {
                        Iterable<String> chunks = Splitter.fixedLength(SPLIT_CHUNK).split(inner);
                        typed.remove(entry.getKey());
                        int i = 0;
                        for (String chunk : chunks) {
                            typed.add(SPLIT_PART + entry.getKey() + "_" + i++, new JsonPrimitive(chunk));
                        }
                    } else {
                        typed.add(entry.getKey(), new JsonPrimitive(inner));
                    }
                } else if(entry.getValue().isJsonArray()) {
                    JsonArray innerArray = entry.getValue().getAsJsonArray();
                    // Arrays get the marker as their last element and are stored as one string,
                    // never split whatever their length; primitives and nulls pass through
                    // unchanged.
                    innerArray.add(INNER_ARRAY_PRIMITIVE);
                    String inner = elementAdapter.toJson(innerArray);
                    typed.add(entry.getKey(), new JsonPrimitive(inner));
                }
            }
            // tree is the same object as typed, so it is written with all the replacements above.
            this.elementAdapter.write(out, tree);
        }

        @Override
        public TypedInput read(JsonReader in) throws IOException
        {
            JsonElement tree = elementAdapter.read(in);
            JsonObject typed = tree.getAsJsonObject();

            Set<Entry<String, JsonElement>> elements = new HashSet<>(typed.entrySet());
            // Part entries are merged back into one string entry per field name, and all other
            // entries come back unchanged.
            Set<Entry<String, JsonElement>> parts = assemble(elements);

            for(Entry<String, JsonElement> entry : parts) {
                if(entry.getValue().isJsonPrimitive()) {
                    JsonPrimitive innerObject = entry.getValue().getAsJsonPrimitive();
                    if(innerObject.isString()) {
                        String inner = innerObject.getAsString();
                        // The object marker is checked first. A matching string is parsed as a
                        // JSON object, and the marker key is removed before the value replaces the
                        // field in typed.
                        if (inner.contains(INNER_OBJECT_TYPE)) {
                            JsonElement realObject = elementAdapter.fromJson(inner);
                            realObject.getAsJsonObject().remove(INNER_OBJECT_TYPE);
                            typed.add(entry.getKey(), realObject);
                        } else if (inner.contains(INNER_ARRAY_TYPE)) {
                            JsonElement realObject = elementAdapter.fromJson(inner);
                            // Parsed arrays lose the marker element before replacing the field.
                            realObject.getAsJsonArray().remove(INNER_ARRAY_PRIMITIVE);
                            typed.add(entry.getKey(), realObject);
                        }
                    }
                }
            }

            // The delegate now sees the restored nested values under their original keys.
            return this.delegate.fromJsonTree(tree);
        }

        /**
         * Separates part entries, which putPart groups by field name, from all other entries. Each
         * group is sorted by part index and concatenated, so parts arriving in any HashSet order
         * still rebuild the original string.
         */
        private static Set<Entry<String, JsonElement>> assemble(Set<Entry<String, JsonElement>> elements)
        {
            Set<Entry<String, JsonElement>> jsonParts = new HashSet<>();
            Map<String, List<Part>> eachPart = new HashMap<>();

            for(Entry<String, JsonElement> entry : elements) {
                if(entry.getValue().isJsonPrimitive() && entry.getKey().startsWith(SPLIT_PART)) {
                    putPart(eachPart, entry);
                } else {
                    jsonParts.add(entry);
                }
            }

            for(Entry<String, List<Part>> entry : eachPart.entrySet()) {
                List<Part> moreParts = entry.getValue();
                moreParts.sort(new PartComparator());
                StringBuilder inner = new StringBuilder();
                for (Part partItem : moreParts) {
                    inner.append(partItem.value);
                }

                Entry<String, JsonElement> jsonEntry =
                    new AbstractMap.SimpleEntry<>(entry.getKey(), new JsonPrimitive(inner.toString()));

                jsonParts.add(jsonEntry);
            }

            return jsonParts;
        }

        private static void putPart(Map<String, List<Part>> eachPart, Entry<String, JsonElement> entry)
        {
            JsonPrimitive innerObject = entry.getValue().getAsJsonPrimitive();

            // Example: ___part_body_text_12 becomes body_text_12. The last underscore is at
            // position 9, so fixedLength(9) with limit 2 yields body_text and _12, and the index
            // parses as 12. Underscores inside the field name survive because only the last one
            // separates the index.
            String key = entry.getKey().replace(SPLIT_PART, "");

            // split into the field name and the "_<index>" suffix at the last underscore
            int index = key.lastIndexOf("_");
            Iterable<String> chunks = Splitter.fixedLength(index).limit(2).split(key);

            String newKey = Iterables.getFirst(chunks, SPLIT_NO_VALUE);
            String part = Iterables.getLast(chunks, SPLIT_NO_VALUE);
            // An empty split result, or an empty name or index, means the key is malformed, and
            // the entry is skipped.
            if(SPLIT_NO_VALUE.equals(newKey) || SPLIT_NO_VALUE.equals(part)) {
                return;
            }
            if(Strings.isNullOrEmpty(newKey) || Strings.isNullOrEmpty(part)) {
                return;
            }

            List<Part> parts;
            if(eachPart.containsKey(newKey)) {
                parts = eachPart.get(newKey);
            } else {
                parts = new ArrayList<>();
            }

            part = part.replace("_", "");

            // A non-numeric index is ignored. The list is put into the map only after a part is
            // added, so a field whose parts all fail to parse is not reassembled.
            try {
                int partIndex = Integer.parseInt(part);
                parts.add(new Part(partIndex, innerObject.getAsString()));
                eachPart.put(newKey, parts);
            } catch(Exception e) {
                // ignore
            }
        }
    }

    /**
     * One chunk of a split field: its position, taken from the key suffix, and its text.
     */
    static class Part
    {
        int index;
        String value;

        Part(int index, String value)
        {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Orders parts by numeric index, so part 10 follows part 9, which a string sort of the keys
     * would not do. The subtraction cannot overflow for the small non-negative indexes that write
     * produces.
     */
    static class PartComparator implements Comparator<Part>
    {
        @Override
        public int compare(Part left, Part right)
        {
            return left.index - right.index;
        }
    }

    /**
     * Exposes only the shared base configuration, without the metadata naming strategy,
     * TypedInputAdapter or field exclusions.
     */
    public static GsonBuilder gsonBuilder()
    {
        return genericBuilder();
    }
}
