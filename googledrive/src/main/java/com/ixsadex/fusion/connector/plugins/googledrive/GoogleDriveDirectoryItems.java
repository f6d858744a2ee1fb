package com.ixsadex.fusion.connector.plugins.googledrive;

import com.github.rholder.retry.RetryException;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemResults;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemsComponent;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveCallContext;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveClient;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves directory browsing by listing folders under a path through the injected client.
 */
public class GoogleDriveDirectoryItems implements DirectoryItemsComponent {
  private static final Logger logger = LogManager.getLogger(GoogleDriveDirectoryItems.class);

  private final ConnectorConfig config;
  private final GoogleDriveClient client;
  private final GoogleDriveCallContext googleDriveCallContext;

  @Inject
  public GoogleDriveDirectoryItems(ConnectorConfig config, GoogleDriveClient client, GoogleDriveCallContext googleDriveCallContext) {
    this.config = config;
    this.client = client;
    this.googleDriveCallContext = googleDriveCallContext;
  }

  @Override
  public DirectoryItemResults getDirectoryItems(String pageToken, Integer limit, Integer maxTimeLimitMS, String path) {
    try {
      // The cast requires the injected ConnectorConfig to be a GoogleDriveConfig; any other type
      // throws ClassCastException. The folders are listed as the service account user (the OAuth
      // user when there is none). pageToken and limit pass straight through for paging.
      return client.getFolders(googleDriveCallContext, path, ((GoogleDriveConfig)config).getProperties().getServiceAccountEmail(), limit, pageToken);
    } catch (IOException | ExecutionException | RetryException e) {
      logger.info("Error while fetching folders: {}", e);
      throw new RuntimeException(e);
    }
  }

}
