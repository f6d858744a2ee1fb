/*
 * Declares what a content item exposes: a supplier for its body stream, a resource name, a parent
 * id, field and metadata writers that fill a given MapBuilder, and allow and deny access lists.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A document with content read from a stream supplier.
 */
public interface TypedContent extends Identifiable {

	Supplier<InputStream> getInputStreamSupplier();

	String resourceName();

	String parentId();

	Consumer<MapBuilder> fields();

	Consumer<MapBuilder> metadata();

	List<String> acls();

	List<String> denyAcls();
}
