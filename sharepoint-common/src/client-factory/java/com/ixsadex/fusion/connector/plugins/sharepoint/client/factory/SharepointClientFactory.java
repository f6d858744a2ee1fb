/*
 * Defines the single method that hands out a SharePoint client.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client.factory;

import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;

public interface SharepointClientFactory {
  SharepointClient get();
}
