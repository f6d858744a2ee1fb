package com.ixsadex.fusion.connector.plugins.sharepoint.online;

/**
 * Maps a web application URL to its admin console URL.
 */
public interface SharepointAdminProvider {

  /**
   * Retrieve the sharepoint admin url for the web application.
   *
   * @param webApplicationUrl  the web application for which to search for the sites.
   * @return returns the url to the admin console
   */
  String get(String webApplicationUrl);

}
