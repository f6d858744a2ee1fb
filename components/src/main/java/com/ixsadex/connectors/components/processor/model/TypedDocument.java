package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.List;
import java.util.function.Consumer;

/**
 * A document without content: its fields, metadata and access lists.
 */
public interface TypedDocument extends Identifiable {

	String parentId();

	Consumer<MapBuilder> metadata();

	Consumer<MapBuilder> fields();

	List<String> acls();

	List<String> denyAcls();
}
