/*
 * Declares an empty REST client class with no fields or methods.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

public class SharepointRestClient {
}
