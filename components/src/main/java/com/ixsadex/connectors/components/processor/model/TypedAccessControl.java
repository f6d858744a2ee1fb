package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * An access control item: a principal with the principals it takes from (inbound) and gives to (outbound).
 */
public interface TypedAccessControl extends Identifiable {

	Consumer<MapBuilder> metadata();

	Consumer<MapBuilder> fields();

	List<String> inbounds();

	List<String> outbounds();

	boolean isLeafNode();

	Optional<String> withDN();

	Optional<String> withSAM();

	Optional<String> withSID();

	Optional<String> withUPN();
}
