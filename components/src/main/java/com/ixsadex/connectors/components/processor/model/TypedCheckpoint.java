package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

/**
 * An item kept across jobs: the next job fetches it again with its metadata.
 */
public interface TypedCheckpoint extends Identifiable {

	String parentId();

	String targetPhase();

	Consumer<MapBuilder> metadata();
}
