/*
 * Marker subtype of SharePointInput that adds no members of its own.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

public interface IncSharePointInput extends SharePointInput {
}
