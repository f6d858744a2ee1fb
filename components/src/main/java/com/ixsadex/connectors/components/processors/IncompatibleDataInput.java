package com.ixsadex.connectors.components.processors;

import com.ixsadex.connectors.components.processor.model.GsonModel;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * A stored input that could not be read back into its class; it keeps the id and why.
 */
@Value
@Builder
@Accessors(fluent = true)
public class IncompatibleDataInput implements GsonModel.TypedInput {

	String inputId;
	String error;
}
