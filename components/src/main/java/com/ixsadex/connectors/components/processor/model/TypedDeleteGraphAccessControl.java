/*
 * Identifiable type with no members of its own, adding only a distinct type over Identifiable.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

public interface TypedDeleteGraphAccessControl extends Identifiable
{

}
