/*
 * Lombok generates a fluent builder whose setters record the id, parent id, metadata and fields
 * consumers, and the allow and deny ACL lists. The hand-written build() then returns an anonymous
 * TypedDocument that answers each getter from those builder fields.
 */
package com.ixsadex.connectors.components.processor.model.builder;

import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder(builderClassName = "TypedDocumentBuilderBuilder")
@Value
@Accessors(fluent = true)
public class TypedDocumentBuilder {

    @NonNull
    String id;
    @NonNull
    Consumer<MapBuilder> metadata;
    Consumer<MapBuilder> fields;
    @NonNull
    String parentId;
    List<String> acls;
    List<String> denyAcls;

    public static class TypedDocumentBuilderBuilder {

        // Missing fields and ACL lists fall back to a no-op consumer and empty lists.
        public TypedDocument build() {
            // The anonymous class reads the builder's fields on every call rather than copying
            // them, so setting a value on this builder after build() changes what the returned
            // document reports.
            return new TypedDocument() {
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
                    return Optional.ofNullable(fields)
                            .orElse(c -> {
                            });
                }

                @Override
                public List<String> acls() {
                    // A supplied list is returned as is. The fallback from Collections.emptyList()
                    // is immutable, so a caller that tries to add to it gets
                    // UnsupportedOperationException.
                    return Optional.ofNullable(acls)
                            .orElse(Collections.emptyList());
                }

                @Override
                public List<String> denyAcls() {
                    return Optional.ofNullable(denyAcls)
                            .orElse(Collections.emptyList());
                }
            };

        }
    }
}
