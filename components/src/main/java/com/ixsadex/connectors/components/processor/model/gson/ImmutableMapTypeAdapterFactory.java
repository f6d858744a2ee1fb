/*
 * A Gson factory for fields of type ImmutableMap: JSON is written and read by Gson's own adapter
 * for Map with the same key and value types, and each map read is copied into an ImmutableMap.
 * newCreator supplies an empty map where Gson asks for a starting instance.
 */
package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads and writes Guava's {@link ImmutableMap} as a plain Map: written as the Map is, read as one and copied.
 */
public class ImmutableMapTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Returning null tells Gson this factory does not handle the type, so Gson asks its next
		// factory.
		if (!ImmutableMap.class.isAssignableFrom(type.getRawType())) {
			return null;
		}
		// A raw ImmutableMap maps to a raw Map; ImmutableMap<String, Object> maps to Map<String,
		// Object> and keeps those types for keys and values.
		Type[] arguments = type.getType() instanceof ParameterizedType
				? ((ParameterizedType) type.getType()).getActualTypeArguments() : new Type[0];
		TypeToken<?> plain = arguments.length == 0 ? TypeToken.get(Map.class)
				: TypeToken.getParameterized(Map.class, arguments);
		TypeAdapter<Map<?, ?>> delegate = (TypeAdapter<Map<?, ?>>) gson.getAdapter(plain);
		// nullSafe writes JSON null for a null map and reads JSON null back as null without
		// reaching write or read.
		return (TypeAdapter<T>) new TypeAdapter<ImmutableMap<?, ?>>() {
			@Override
			public void write(JsonWriter out, ImmutableMap<?, ?> value) throws IOException {
				delegate.write(out, value);
			}

			@Override
			public ImmutableMap<?, ?> read(JsonReader in) throws IOException {
				Map<?, ?> value = delegate.read(in);
				// ImmutableMap.copyOf keeps the delegate map's iteration order but rejects null
				// keys and values, so {"a": null} throws a NullPointerException here.
				return value == null ? null : ImmutableMap.copyOf(value);
			}
		}.nullSafe();
	}

	/** Creates the empty ImmutableMap Gson starts from where it needs an instance. */
	public static InstanceCreator<ImmutableMap<?, ?>> newCreator() {
		return type -> ImmutableMap.of();
	}
}
