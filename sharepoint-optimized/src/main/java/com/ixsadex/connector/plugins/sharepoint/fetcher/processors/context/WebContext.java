/*
 * Holds the emitter, web input, SharePoint web response and a permissions object as one immutable
 * value; fluent accessors expose them as emitter(), input(), web() and currentInheritsRolesFrom().
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context;

import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class WebContext {
    /**
     * Lombok null checks on all four fields make build() fail with NullPointerException when any
     * of them is missing.
     */
    @NonNull private final TypedEmitter emitter;
    @NonNull private final WebInput input;
    @NonNull private final Web web;
    @NonNull private final PermissionsObject currentInheritsRolesFrom;
}
