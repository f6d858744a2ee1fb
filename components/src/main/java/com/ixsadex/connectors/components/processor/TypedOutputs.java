/*
 * Static factories that wrap a GsonModel.TypedInput as minimal TypedError and TypedSkip models for
 * the emitter's convenience overloads.
 */
package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedError;
import com.ixsadex.connectors.components.processor.model.TypedSkip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Set;
import java.util.function.Consumer;

public class TypedOutputs {

	private TypedOutputs() {
	}

	/**
	 * Id and metadata are read from the input on each accessor call, not captured at creation.
	 */
	public static TypedError emittedError(GsonModel.TypedInput input, String error) {
		return new TypedError() {
			@Override
			public String error() {
				return error;
			}

			@Override
			public String getId() {
				return input.inputId();
			}

			@Override
			public Consumer<MapBuilder> metadata() {
				return input.toItemMetadata();
			}
		};
	}

	/**
	 * The conditions set is returned as given, without copying.
	 */
	public static TypedSkip emittedSkip(GsonModel.TypedInput input, Set<String> conditions) {
		return new TypedSkip() {
			@Override
			public String getId() {
				return input.inputId();
			}

			@Override
			public Set<String> conditions() {
				return conditions;
			}
		};
	}
}
