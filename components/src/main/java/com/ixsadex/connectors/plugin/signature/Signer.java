package com.ixsadex.connectors.plugin.signature;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * A utility to compute a document signature using Murmur3 128-bit hashing.
 */
@Slf4j
public abstract class Signer {

    /**
     * The hash function is shared by all signers, while each signer owns its own Hasher. A Hasher
     * should not be used after hash(), so call buildSignature once per instance.
     */
    private static final HashFunction hashFunction = Hashing.murmur3_128();
    private final Hasher hasher = hashFunction.newHasher();

    protected Signer() {}

    /**
     * Adds document entries in a sorted manner to ensure consistent signature generation.
     */
    abstract void addEntries();

    /**
     * Computes a hash signature for a document.
     *
     * @return A string representing the computed signature.
     */
    public String buildSignature() {
        addEntries();
        // The 128-bit hash is rendered as 32 lowercase hex characters.
        return hasher.hash().toString();
    }

    /**
     * Adds a key-value pair to the hash computation. Ensures type-safe hashing.
     * <p>
     * Note: nested maps are skipped entirely; for `null` or unsupported values only the key is hashed.
     *
     * @param key   The key representing the field.
     * @param value The value associated with the key.
     */
    protected void addEntry(String key, Object value) {
        // Handle lists by converting them to a joined string
        Object updatedValue = value;

        // A map value is dropped together with its key, so the entry leaves no trace in the hash.
        if (value instanceof Map) {
            log.warn("Skipping nested map from hashing: {}", value);
            return;
        }

        // A list is joined into one string, for example [1, "b"] becomes "1_b". An empty list
        // hashes as "", and ["a","b"] and ["a_b"] produce the same string.
        if (value instanceof List<?> list) {
            updatedValue = toString(list);
        }

        // The key is hashed before the type dispatch, so null or unsupported values still
        // contribute their key.
        hasher.putString(key, StandardCharsets.UTF_8);

        if (updatedValue instanceof String) {
            addValue((String) updatedValue);
        } else if (updatedValue instanceof Boolean) {
            addValue((Boolean) updatedValue);
        } else if (updatedValue instanceof Integer) {
            addValue((Integer) updatedValue);
        } else if (updatedValue instanceof Long) {
            addValue((Long) updatedValue);
        } else if (updatedValue instanceof Double) {
            addValue((Double) updatedValue);
        } else if (updatedValue instanceof Float) {
            addValue((Float) updatedValue);
        } else if (updatedValue instanceof Date) {
            addValue((Date) updatedValue);
        } else {
            // Types such as Short, BigDecimal or Set reach this branch, and only their key is
            // hashed.
            log.warn("Skipping value for key: {}", key);
        }
    }


    /**
     * Adds a String value to the hasher using UTF-8 encoding.
     *
     * @param value String value.
     */
    protected void addValue(String value) {
        hasher.putString(value, StandardCharsets.UTF_8);
    }

    /**
     * Adds a Boolean value to the hasher.
     *
     * @param value Boolean value.
     */
    protected void addValue(Boolean value) {
        hasher.putBoolean(value);
    }

    /**
     * Adds a Long value to the hasher.
     *
     * @param value Long value.
     */
    protected void addValue(Long value) {
        hasher.putLong(value);
    }

    /**
     * Adds an Integer value to the hasher.
     *
     * @param value Integer value.
     */
    protected void addValue(Integer value) {
        hasher.putInt(value);
    }

    /**
     * Adds a Double value to the hasher.
     *
     * @param value Double value.
     */
    protected void addValue(Double value) {
        hasher.putDouble(value);
    }

    /**
     * Adds a Float value to the hasher.
     *
     * @param value Float value.
     */
    protected void addValue(Float value) {
        hasher.putFloat(value);
    }

    /**
     * Adds a Date value to the hasher.
     *
     * @param value Date value.
     */
    protected void addValue(Date value) {
        // A Date is hashed as epoch milliseconds, so two Dates at the same instant match.
        hasher.putLong(value.getTime());
    }

    /**
     * Converts a list to a string representation.
     * Excludes nested lists, sets or maps from inclusion in the hash computation.
     *
     * @param list The list to convert.
     * @return A concatenated string representation of the list, joined with "_".
     */
    private String toString(List<?> list) {
        // Elements are rendered with toString(). Nested lists, sets and maps are dropped.
        return list.stream()
                .filter(o -> !isListOrMap(o))
                .map(Object::toString)
                .collect(Collectors.joining("_"));
    }

    /**
     * Checks if an object is a List, Map, or Set.
     *
     * @param o The object to check.
     * @return True if the object is a List, Map, or Set.
     */
    private boolean isListOrMap(Object o) {
        return o instanceof Map || o instanceof List || o instanceof Set;
    }

    /**
     * Sorts a map by key, sorting list values and leaving out nested maps.
     *
     * @param map The map to sort.
     * @return A sorted LinkedHashMap.
     */
    protected static Map<String, Object> sortMap(Map<String, Object> map) {
        // LinkedHashMap keeps the sorted key order for the later forEach.
        Map<String, Object> sortedMap = new LinkedHashMap<>();

        map.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEachOrdered(entry -> {
                    Object value = entry.getValue();
                    if (value instanceof Map) {
                        log.warn("nested map not included. Map: {}", value);
                    } else if (value instanceof List) {
                        // List values are sorted, so [3,1,2] and [1,2,3] both hash as "1_2_3".
                        sortedMap.put(entry.getKey(), sortList((List<?>) value));
                    } else {
                        sortedMap.put(entry.getKey(), value);
                    }
                });

        return sortedMap;
    }

    /**
     * Sorts a list of values.
     * Nested maps and lists are left out of the output.
     *
     * @param list The list to sort.
     * @return A sorted ArrayList.
     */
    protected static List<Object> sortList(List<?> list) {
        if (Objects.isNull(list)) {
            // For a null list, addEntry hashes the key with an empty string.
            return Collections.emptyList();
        }

        return list.stream()
                .map(item -> {
                    if (item instanceof Map) {
                        log.warn("nested map not included. List: {}", item);
                        // A null is returned here as a marker and removed by the filter below,
                        // which also drops null items from the input.
                        return null;
                    } else if (item instanceof List) {
                        log.warn("nested list not included. List: {}", item);
                        return null;
                    }
                    return item;
                })
                .filter(Objects::nonNull)
                .sorted((o1, o2) -> {
                    if (o1 instanceof Comparable && o2 instanceof Comparable) {
                        try {
                            return ((Comparable) o1).compareTo(o2);
                        } catch (ClassCastException e) {
                            // Values of unrelated types are ordered by their class name.
                            return o1.getClass().getName().compareTo(o2.getClass().getName());
                        }
                    }
                    // Non-Comparable pairs compare equal. A sorted ordered stream is stable, so
                    // they keep their input order.
                    return 0;
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
