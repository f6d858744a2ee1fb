/*
 * Describes identifiable content read from an InputStream, with its metadata, a parent id and
 * allow and deny ACL lists. Unless overridden, fields add nothing, both ACL lists are empty, the
 * content type is absent and the resource name falls back to getId().
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface TypedInputStreamContent extends Identifiable
{
    Consumer<MapBuilder> metadata();

    default Consumer<MapBuilder> fields()
    {
        return mapBuilder -> {
        };
    }

    String parentId();

    default List<String> acls()
    {
        return Collections.emptyList();
    }

    default List<String> denyAcls()
    {
        return Collections.emptyList();
    }

    InputStream getInputStream();

    default String resourceName()
    {
        return getId();
    }

    default Optional<String> contentType()
    {
        return Optional.empty();
    }
}
