package com.ixsadex.connectors.components.processor;

import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

/**
 * Handles one kind of fetch input: {@link ProcessorRunner} hands it every input whose stored class is this
 * processor's type argument, wrapped with the emitter of the current fetch.
 */
public abstract class Processor<T> {

	public abstract FetchResult process(TypedEmitter emitter, T input);
}
