/*
 * Marker type for SharePoint inputs; it adds no members to SharePointInput.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input;

public interface IncSharePointInput extends SharePointInput {

}
