package com.ixsadex.connectors.components.events;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;

/**
 * One change event of a source, as {@link EventsReducer} weighs it: the object it is about and what it asks for.
 */
public interface EventContext {

	enum EventType {
		/** The object is new or changed as a whole: fetch it again with everything under it. */
		FULL_INDEX,
		/** Only the object itself changed (metadata, permissions): fetch it again alone. */
		PARTIAL_INDEX,
		DELETE,
		NO_SUPPORTED,
		UNKNOWN
	}

	EventType type();

	String objectId();

	TypedCandidate candidate();
}
