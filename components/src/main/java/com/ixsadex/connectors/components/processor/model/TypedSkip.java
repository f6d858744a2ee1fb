package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Set;

/**
 * Marks an item as skipped, under the conditions that made it so.
 */
public interface TypedSkip extends Identifiable {

	Set<String> conditions();
}
