package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

/**
 * An item to fetch later, in a phase. By default it is kept, not a leaf, and has no affinity key, modification
 * time or signature.
 */
public interface TypedCandidate extends Identifiable {

	String parentId();

	String targetPhase();

	Consumer<MapBuilder> metadata();

	default boolean isTransient() {
		return false;
	}

	default String affinityKey() {
		return null;
	}

	default boolean isLeafNode() {
		return false;
	}

	default Long lastModified() {
		return null;
	}

	default String signature() {
		return null;
	}
}
