/*
 * Gives ACL crawl inputs a shared way to turn any SharePointInput into a TypedCandidate for the
 * content phase. The candidate does not copy values: it reads the id, parent and metadata from the
 * given input each time they are asked for.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.acls;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SharePointInput;

import java.util.function.Consumer;

public interface AclInput extends SharePointInput {

    @Override
    String parentId();
    default TypedCandidate toCandidate(SharePointInput input) {
        return new TypedCandidate() {
            @Override
            public String getId() {
                return input.inputId();
            }

            @Override
            public String parentId() {
                return input.parentId();
            }

            @Override
            public String targetPhase() {
                // This phase is fixed for every candidate made here, whatever the input's type.
                return "content";
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                return input.toItemMetadata();
            }
        };
    }
}
