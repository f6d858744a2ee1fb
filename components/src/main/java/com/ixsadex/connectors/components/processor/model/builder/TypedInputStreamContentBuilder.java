/*
 * A Lombok fluent builder collects the id, parent id, metadata and fields consumers, the ACL
 * lists, an optional content type and an input stream. build() returns an anonymous
 * TypedInputStreamContent that is backed by those builder fields. Each call to getInputStream()
 * returns the same stream object, so bytes consumed by one reader are gone for the next.
 */
package com.ixsadex.connectors.components.processor.model.builder;

import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder(builderClassName = "TypedInputStreamContentBuilderBuilder")
@Value
@Accessors(fluent = true)
public class TypedInputStreamContentBuilder {

    @NonNull
    String id;
    @NonNull
    Consumer<MapBuilder> metadata;
    Consumer<MapBuilder> fields;
    @NonNull
    String parentId;
    List<String> acls;
    List<String> denyAcls;
    String contentType;
    @NonNull
    InputStream inputStream;

    public static class TypedInputStreamContentBuilderBuilder {

        // Missing fields and ACL lists fall back to a no-op consumer and empty lists.
        public TypedInputStreamContent build() {
            // The anonymous object reads this builder's fields live, so later setter calls on the
            // builder show through it.
            return new TypedInputStreamContent() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String parentId() {
                    return parentId;
                }

                @Override
                public Consumer<MapBuilder> metadata() {
                    return metadata;
                }

                @Override
                public Consumer<MapBuilder> fields() {
                    // With no fields consumer set, a fresh empty lambda is returned. Callers can
                    // then invoke fields().accept(mapBuilder) without a null check, and nothing is
                    // added to the map.
                    return Optional.ofNullable(fields)
                            .orElse(c -> {
                            });
                }

                @Override
                public List<String> acls() {
                    return Optional.ofNullable(acls)
                            .orElse(Collections.emptyList());
                }

                @Override
                public List<String> denyAcls() {
                    return Optional.ofNullable(denyAcls)
                            .orElse(Collections.emptyList());
                }

                @Override
                public Optional<String> contentType() {
                    // An unset content type yields Optional.empty() rather than null.
                    return Optional.ofNullable(contentType);
                }

                @Override
                public InputStream getInputStream() {
                    return inputStream;
                }
            };
        }
    }
}
