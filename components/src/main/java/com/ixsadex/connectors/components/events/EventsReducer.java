package com.ixsadex.connectors.components.events;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Folds a sequence of change events into the one event per object that still matters, in the order of each
 * object's last relevant event: a later event replaces an earlier one, except that a partial change does not
 * replace a pending full one; unsupported and unknown events are dropped.
 */
public class EventsReducer {

	private final Map<String, EventContext> relevant = new LinkedHashMap<>();

	public static EventsReducer create() {
		return new EventsReducer();
	}

	public void reduceEvents(List<? extends EventContext> events) {
		for (EventContext event : events) {
			EventContext.EventType type = event.type();
			if (type == EventContext.EventType.NO_SUPPORTED || type == EventContext.EventType.UNKNOWN) {
				continue;
			}
			EventContext pending = relevant.remove(event.objectId());
			boolean keepFull = pending != null && pending.type() == EventContext.EventType.FULL_INDEX
					&& type == EventContext.EventType.PARTIAL_INDEX;
			relevant.put(event.objectId(), keepFull ? pending : event);
		}
	}

	/** The reduced events; clearing this view forgets them. */
	public Collection<EventContext> relevantEvents() {
		return relevant.values();
	}

	public void processEvents(Consumer<EventContext> consumer) {
		relevant.values().forEach(consumer);
	}
}
