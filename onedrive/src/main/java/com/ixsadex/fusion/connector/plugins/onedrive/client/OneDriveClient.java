/*
 * Defines what the connector needs from OneDrive: lifecycle calls, iterators that yield users,
 * drives, items, groups, members and permissions one list per page, single lookups, raw page
 * fetches and a token refresh.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.client;

import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDrive;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItem;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItemPage;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODGroup;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODGroupMember;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODMember;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODPermission;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUser;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUserPage;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public interface OneDriveClient {

  /**
   * In MsGraphOneDriveClient this starts the token client and loads the first token before the
   * delegate starts.
   */
  void start() throws Exception;

  void stop() throws Exception;

  Iterator<List<ODUser>> getUsers();

  Iterator<List<ODDrive>> getUserDrives(String userId);

  Iterator<List<ODDriveItem>> getDriveItems(String driveId);

  Iterator<List<ODGroup>> getGroups();

  Iterator<List<ODGroupMember>> getGroupMembers(String id);

  Iterator<List<ODPermission>> getPermissions(String driveId, String id);

  InputStream getItemContent(String driveId, String itemId) throws Exception;

  Optional<ODUser> getUser(String email);

  /**
   * Pass "initial_request" to begin a delta listing. The Graph implementation treats any other
   * value as a page URL.
   */
  ODUserPage getUsersPage(String pageURL) throws Exception;

  ODDriveItemPage getDriveItemPage(String driveID, String pageURL) throws Exception;

  Iterator<List<ODMember>> getMemberOf(String id);

  /**
   * Fetches a fresh token and hands it on. Page fetches in the Graph implementation call this
   * themselves after a 401.
   */
  void updateToken() throws Exception;
}
