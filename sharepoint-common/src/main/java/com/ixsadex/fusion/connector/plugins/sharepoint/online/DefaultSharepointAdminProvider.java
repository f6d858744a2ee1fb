/*
 * Resolves the admin console URL for a web application by passing it unchanged to
 * SharepointUtil.getSharepointOnlineAdminUrl.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.online;

import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

public class DefaultSharepointAdminProvider implements SharepointAdminProvider {
  @Override public String get(String webApplicationUrl) {
    return SharepointUtil.getSharepointOnlineAdminUrl(webApplicationUrl);
  }
}
