/*
 * Enumerates four SharePoint versions: three numbered releases and the online service.
 */
package com.ixsadex.connector.plugins.sharepoint.type;

public enum SharepointVersion {
  SP_2013,
  SP_2016,
  SP_2019,
  SP_ONLINE
}
