/*
 * Identifiable item carrying an error message. By default its metadata consumer does not write
 * into the builder it receives.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public interface TypedError extends Identifiable
{
    String error();

    default Consumer<MapBuilder> metadata()
    {
        return mapBuilder -> MapBuilder.newBuilder();
    }
}
