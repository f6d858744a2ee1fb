/*
 * Works out once, in the constructor, which SharePoint release the configured web application
 * runs, and caches it for the public getter. If online credentials are configured, it checks the
 * URL and returns SP_ONLINE. Otherwise a HEAD request reads the MicrosoftSharePointTeamServices
 * header and maps its build string to a release. A missing header or any request failure falls
 * back to SP_2013, while a blank header value throws.
 */
package com.ixsadex.connector.plugins.sharepoint.provider;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointVersionProvider {

  private static final Logger logger = LoggerFactory.getLogger(SharepointVersionProvider.class);

  /**
   * Fixed at construction, so the HEAD request is sent at most once per instance.
   */
  private final SharepointVersion sharepointVersion;
  private final SharepointConfig config;
  private final CloseableHttpClient httpClient;

  @Inject
  public SharepointVersionProvider(SharepointConfig config,
      CloseableHttpClient httpClient) {
    this.config = config;
    this.httpClient = httpClient;
    // This call must come after config and httpClient are assigned, since the lookup reads both; a
    // SharepointRuntimeException here aborts construction.
    sharepointVersion = getSharepointVersion(
        config.properties().webApplication().webApplicationUrl());
  }

  public SharepointVersion getSharepointVersion() {
    return sharepointVersion;
  }

  private SharepointVersion getSharepointVersion(String webApplicationUrl) {
    // SharePoint Online is assumed when an online account or an app auth client id is configured
    if (StringUtils.isNotBlank(config.properties().sharepointOnlineAuthProperties().account())
        || StringUtils.isNotBlank(config.properties().sharepointOnlineAuthProperties().appAuthClientId())) {

      // The URL is validated only on the online path; on-premises URLs go straight to the HEAD
      // request.
      if (SharepointUtil.isBadSharepointOnline(webApplicationUrl)) {
        throw new SharepointRuntimeException("SharePoint online URLs must be https. Invalid url: " + webApplicationUrl);
      }

      return SharepointVersion.SP_ONLINE;
    }

    String version;
    CloseableHttpResponse response = null;
    try {
      // The finally block closes the response on every path, including the early SP_2013 returns
      // inside this try.
      response = httpClient.execute(new HttpHead(webApplicationUrl));
      Header firstHeader = response.getFirstHeader("MicrosoftSharePointTeamServices");
      if (firstHeader == null) {
        logger.error("Could not find SP version from the server. Will try to use SP_2013 as a last resort.");
        return SharepointVersion.SP_2013;
      }
      version = firstHeader.getValue();
    } catch (Exception e) {
      String errorMsg = "Could not get HTTP HEAD request from " + webApplicationUrl;
      if (response != null) {
        String responseText = null;
        try {
          // If reading the body fails, responseText stays null, and the headers are still added to
          // the logged message.
          responseText = response.getEntity() == null
              ? "(no response text)" : IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        } catch (IOException e1) {
        }
        errorMsg += ", Response headers: " + Arrays.toString(response.getAllHeaders()) + ", Response text: "
            + responseText;
      }
      logger.error("Could not get SP version - error: {}. Will return SP_2013 as a default as a last resort.", errorMsg,
          e);
      return SharepointVersion.SP_2013;
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (IOException e) {
          logger.error("Could not close HEAD request");
        }
      }
    }

    // This point is reached only when the header exists, so a present but blank value throws
    // instead of using the SP_2013 fallback.
    if (StringUtils.isBlank(version)) {
      throw new SharepointRuntimeException(
          "Could not get Sharepoint version from web application URL " + webApplicationUrl);
    }

    // Build strings are matched by prefix; for example, "15.0.4569.1000" gives SP_2013.
    if (version.startsWith("15.0")) {
      return SharepointVersion.SP_2013;
    }

    if (version.startsWith("16.0")) {
      // "16.0.0.4327" has fourth part 4327, which is below 10000, so it gives SP_2016.
      // "16.0.0.10337" gives SP_2019.
      String[] spl = version.split("\\.");
      // A 16.0 string with three or fewer parts, such as "16.0.0", skips the build check and ends
      // as SP_2019.
      if (spl.length > 3) {
        // 16.0 builds with a fourth part below 10000 are treated as SharePoint 2016
        if (Integer.parseInt(spl[3]) < 10000) {
          return SharepointVersion.SP_2016;
        }
      }
    }

    // Any other prefix, such as "17.0.1", also lands here as SP_2019.
    return SharepointVersion.SP_2019;
  }
}
