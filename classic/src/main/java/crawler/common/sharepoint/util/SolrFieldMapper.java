/*
 * Builds Solr-style field names by appending a type suffix chosen from the runtime Java type of a
 * value, and strips that suffix off again. getHints classifies a value into a set of Type flags,
 * recursing through getCollectionHints for arrays and collections. getFieldName looks that set up
 * in TYPE_MAPPING to pick the suffix. getOrigFieldName repeats the same classification, so a name
 * is stripped only when that value would have received a suffix.
 */
package crawler.common.sharepoint.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Chars;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SolrFieldMapper {
    private static final Logger logger = LogManager.getLogger(SolrFieldMapper.class); 
    
    /**
     * Flags are combined into a set: one scalar kind, plus MULTI when the value held several
     * elements.
     */
    enum Type {
        STRING,
        DATETIME,
        INTEGER,
        LONG,
        FLOAT,
        DOUBLE,
        BOOLEAN,
        MULTI,
    }
    
    /**
     * Keys are compared by set equality, so the order in which flags are added does not matter.
     * Any set not listed here, such as the empty set or MULTI alone, means the value cannot be
     * mapped.
     */
    private static ImmutableMap<Set<Type>, String> TYPE_MAPPING = ImmutableMap.<Set<Type>, String>builder()
        .put(Sets.newHashSet(Type.STRING), "%s_s")
        .put(Sets.newHashSet(Type.STRING, Type.MULTI), "%s_ss")
        .put(Sets.newHashSet(Type.DATETIME), "%s_dt")
        .put(Sets.newHashSet(Type.DATETIME, Type.MULTI), "%s_dts")
        .put(Sets.newHashSet(Type.INTEGER), "%s_i")
        .put(Sets.newHashSet(Type.INTEGER, Type.MULTI), "%s_is")
        .put(Sets.newHashSet(Type.LONG), "%s_l")
        .put(Sets.newHashSet(Type.LONG, Type.MULTI), "%s_ls")
        .put(Sets.newHashSet(Type.FLOAT), "%s_f")
        .put(Sets.newHashSet(Type.FLOAT, Type.MULTI), "%s_fs")
        .put(Sets.newHashSet(Type.DOUBLE), "%s_d")
        .put(Sets.newHashSet(Type.DOUBLE, Type.MULTI), "%s_ds")
        .put(Sets.newHashSet(Type.BOOLEAN), "%s_b")
        .put(Sets.newHashSet(Type.BOOLEAN, Type.MULTI), "%s_bs")
        .build();
    
    /**
     * Returns empty when the value's hints have no mapping, for instance when the value is null.
     * Example: field 'title' with value 42 gives {INTEGER}, format '%s_i', and the result
     * 'title_i'.
     */
    public static Optional<String> getFieldName(String field, Object value) {
        Set<Type> hints = getHints(value);
        
        if (!TYPE_MAPPING.containsKey(hints)) {
            logger.debug("Could not deduce field type for field '{}' with class '{}' with value: {}", field, value == null ? "null" : value.getClass().getName(), value);
            return Optional.empty();
        }
        String hintFormat = TYPE_MAPPING.get(hints);
        // Skips appending when the name already carries the suffix, so 'title_i' with an Integer
        // stays 'title_i' instead of becoming 'title_i_i'.
        if (field != null && field.endsWith(hintFormat.replace("%s", ""))) {
            return Optional.of(field);
        }
        
        // A null field reaches this line and is formatted by String.format as 'null' followed by
        // the suffix.
        return Optional.of(String.format(hintFormat, field));
    }
    
    public static Set<Type> getHints(Object value) {
        if (value == null) {
            return Collections.emptySet();
        }
        Set<Type> types = Sets.newHashSet();

        // Primitive arrays are boxed into lists, so their elements go through the same collection
        // logic as other collections. Arrays of any other element type except String yield the
        // empty set.
        if (value.getClass().isArray()) {
            if (value instanceof short[]) {
                types.addAll(getCollectionHints(Shorts.asList((short[]) value)));
            } else if (value instanceof int[]) {
                types.addAll(getCollectionHints(Ints.asList((int[]) value)));
            } else if (value instanceof byte[]) {
                types.addAll(getCollectionHints(Bytes.asList((byte[]) value)));
            } else if (value instanceof char[]) {
                types.addAll(getCollectionHints(Chars.asList((char[]) value)));
            } else if (value instanceof long[]) {
                types.addAll(getCollectionHints(Longs.asList((long[]) value)));
            } else if (value instanceof double[]) {
                types.addAll(getCollectionHints(Doubles.asList((double[]) value)));
            } else if (value instanceof float[]) {
                types.addAll(getCollectionHints(Floats.asList((float[]) value)));
            } else if (value instanceof boolean[]) {
                types.addAll(getCollectionHints(Booleans.asList((boolean[]) value)));
            } else if (value instanceof String[]) {
                types.addAll(getCollectionHints(Arrays.asList((String[]) value)));
            } else {
                return Collections.emptySet();
            }
        } else if (value instanceof Collection) {
            types.addAll(getCollectionHints((Collection<?>) value));
        } else if (value instanceof Double) {
            types.add(Type.DOUBLE);
        } else if (value instanceof Float) {
            types.add(Type.FLOAT);
        } else if (value instanceof Long) {
            types.add(Type.LONG);
        } else if (value instanceof Integer) {
            types.add(Type.INTEGER);
        } else if (value instanceof Boolean) {
            types.add(Type.BOOLEAN);
        } else if (value instanceof String) {
            types.add(Type.STRING);
        } else if (value instanceof Date) {
            types.add(Type.DATETIME);
        } else if (value instanceof byte[]) {
            // byte[] is an array and already handled above
        } else {
            return Collections.emptySet();
        }

        return types;
    }

    private static Set<Type> getCollectionHints(Collection<?> values) {
        // Counts the distinct element classes; exactly one means the first element's hints
        // describe every element. An empty collection (zero classes) or mixed classes, such as an
        // Integer and a Long, fall back to a multi-valued string, which maps to '_ss'.
        Set<Class> types = values.stream().map(Object::getClass).collect(Collectors.toSet());
        if (types.size() == 1) {
            // Recurses, so a list of lists of strings gives {STRING, MULTI}. Adding MULTI again
            // leaves the same set, which is still the '_ss' key.
            Set<Type> hints = new HashSet<>(getHints(Iterables.get(values, 0)));
            hints.add(Type.MULTI);
            return hints;
        } else {
            return new HashSet<>(Arrays.asList(Type.STRING, Type.MULTI));
        }
    }
    
    /**
     * Uses the value only to decide whether a suffix was added. When the hints map, everything
     * from the last underscore on is dropped, so 'my_title_s' becomes 'my_title'; when they do
     * not, the name is returned unchanged.
     */
    public static String getOrigFieldName(String transformedField, Object value) {
    	Set<Type> hints = getHints(value);
        
        if (!TYPE_MAPPING.containsKey(hints)) {
            logger.debug("Could not deduce field type for field '{}' with class '{}' with value: {}", transformedField, value == null ? "null" : value.getClass().getName(), value);
            return transformedField;
        }

        return transformedField.substring(0, transformedField.lastIndexOf("_"));
    }
}
