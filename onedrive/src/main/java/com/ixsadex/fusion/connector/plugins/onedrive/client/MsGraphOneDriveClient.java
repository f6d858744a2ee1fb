/*
 * Implements the OneDrive client on top of a Microsoft Graph delegate and an OAuth token client.
 * start() starts the token client, obtains a token and hands it to the delegate before the
 * delegate itself starts. Listing calls return paging iterators built from the delegate, the
 * configured wait timeout and this client. The two page methods turn a sentinel URL into the first
 * delta query and run each fetch through a wrapper that refreshes the token once on a 401
 * response.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.client;

import com.ixsadex.fusion.connector.plugins.onedrive.OneDriveConfig;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.MSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.OAuthModel;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.OAuthTokenClient;
import com.ixsadex.fusion.connector.plugins.onedrive.iterator.ODDriveIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.iterator.ODGroupMembersIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.iterator.ODGroupsIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.iterator.ODItemIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.iterator.ODMemberOfIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.iterator.ODPermissionIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.iterator.ODUserIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDrive;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItem;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItemPage;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODGroup;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODGroupMember;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODMember;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODPage;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODPermission;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUser;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUserPage;
import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants;
import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveUtils;
import com.microsoft.graph.http.GraphServiceException;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsGraphOneDriveClient implements OneDriveClient {

  private final static Logger logger = LogManager.getLogger(MsGraphOneDriveClient.class);

  /**
   * This sends the Graph requests and receives each new access token from updateToken.
   */
  private final MSGraphDelegate delegate;
  /**
   * The token fetcher is started in start() and stopped in stop().
   */
  private final OAuthTokenClient oauthClient;
  private final OneDriveConfig   config;

  @Inject
  public MsGraphOneDriveClient(OAuthTokenClient oauthClient, MSGraphDelegate delegate, OneDriveConfig config) {
    this.oauthClient = oauthClient;
    this.delegate = delegate;
    this.config = config;
  }


  /**
   * The token client starts before updateToken asks it for a token, and the delegate gets that
   * token before its own start() runs. Any exception propagates and leaves the later steps unrun.
   */
  @Override
  public void start() throws Exception {
    oauthClient.start();
    updateToken();
    delegate.start();
  }

  /**
   * Each iterator also receives this client, alongside the delegate and the configured
   * requestsWaitTimeout.
   */
  @Override
  public Iterator<List<ODUser>> getUsers() {
    return new ODUserIterator(delegate, config.properties().requestsWaitTimeout(), this);
  }

  @Override
  public Iterator<List<ODDrive>> getUserDrives(String userId) {
    return new ODDriveIterator(delegate, userId, config.properties().requestsWaitTimeout(), this);
  }

  @Override
  public Iterator<List<ODDriveItem>> getDriveItems(String driveId) {
    return new ODItemIterator(delegate, driveId, config.properties().requestsWaitTimeout(), this);
  }

  /**
   * This call goes straight to the delegate, so unlike the page methods it does not refresh and
   * retry on an expired token.
   */
  @Override
  public InputStream getItemContent(String driveId, String itemId) {
    return delegate.getItemContent(driveId, itemId);
  }

  @Override
  public Iterator<List<ODGroup>> getGroups() {
    return new ODGroupsIterator(delegate, config.properties().requestsWaitTimeout(), this);
  }

  @Override
  public Iterator<List<ODGroupMember>> getGroupMembers(String id) {
    return new ODGroupMembersIterator(delegate, id, config.properties().requestsWaitTimeout(), this);
  }

  @Override
  public Iterator<List<ODPermission>> getPermissions(String driveId, String id) {
    return new ODPermissionIterator(delegate, driveId, id, config.properties().requestsWaitTimeout(), this);
  }

  /**
   * This lookup also bypasses the 401 retry and returns whatever Optional the delegate produces.
   */
  @Override
  public Optional<ODUser> getUser(String email) {
    return delegate.getUser(email);
  }

  @Override
  public Iterator<List<ODMember>> getMemberOf(String id) {
    return new ODMemberOfIterator(delegate, id, config.properties().requestsWaitTimeout(), this);
  }

  /**
   * Stops the token client started in start().
   */
  @Override
  public void stop() throws Exception {
    oauthClient.stop();
  }

  /**
   * The literal "initial_request" is replaced by the first delta query, "/users/delta?$top=10",
   * which asks for ten users per page. Any other value is passed to the delegate unchanged.
   */
  @Override
  public ODUserPage getUsersPage(String pageURL) throws Exception {
    if (isFirstRequest(pageURL)) {
      StringBuilder builder = new StringBuilder();
      builder.append("/users");
      builder.append("/delta");
      builder.append("?");
      builder.append("$top=10");

      pageURL = builder.toString();

      logger.info("First page request: [{}]", pageURL);
    }

    // pageURL is reassigned above, so it is not effectively final. The lambda captures this copy
    // instead.
    String finalPageURL = pageURL;
    return runPageQuery(() -> delegate.getUsersPage(finalPageURL));
  }

  /**
   * The same sentinel rule applies per drive: for driveID "abc" the first request becomes
   * "/drives/abc/root/delta?$top=10", and later values are used as given. Unlike the users query,
   * no first-page log line is written.
   */
  @Override
  public ODDriveItemPage getDriveItemPage(String driveID, String pageURL) throws Exception {
    if (isFirstRequest(pageURL)) {
      StringBuilder builder = new StringBuilder();
      builder.append("/drives");
      builder.append("/");
      builder.append(driveID);
      builder.append("/root/delta");
      builder.append("?");
      builder.append("$top=10");

      pageURL = builder.toString();
    }

    String finalPageURL = pageURL;
    return runPageQuery(() -> delegate.getDriveItemsPage(finalPageURL));
  }

  /**
   * The match is exact and case-sensitive, so null or any other string counts as a follow-up page
   * URL.
   */
  private boolean isFirstRequest(String pageURL) {
    return "initial_request".equals(pageURL);
  }

  /**
   * The tenant identifier fills the placeholder in the token URL template, and the request
   * parameters are built from the whole config. The returned token model is pushed into the
   * delegate. Exceptions from the token client reach the caller.
   */
  @Override
  public void updateToken() throws Exception {
    String accountName = config.properties().tenantIdentifier();
    String loginURL = String.format(OneDriveConstants.OAUTH_TOKEN_URL, accountName);
    Map<String, String> params = OneDriveUtils.buildAccessTokenHeader(config);

    OAuthModel oAuthModel = oauthClient.getAccessToken(loginURL, params);
    delegate.updateToken(oAuthModel);

    logger.info("access token updated");
  }

  /**
   * Runs one page fetch. If Graph rejects it with a message containing "401 : Unauthorized", the
   * token is refreshed and the fetch is retried exactly once. Any failure during that refresh or
   * retry, including a second 401, is wrapped as "cannot get new access token". Other Graph errors
   * are rethrown unchanged, and runtime exceptions of other types are not caught.
   */
  private <T extends ODPage> T runPageQuery(Supplier<T> method) throws Exception {
    try {
      return method.get();
    } catch (GraphServiceException e) {
      if (e.getMessage().contains("401 : Unauthorized")) {
        try {
          logger.info("access token expired");
          updateToken();
          return method.get();
        } catch (Exception e2) {
          throw new Exception("cannot get new access token", e2);
        }
      }
      throw e;
    }
  }
}
