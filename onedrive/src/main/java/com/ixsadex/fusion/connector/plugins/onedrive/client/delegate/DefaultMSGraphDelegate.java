/*
 * Wraps a Microsoft Graph SDK client so callers can list users, drives, delta drive items, group
 * memberships, groups and permissions, download file content and follow raw page links. start()
 * builds the client, and its authentication provider reads the token stored by updateToken() each
 * time it builds a request header, so updateToken must run before the first request is sent. Each
 * builder method returns an SDK request builder that callers may adjust and then hand to the
 * matching asynchronous fetch method. getItemContent and getUser wait on the asynchronous callback
 * with a latch bounded by the configured timeout in minutes. The two page methods send a blocking
 * custom request on a link and map the JSON into page models, taking the next or delta link
 * through setupLinks.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.client.delegate;

import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixsadex.fusion.connector.plugins.onedrive.OneDriveConfig;
import com.ixsadex.fusion.connector.plugins.onedrive.client.oauth.OAuthModel;
import com.ixsadex.fusion.connector.plugins.onedrive.logger.ODLogger;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODBase;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItem;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItemPage;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODPage;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUser;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUserPage;
import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants;
import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveUtils;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultMSGraphDelegate implements MSGraphDelegate {

  private final static Logger logger = LogManager.getLogger(DefaultMSGraphDelegate.class);
  private final OneDriveConfig oneDriveConfig;
  /**
   * Assigned only in start(), so any request method called before start dereferences null.
   */
  private IGraphServiceClient graphClient;
  /**
   * Replaced as a whole by updateToken and read when each header is built, so a new token applies
   * to every request authenticated after the swap.
   */
  private OAuthModel authModel;

  @Inject
  public DefaultMSGraphDelegate(OneDriveConfig oneDriveConfig) {
    this.oneDriveConfig = oneDriveConfig;
  }

  @Override public void start() {
    IAuthenticationProvider authenticationProvider = new IAuthenticationProvider() {
      public void authenticateRequest(IHttpRequest request) {
        // The header value is the token type, a space and the token, e.g. type "Bearer" and token
        // "abc" give "Bearer abc".
        request.addHeader("Authorization", String.format("%s %s", authModel.getTokenType(), authModel.getAccessToken()));
      }
    };

    graphClient = GraphServiceClient
      .builder()
      .authenticationProvider(authenticationProvider)
      .logger(new ODLogger())
      .buildClient();
    // Replaces the SDK's default service root, so every builder returned below resolves against
    // OneDriveConstants.GRAPH_ROOT_URL.
    graphClient.setServiceRoot(OneDriveConstants.GRAPH_ROOT_URL);
  }

  @Override public void updateToken(OAuthModel updateAuthModel) {
    authModel = updateAuthModel;
  }

  @Override public void stop() {
    // Nothing
  }

  @Override public IUserCollectionRequestBuilder getUsersBuilder() {
    return graphClient.users();
  }

  /**
   * Like the other fetch methods, this returns as soon as the request is queued, and the page or
   * the ClientException arrives later on the callback.
   */
  @Override public void getUsers(IUserCollectionRequestBuilder builder, ICallback<IUserCollectionPage> callback) {
    builder.buildRequest().get(callback);
  }

  @Override public IDriveCollectionRequestBuilder getUserDrivesBuilder(String userId) {
    return graphClient.users(userId).drives();
  }

  @Override public void getUserDrives(IDriveCollectionRequestBuilder builder, ICallback<IDriveCollectionPage> callback) {
    builder.buildRequest().get(callback);
  }

  @Override public IDriveItemDeltaCollectionRequestBuilder getDriveItemsBuilder(String driveId) {
    return graphClient.drives(driveId)
      .root()
      .delta();
  }

  /**
   * Passes the saved delta value to delta(...), so the sync carries on from the earlier round
   * instead of listing the whole root again.
   */
  @Override public IDriveItemDeltaCollectionRequestBuilder getDriveItemsBuilder(String driveId, String deltaLink) {
    return graphClient.drives(driveId)
      .root()
      .delta(deltaLink);
  }

  @Override public void getDriveItems(IDriveItemDeltaCollectionRequestBuilder builder, ICallback<IDriveItemDeltaCollectionPage> callback) {
    builder.buildRequest().get(callback);
  }

  /**
   * Blocks the calling thread until the content callback fires or the timeout passes, then returns
   * the stream, which the caller must close, or rethrows the Graph failure.
   */
  @Override public InputStream getItemContent(String driveId, String itemId) {
    CountDownLatch responseLatch = new CountDownLatch(1);
    AtomicReference<InputStream> response = new AtomicReference<>();
    // Set once the caller stops waiting, so a success that arrives after the timeout closes its
    // stream instead of leaving it open.
    AtomicBoolean abandoned = new AtomicBoolean(false);
    AtomicReference<ClientException> failure = new AtomicReference<>();

    graphClient.drives(driveId)
      .items(itemId)
      .content()
      .buildRequest()
      .get(new ICallback<InputStream>() {
        public void success(InputStream inputStream) {
          response.set(inputStream);
          if (abandoned.get()) closeQuietly(response.getAndSet(null));
          responseLatch.countDown();
        }

        public void failure(ClientException ex) {
          failure.set(ex);
          responseLatch.countDown();
        }
      });

    try {
      // If the wait runs out, any stream that arrives later is closed and the request fails.
      if (!responseLatch.await(oneDriveConfig.properties().requestsWaitTimeout(), TimeUnit.MINUTES)) {
        // Whichever side calls getAndSet(null) first takes the stream and closes it, and the other
        // side gets null, so a late stream is closed exactly once whatever the order of the
        // timeout and the callback.
        abandoned.set(true);
        closeQuietly(response.getAndSet(null));
        throw new RuntimeException("Timed out waiting on getItemContent request");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that await cleared, so code further up the stack can still see
      // the interruption.
      Thread.currentThread().interrupt();
      throw new RuntimeException("Interrupted while waiting on getItemContent request");
    }

    // ClientException is unchecked, so the failure captured on the callback thread is rethrown
    // unchanged on the caller's thread.
    if (failure.get() != null) throw failure.get();
    return response.get();
  }

  @Override public IDirectoryObjectCollectionWithReferencesRequestBuilder getMembersByGroupBuilder(String id) {
    return graphClient.groups(id).members();
  }

  @Override public void getMembersByGroup(IDirectoryObjectCollectionWithReferencesRequestBuilder builder, ICallback<IDirectoryObjectCollectionWithReferencesPage> callback) {
    builder.buildRequest().get(callback);
  }

  @Override public IDirectoryObjectCollectionWithReferencesRequestBuilder getMemberOfBuilder(String id) {
    return graphClient.users(id).memberOf();
  }

  @Override public void getMemberOf(IDirectoryObjectCollectionWithReferencesRequestBuilder builder, ICallback<IDirectoryObjectCollectionWithReferencesPage> callback) {
    builder.buildRequest().get(callback);
  }

  @Override public IGroupCollectionRequestBuilder getGroupsBuilder() {
    return graphClient.groups();
  }

  @Override public void getGroups(IGroupCollectionRequestBuilder builder, ICallback<IGroupCollectionPage> callback) {
    builder.buildRequest().get(callback);
  }

  @Override public IPermissionCollectionRequestBuilder getPermissionsBuilder(String driveId, String id) {
    return graphClient.drives(driveId).items(id).permissions();
  }

  @Override public void getPermissions(IPermissionCollectionRequestBuilder builder, ICallback<IPermissionCollectionPage> callback) {
    builder.buildRequest().get(callback);
  }

  /**
   * Waits like getItemContent, but a timeout or a Graph failure is logged and turned into an empty
   * Optional; only an interruption throws.
   */
  @Override public Optional<ODUser> getUser(String email) {
    CountDownLatch responseLatch = new CountDownLatch(1);
    AtomicReference<User> response = new AtomicReference<>();
    AtomicReference<ClientException> failure = new AtomicReference<>();

    graphClient.users(email)
      .buildRequest()
      .get(new ICallback<User>() {
        public void success(User user) {
          response.set(user);
          responseLatch.countDown();
        }

        public void failure(ClientException ex) {
          failure.set(ex);
          responseLatch.countDown();
        }
      });

    try {
      // A callback that arrives after this return only fills the local references, which nothing
      // reads any more.
      if (!responseLatch.await(oneDriveConfig.properties().requestsWaitTimeout(), TimeUnit.MINUTES)) {
        logger.error("Timed out waiting on getUser request");
        return Optional.empty();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("Interrupted while waiting on getUser request");
    }

    if (failure.get() != null) {
      logger.error("Error when getting user", failure.get());
      return Optional.empty();
    }
    return Optional.of(ODUser.create(response.get()));
  }

  @Override public ODUserPage getUsersPage(String pageURL) {
    // pageURL is a page link, so the request is sent as a custom request
    JsonObject msResponse = graphClient.customRequest(pageURL).buildRequest().get();
    ODUserPage odPage = new ODUserPage();
    setupLinks(msResponse, odPage);

    // Read and parse items
    JsonArray msItems = msResponse.getAsJsonArray("value");
    // A response without a "value" array still keeps the links set above and returns an empty list
    // rather than null.
    if (msItems == null) {
      logger.warn("No items in the response");
      odPage.setItems(new ArrayList<>());
      return odPage;
    }

    List<ODUser> users = new ArrayList<>();
    for (JsonElement msItem : msItems) {
      JsonObject jsonObject = msItem.getAsJsonObject();
      // Only the id is kept for each user, and any other field in the JSON is dropped.
      users.add(new ODUser(jsonObject.get("id").getAsString()));
    }
    odPage.setItems(users);

    return odPage;
  }

  @Override public ODDriveItemPage getDriveItemsPage(String pageURL) {
    // pageURL is a page link, so the request is sent as a custom request
    JsonObject msResponse = graphClient.customRequest(pageURL).buildRequest().get();
    ODDriveItemPage odDriveItemPage = new ODDriveItemPage();
    setupLinks(msResponse, odDriveItemPage);

    // Read and parse items
    JsonArray msItems = msResponse.getAsJsonArray("value");
    if (msItems == null) {
      logger.warn("No items in the response");
      odDriveItemPage.setItems(new ArrayList<>());
      return odDriveItemPage;
    }

    List<ODDriveItem> items = new ArrayList<>();
    for (JsonElement msItem : msItems) {
      JsonObject jsonObject = msItem.getAsJsonObject();
      ODDriveItem odDriveItem = new ODDriveItem(jsonObject.get("id").getAsString());

      // Copy every field of the item
      jsonObject.entrySet().forEach(entry -> {
        OneDriveUtils.processElement(odDriveItem, entry.getKey(), entry.getValue());
      });

      // Only the presence of a "folder" key decides the type, so an item without that key,
      // whatever its other facets, is recorded as "file".
      String type = jsonObject.keySet().contains("folder") ? "folder" : "file";
      odDriveItem.addField("item_type", type);

      items.add(odDriveItem);
    }

    odDriveItemPage.setItems(items);

    return odDriveItemPage;
  }

  /**
   * Accepts null because the other side of the timeout race may already have taken the stream, and
   * it logs a close error instead of throwing it.
   */
  private static void closeQuietly(InputStream in) {
    if (in == null) return;
    try {
      in.close();
    } catch (IOException e) {
      logger.warn("Could not close content stream", e);
    }
  }

  /**
   * A non-empty nextLink wins, and the deltaLink is read only when there is no next page, as on
   * the last page of a delta round. If neither is present, the page's links stay unset. An empty
   * string counts as absent, and each stored link first goes through OneDriveUtils.trimLink.
   */
  private void setupLinks(JsonObject msResponse, ODPage<? extends ODBase> odPage) {
    String nextLink = msResponse.has("@odata.nextLink") ? msResponse.get("@odata.nextLink").getAsString() : null;
    if (!Strings.isNullOrEmpty(nextLink)) {
      odPage.setNextLink(OneDriveUtils.trimLink(nextLink));
    } else {
      String deltaLink = msResponse.has("@odata.deltaLink") ? msResponse.get("@odata.deltaLink").getAsString() : null;
      if (!Strings.isNullOrEmpty(deltaLink)) {
        odPage.setDeltatLink(OneDriveUtils.trimLink(deltaLink));
      }
    }
  }

}
