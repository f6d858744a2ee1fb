package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Map;
import java.util.Set;

/**
 * Deletes access control items by id and query; a depth limit of -1 leaves that direction's children alone.
 */
public interface TypedDeleteAccessControl extends Identifiable {

	Set<String> conditions();

	Map<String, Object> query();

	boolean matchAll();

	int inboundDepthLimit();

	int outboundDepthLimit();

	boolean deleteInCascadeFromInbound();

	boolean deleteInCascadeFromOutbound();

	boolean deleteReferenceFromInbound();

	boolean deleteReferenceFromOutbound();

	boolean skipDelete();
}
