/*
 * A Gson factory for fields of type ImmutableList: it hands the JSON work to the adapter Gson
 * already has for List with the same element type, then copies what it read into an ImmutableList.
 * newCreator supplies an empty list where Gson asks for a starting instance.
 */
package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableList;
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
import java.util.List;

/**
 * Reads and writes Guava's {@link ImmutableList} as a plain List: written as the List is, read as one and copied.
 */
public class ImmutableListTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Returning null tells Gson this factory does not handle the type, so Gson asks its next
		// factory.
		if (!ImmutableList.class.isAssignableFrom(type.getRawType())) {
			return null;
		}
		// A raw ImmutableList has no type arguments and maps to a raw List, read with Gson's
		// default typing; ImmutableList<String> maps to List<String>.
		Type[] arguments = type.getType() instanceof ParameterizedType
				? ((ParameterizedType) type.getType()).getActualTypeArguments() : new Type[0];
		TypeToken<?> plain = arguments.length == 0 ? TypeToken.get(List.class)
				: TypeToken.getParameterized(List.class, arguments);
		TypeAdapter<List<?>> delegate = (TypeAdapter<List<?>>) gson.getAdapter(plain);
		// nullSafe writes JSON null for a null list and reads JSON null back as null without
		// reaching write or read.
		return (TypeAdapter<T>) new TypeAdapter<ImmutableList<?>>() {
			@Override
			public void write(JsonWriter out, ImmutableList<?> value) throws IOException {
				delegate.write(out, value);
			}

			@Override
			public ImmutableList<?> read(JsonReader in) throws IOException {
				List<?> value = delegate.read(in);
				// ImmutableList.copyOf rejects null elements, so an array such as ["a", null]
				// throws a NullPointerException here instead of reading.
				return value == null ? null : ImmutableList.copyOf(value);
			}
		}.nullSafe();
	}

	/** Creates the empty ImmutableList Gson starts from where it needs an instance. */
	public static InstanceCreator<ImmutableList<?>> newCreator() {
		return type -> ImmutableList.of();
	}
}
