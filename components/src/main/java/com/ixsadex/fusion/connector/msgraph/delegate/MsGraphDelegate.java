/*
 * Splits each MS Graph collection read into a builder call, which only prepares the first page's
 * request, and a page call, which sends it; the iterators feed each page's next-page builder back
 * into the page call. DefaultMsGraphDelegate runs every page call through its retryer.
 */
package com.ixsadex.fusion.connector.msgraph.delegate;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.requests.extensions.IUserCollectionRequestBuilder;

import java.util.Optional;

/**
 * Wraps the MS Graph client. Each builder method names the first page of a collection; its pair
 * sends the request of a builder and returns that page.
 */
public interface MsGraphDelegate
{

  /**
   * In DefaultMsGraphDelegate this stops only the token client.
   */
  void stop();

  IUserCollectionRequestBuilder getUsersBuilder();

  IUserCollectionPage getUsers(IUserCollectionRequestBuilder builder);

  IGroupCollectionRequestBuilder getGroupsBuilder();

  IGroupCollectionPage getGroups(IGroupCollectionRequestBuilder builder);

  IDirectoryObjectCollectionWithReferencesRequestBuilder getMembersByGroupBuilder(String groupId);

  IDirectoryObjectCollectionWithReferencesPage getMembersByGroup(IDirectoryObjectCollectionWithReferencesRequestBuilder builder);

  IDirectoryObjectCollectionWithReferencesRequestBuilder getMemberOfBuilder(String userId);

  IDirectoryObjectCollectionWithReferencesPage getMemberOf(IDirectoryObjectCollectionWithReferencesRequestBuilder builder);

  /**
   * In DefaultMsGraphDelegate the user is fetched at once, and a 404 from Graph gives an empty
   * result instead of an exception.
   */
  Optional<MsGraphUser> getUser(String identifier);
}
