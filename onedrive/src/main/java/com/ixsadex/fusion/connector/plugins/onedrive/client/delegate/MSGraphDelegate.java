/*
 * Defines the Graph operations the OneDrive connector relies on. Collections come in pairs: a
 * builder method that returns an SDK request builder, and a fetch method that sends that builder's
 * request and reports through an ICallback. getItemContent and getUser return their result
 * directly, and the two page methods take a page link and return mapped page models.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.client.delegate;

import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.OAuthModel;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItemPage;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUser;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUserPage;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IPermissionCollectionPage;
import com.microsoft.graph.requests.extensions.IPermissionCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.requests.extensions.IUserCollectionRequestBuilder;

import java.io.InputStream;
import java.util.Optional;

public interface MSGraphDelegate {

  void start();

  void stop();

  /**
   * In the default implementation the stored token is read on every request, so this must be
   * called before the first request and again whenever the token changes.
   */
  void updateToken(OAuthModel authModel);

  IUserCollectionRequestBuilder getUsersBuilder();

  void getUsers(IUserCollectionRequestBuilder builder, ICallback<IUserCollectionPage> callback);

  IDriveCollectionRequestBuilder getUserDrivesBuilder(String userId);

  void getUserDrives(IDriveCollectionRequestBuilder builder, ICallback<IDriveCollectionPage> callback);

  IDriveItemDeltaCollectionRequestBuilder getDriveItemsBuilder(String driveId);

  /**
   * The second argument carries the state saved from an earlier delta round, so the listing
   * resumes instead of starting over.
   */
  IDriveItemDeltaCollectionRequestBuilder getDriveItemsBuilder(String driveId, String deltaLink);

  void getDriveItems(IDriveItemDeltaCollectionRequestBuilder builder, ICallback<IDriveItemDeltaCollectionPage> callback);

  IDirectoryObjectCollectionWithReferencesRequestBuilder getMembersByGroupBuilder(String id);

  void getMembersByGroup(IDirectoryObjectCollectionWithReferencesRequestBuilder builder,
                         ICallback<IDirectoryObjectCollectionWithReferencesPage> callback);

  IDirectoryObjectCollectionWithReferencesRequestBuilder getMemberOfBuilder(String id);

  void getMemberOf(IDirectoryObjectCollectionWithReferencesRequestBuilder builder,
                   ICallback<IDirectoryObjectCollectionWithReferencesPage> callback);

  IGroupCollectionRequestBuilder getGroupsBuilder();

  void getGroups(IGroupCollectionRequestBuilder builder, ICallback<IGroupCollectionPage> callback);

  IPermissionCollectionRequestBuilder getPermissionsBuilder(String driveId, String id);

  void getPermissions(IPermissionCollectionRequestBuilder builder, ICallback<IPermissionCollectionPage> callback);

  /**
   * The caller owns the returned stream and must close it.
   */
  InputStream getItemContent(String driveId, String itemId);

  /**
   * Returns empty when the user cannot be fetched rather than throwing.
   */
  Optional<ODUser> getUser(String email);

  /**
   * pageURL is a next or delta link taken from an earlier page, not a user id.
   */
  ODUserPage getUsersPage(String pageURL);

  ODDriveItemPage getDriveItemsPage(String pageURL);
}
