/*
 * Calls Microsoft Graph for the OneDrive connector, running each network request through the
 * inherited retryer and turning raw JSON pages into OneDrive model pages. The constructor hands
 * tenant and client credentials to the base Graph delegate, then registers a retry rule that
 * refreshes the access token on 401 responses and gives up on 404. Builder methods only prepare
 * Graph request builders, and their paired get methods execute them under retry. The paged methods
 * fetch a URL, copy its next or delta link, and convert the value array into users or drive items.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.delegate;

import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.msgraph.delegate.DefaultMsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.MsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthProvider;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthResponse;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthTokenClient;
import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.ixsadex.fusion.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.fusion.connector.plugins.onedrive.model.OneDriveItem;
import com.ixsadex.fusion.connector.plugins.onedrive.model.OneDriveItemPage;
import com.ixsadex.fusion.connector.plugins.onedrive.model.OneDrivePage;
import com.ixsadex.fusion.connector.plugins.onedrive.model.OneDriveUserPage;
import com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveUtils;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IPermissionCollectionPage;
import com.microsoft.graph.requests.extensions.IPermissionCollectionRequestBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOneDriveDelegate extends DefaultMsGraphDelegate implements OneDriveDelegate {

  private static final Logger logger = LoggerFactory.getLogger(DefaultOneDriveDelegate.class);

  @Inject
  public DefaultOneDriveDelegate(OneDriveConfig oneDriveConfig, OAuthTokenClient oAuthClient, MsGraphClientFactory msGraphClientFactory,
                                 Provider<Retryer> retryerProvider, OAuthProvider oAuthProvider) {
    super(oneDriveConfig.properties().tenantIdentifier(), oneDriveConfig.properties().clientId(),
        oneDriveConfig.properties().clientSecret(), oAuthClient, msGraphClientFactory, retryerProvider, oAuthProvider);
    // Returning true asks the retryer to attempt the call again. Failures that are not Graph
    // service errors ask for a retry. The rule is registered on the retryer from the base class,
    // so it shapes every retried call made through this delegate.
    this.retryer.withRetryOn((Throwable throwable) -> {
      if (!(throwable instanceof GraphServiceException)) {
        return true;
      }
      GraphServiceException graphServiceException = (GraphServiceException) throwable;
      // The status is recognised by text in the exception message. On 401 a new token is fetched
      // and written into the shared authModel before the next attempt. If the fetch throws or the
      // response is not correct, no retry is requested.
      if (graphServiceException.getMessage().contains("401 : Unauthorized")) {
        try {
          logger.info("access token expired");
          final OAuthResponse oAuthResponse = oAuthProvider.get();
          if (oAuthResponse.isCorrect()) {
            authModel.setTokenType(oAuthResponse.getOAuthModel().getTokenType());
            authModel.setAccessToken(oAuthResponse.getOAuthModel().getAccessToken());
            logger.info("Access token updated");
            return true;
          } else {
            return false;
          }
        } catch (Exception e) {
          logger.error("Can not refresh access token", e);
          return false;
        }

      } else if (graphServiceException.getMessage().contains("404 : Not Found")) {
        return false;
      }
      return true;
    });
  }

  @Override
  public IDriveCollectionRequestBuilder getUserDrivesBuilder(String userId) {
    // Only builds the request; nothing is sent until getUserDrives runs it under the retryer.
    return graphClient.users(userId).drives();
  }

  @Override
  public IDriveCollectionPage getUserDrives(IDriveCollectionRequestBuilder builder) {
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public InputStream getItemContent(String driveId, String itemId) {
    return retryer.get(
        () -> graphClient.drives(driveId).items(itemId).content().buildRequest().get());
  }

  @Override
  public IPermissionCollectionRequestBuilder getPermissionsBuilder(String driveId, String id) {
    return graphClient.drives(driveId).items(id).permissions();
  }

  @Override
  public IPermissionCollectionPage getPermissions(IPermissionCollectionRequestBuilder builder) {
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public OneDriveUserPage getUsersPage(String pageURL) {

    // Fetching and parsing both run inside the retried callable. An exception while reading the
    // JSON, such as a missing id, therefore goes through the retry rule too and, not being a Graph
    // error, asks for another attempt.
    return retryer.get(() -> {
      JsonObject msResponse = graphClient.customRequest(pageURL).buildRequest().get();
      OneDriveUserPage odPage = new OneDriveUserPage();
      setupLinks(msResponse, odPage);

      JsonArray msItems = msResponse.getAsJsonArray("value");
      // A response without a value array still yields a page with its links set and an empty item
      // list, so paging can continue.
      if (msItems == null) {
        logger.warn("No items in the response");
        odPage.setItems(new ArrayList<>());
        return odPage;
      }
      List<MsGraphUser> users = new ArrayList<>();
      for (JsonElement msItem : msItems) {
        JsonObject jsonObject = msItem.getAsJsonObject();
        users.add(new MsGraphUser(jsonObject.get("id").getAsString()));
      }
      odPage.setItems(users);
      return odPage;
    });
  }

  @Override
  public OneDriveItemPage getDriveItemsPage(String pageURL) {
    return retryer.get(() -> {
      JsonObject msResponse = graphClient.customRequest(pageURL).buildRequest().get();
      OneDriveItemPage odDriveItemPage = new OneDriveItemPage();
      setupLinks(msResponse, odDriveItemPage);

      JsonArray msItems = msResponse.getAsJsonArray("value");
      if (msItems == null) {
        logger.warn("No items in the response");
        odDriveItemPage.setItems(new ArrayList<>());
        return odDriveItemPage;
      }

      List<OneDriveItem> items = new ArrayList<>();
      for (JsonElement msItem : msItems) {
        JsonObject jsonObject = msItem.getAsJsonObject();
        OneDriveItem odDriveItem = new OneDriveItem(jsonObject.get("id").getAsString());
        // Every top-level JSON property is copied onto the item through MsGraphUtils before the
        // item type is added.
        jsonObject.entrySet().forEach(entry -> MsGraphUtils.processElement(odDriveItem, entry.getKey(), entry.getValue()));
        // A folder property marks a folder and anything else counts as a file. For example, an
        // entry with id and folder gives item_type folder, while one with id and file gives file.
        String type = jsonObject.has("folder") ? "folder" : "file";
        odDriveItem.addField("item_type", type);
        items.add(odDriveItem);
      }

      odDriveItemPage.setItems(items);

      return odDriveItemPage;
    });
  }


  /**
   * A nextLink means more pages follow and takes priority. Only when it is absent or empty is the
   * deltaLink stored; in Graph delta queries that link appears on the last page. Both links are
   * passed through OneDriveUtils.trimLink before storage.
   */
  private void setupLinks(JsonObject msResponse, OneDrivePage<? extends MsGraphObject> odPage) {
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
