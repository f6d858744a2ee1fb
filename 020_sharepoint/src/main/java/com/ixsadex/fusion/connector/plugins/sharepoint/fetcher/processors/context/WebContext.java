/*
 * Immutable per-web state: the emitter, the web input, the fetched Web and the permissions object
 * it currently inherits roles from, made through the Lombok builder and read by fluent getters.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;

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
public final class WebContext {

    @NonNull
    TypedEmitter emitter;
    @NonNull
    WebInput input;
    @NonNull
    Web web;
    @NonNull
    PermissionsObject currentInheritsRolesFrom;

}
