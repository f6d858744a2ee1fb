/*
 * Holds the emitter, list input, SharePoint list response and a permissions object together as one
 * immutable value, built through a Lombok builder.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context;

import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class ListContext {
    @NonNull private final TypedEmitter emitter;
    @NonNull private final ListInput input;
    @NonNull private final SPList list;
    @NonNull private final PermissionsObject currentInheritsRolesFrom;
}
