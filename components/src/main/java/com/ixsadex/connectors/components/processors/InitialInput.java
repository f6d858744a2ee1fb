package com.ixsadex.connectors.components.processors;

import com.ixsadex.connectors.components.processor.model.GsonModel;

/**
 * The first input of a crawl: the fetch input without an id. It carries nothing; its processor seeds the crawl.
 */
public class InitialInput implements GsonModel.TypedInput {

	@Override
	public String inputId() {
		return null;
	}
}
