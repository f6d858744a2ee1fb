package com.ixsadex.connectors.components.processor.model.gson;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Map;
import java.util.function.Consumer;

public final class MapBuilderHelper {

	private MapBuilderHelper() {
	}

	/** Puts every entry of the map into the builder it is given. */
	public static Consumer<MapBuilder> toMapBuilder(Map<String, Object> map) {
		return builder -> builder.merge(map);
	}
}
