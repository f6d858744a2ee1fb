/*
 * Describes an identifiable graph access control record through metadata, optional fields, inbound
 * and outbound lists, and optional identifiers named SAM, SID, UPN and DN. Only metadata must be
 * implemented. The other defaults add no fields, return empty lists and return empty Optionals, so
 * implementations override just what they provide.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface TypedGraphAccessControl extends Identifiable
{
    Consumer<MapBuilder> metadata();

    default Consumer<MapBuilder> fields()
    {
        return builder -> {
        };
    }

    default List<String> inbounds()
    {
        return Collections.emptyList();
    }

    default List<String> outbounds()
    {
        return Collections.emptyList();
    }

    default Optional<String> withSAM()
    {
        return Optional.empty();
    }

    default Optional<String> withSID()
    {
        return Optional.empty();
    }

    default Optional<String> withUPN()
    {
        return Optional.empty();
    }

    default Optional<String> withDN()
    {
        return Optional.empty();
    }
}
