/*
 * A Gson factory for fields of type ImmutableSet: Gson's own adapter for Set with the same element
 * type does the JSON work, and each set read is copied into an ImmutableSet. newCreator supplies
 * an empty set where Gson asks for a starting instance.
 */
package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableSet;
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
import java.util.Set;

/**
 * Reads and writes Guava's {@link ImmutableSet} as a plain Set: written as the Set is, read as one and copied.
 */
public class ImmutableSetTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Returning null tells Gson this factory does not handle the type, so Gson asks its next
		// factory.
		if (!ImmutableSet.class.isAssignableFrom(type.getRawType())) {
			return null;
		}
		// A raw ImmutableSet maps to a raw Set; ImmutableSet<String> maps to Set<String>.
		Type[] arguments = type.getType() instanceof ParameterizedType
				? ((ParameterizedType) type.getType()).getActualTypeArguments() : new Type[0];
		TypeToken<?> plain = arguments.length == 0 ? TypeToken.get(Set.class)
				: TypeToken.getParameterized(Set.class, arguments);
		TypeAdapter<Set<?>> delegate = (TypeAdapter<Set<?>>) gson.getAdapter(plain);
		// nullSafe writes JSON null for a null set and reads JSON null back as null without
		// reaching write or read.
		return (TypeAdapter<T>) new TypeAdapter<ImmutableSet<?>>() {
			@Override
			public void write(JsonWriter out, ImmutableSet<?> value) throws IOException {
				delegate.write(out, value);
			}

			@Override
			public ImmutableSet<?> read(JsonReader in) throws IOException {
				Set<?> value = delegate.read(in);
				// Duplicates collapse while reading, so ["a", "a"] gives a one-element set;
				// ImmutableSet.copyOf rejects null elements and throws a NullPointerException on
				// them.
				return value == null ? null : ImmutableSet.copyOf(value);
			}
		}.nullSafe();
	}

	/** Creates the empty ImmutableSet Gson starts from where it needs an instance. */
	public static InstanceCreator<ImmutableSet<?>> newCreator() {
		return type -> ImmutableSet.of();
	}
}
