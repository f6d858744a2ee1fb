/*
 * Marks SharePoint inputs that carry ACL data and turns any SharePointInput into a TypedCandidate.
 * The default toCandidate wraps the given input in an anonymous view that reads its id, parent id
 * and item metadata from that input on each call.
 */
package com.ixsadex.connector.plugins.sharepoint.input.acls;

import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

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
                // Every candidate built here is routed to the content phase, whatever kind of
                // input it wraps.
                return "content";
            }
            @Override
            public Consumer<MapBuilder> metadata() {
                return input.toItemMetadata();
            }
        };
    }
}
