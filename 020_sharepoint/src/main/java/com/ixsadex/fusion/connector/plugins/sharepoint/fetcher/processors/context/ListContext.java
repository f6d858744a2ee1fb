/*
 * Immutable per-list state: the emitter, the list input, the fetched SPList and the permissions
 * object it currently inherits roles from, made through the Lombok builder and read by fluent
 * getters such as list().
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Builder
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public final class ListContext {

    @NonNull
    TypedEmitter emitter;
    @NonNull
    ListInput input;
    @NonNull
    SPList list;
    @NonNull
    PermissionsObject currentInheritsRolesFrom;

}
