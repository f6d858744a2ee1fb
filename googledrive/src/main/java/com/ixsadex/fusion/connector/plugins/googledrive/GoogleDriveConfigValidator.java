/*
 * Checks cross-field rules in the Drive connector config before the config is accepted. It
 * rebuilds a typed view from the injected config's raw data and collects every violation into one
 * list. It then throws once, so all problems are reported together. The rules are: a root ID must
 * be the only start item, exactly one complete credential set must be given, and user query or
 * exclude settings need service-account credentials. On success it hands back the injected config
 * object unchanged.
 */
package com.ixsadex.fusion.connector.plugins.googledrive;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.InvalidConnectorConfigException;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveClient;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GoogleDriveConfigValidator implements ValidationComponent {
  private static final Logger logger = LogManager.getLogger(GoogleDriveConfigValidator.class);

  private final GoogleDriveConfig connectorConfig;

  @Inject
  public GoogleDriveConfigValidator(GoogleDriveConfig connectorConfig){
    this.connectorConfig = connectorConfig;
  }

  @Override
  public ConnectorConfig validateConfig() throws InvalidConnectorConfigException {
    // The typed view is regenerated from the raw _data() map so the checks read the schema-typed
    // values.
    GoogleDriveConfig config = ModelGenerator.generate(GoogleDriveConfig.class, connectorConfig._data());
    GoogleDriveConfig.GoogleDriveProperties props = config.getProperties();

    List<ValidationError> errors = Lists.newArrayList();

    // if "root" is one of the initial items, it must be the only one
    boolean isRootCrawl = props.getInitialItemIds().stream().anyMatch(itemId -> {
      // Root detection is delegated to the client so the validator and the crawler recognise root
      // IDs the same way.
      return GoogleDriveClient.isGoogleDriveRootId(itemId);
    });

    // An empty list makes anyMatch false, so it passes this check. ["abc", "def"] also passes, and
    // ["root", "abc"] (size 2, root present) adds an error.
    if (props.getInitialItemIds().size() > 1 && isRootCrawl) {
      errors.add(new ValidationError("initialItemIds", props.getInitialItemIds(),
        "If you specify \"root\" as one of the initialItemId, then " +
        "that must be the only initialItemId."));
    }

    // don't allow service account and oauth all at the same time...
    boolean isServiceAccount = (StringUtils.isNotBlank(props.getServiceAccountPrivateKey()) &&
                                StringUtils.isNotBlank(props.getServiceAccountId()) &&
                                StringUtils.isNotBlank(props.getServiceAccountEmail()));
    // Each set counts only when all three fields are non-blank. For example, clientId and
    // clientSecret without refreshToken make isOAuth false, and with no service account this leads
    // to the missing-credentials error below.
    boolean isOAuth = (StringUtils.isNotBlank(props.getClientId()) &&
                       StringUtils.isNotBlank(props.getClientSecret()) &&
                       StringUtils.isNotBlank(props.getRefreshToken()));

    // The message is attached to all six credential fields so that each input shows it.
    if (isServiceAccount && isOAuth) {
      String errorMsg = "You must specify only service account credentials, or oauth credentials. You cannot supply both.";
      errors.add(new ValidationError("clientId", props.getClientId(), errorMsg));
      errors.add(new ValidationError("clientSecret", props.getClientSecret(), errorMsg));
      errors.add(new ValidationError("refreshToken", props.getRefreshToken(), errorMsg));
      errors.add(new ValidationError("serviceAccountId", props.getServiceAccountId(), errorMsg));
      errors.add(new ValidationError("serviceAccountPrivateKey", props.getServiceAccountPrivateKey(), errorMsg));
      errors.add(new ValidationError("serviceAccountEmail", props.getServiceAccountEmail(), errorMsg));
    }

    if (!isServiceAccount && !isOAuth) {
      String errorMsg = "Missing credential fields. You must supply either Service Account Credentials (ServiceAccountId, ServiceAccountPrivateKey " +
        "and ServiceAccountEmail), or OAuth credentials (clientId, clientSecret, refreshToken).";
      errors.add(new ValidationError("clientId", props.getClientId(), errorMsg));
      errors.add(new ValidationError("clientSecret", props.getClientSecret(), errorMsg));
      errors.add(new ValidationError("refreshToken", props.getRefreshToken(), errorMsg));
      errors.add(new ValidationError("serviceAccountId", props.getServiceAccountId(), errorMsg));
      errors.add(new ValidationError("serviceAccountPrivateKey", props.getServiceAccountPrivateKey(), errorMsg));
      errors.add(new ValidationError("serviceAccountEmail", props.getServiceAccountEmail(), errorMsg));
    }

    // This is only a warning and does not block the config. It fires for a service account whose
    // start items are not root but which has no user query.
    if (isServiceAccount && !isRootCrawl && StringUtils.isBlank(props.getUserSearchQuery())) {
      logger.warn("You specified a service account, and a non-root crawl item id... but you didn't supply a user search filter. " +
        "This means your crawl will loop through all users in the google user directory instead of just the owners of each initialItemId " +
        "which may take a lot longer.");
    }

    // !isServiceAccount also covers an incomplete service-account set, not only complete OAuth
    // credentials.
    if (!isServiceAccount && StringUtils.isNotBlank(props.getUserSearchQuery())) {
      errors.add(new ValidationError("userSearchQuery", props.getUserSearchQuery(), "User search query cannot be used with OAuth GoogleDrive crawls (i.e. when you are using clientId, clientSecret and refreshToken)."));
    }

    if (!isServiceAccount && StringUtils.isNotBlank(props.getUserExcludeList())) {
      errors.add(new ValidationError("userExcludeList", props.getUserExcludeList(), "User Exclude List cannot be used with OAuth GoogleDrive crawls (i.e. when you are using clientId, clientSecret and refreshToken)."));
    }

    // Every error collected above goes out in a single exception.
    if (!errors.isEmpty()){
      throw new InvalidConnectorConfigException("Error when validating GoogleDrive connector config", errors);
    }
    // The injected instance is returned, not the regenerated config.
    return connectorConfig;
  }
}
