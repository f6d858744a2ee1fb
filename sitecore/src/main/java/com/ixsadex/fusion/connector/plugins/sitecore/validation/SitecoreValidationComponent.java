/*
 * Checks a Sitecore connector configuration against the live server through the injected client,
 * in a fixed order: login first, then database credentials, then each configured item path. The
 * login and database checks return on their first failure with a single error. A failing item path
 * does not stop the loop over the others. Every return builds from the one builder created at the
 * start.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.validation;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugins.sitecore.client.SitecoreClient;
import com.ixsadex.fusion.connector.plugins.sitecore.client.SitecoreParamBuilder;
import com.ixsadex.fusion.connector.plugins.sitecore.config.SitecoreConfig;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SitecoreValidationComponent implements ValidationComponent {
  private static final Logger logger = LoggerFactory.getLogger(SitecoreValidationComponent.class);

  private final SitecoreConfig config;
  private final SitecoreClient client;

  @Inject
  public SitecoreValidationComponent(final SitecoreConfig config, final SitecoreClient client) {
    this.config = config;
    this.client = client;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    // The builder is seeded with the config, and each return path builds its result from this same
    // builder.
    final var validationBuilder = ConnectorConfigValidationResult.builder(this.config);

    // When the context says not to run, the result is built before any call reaches the server.
    if(!validationContext.isRun()) {
      return validationBuilder.build();
    }

    // Check credentials
    try {
      client.login();
    } catch(Exception e) {
      // Only an SSLHandshakeException that is the direct cause is reported against the server URL.
      // Any other failure, including a handshake exception nested deeper, falls through to the
      // credentials error.
      if(e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
        logger.error("SSL Handshake Exception while trying to communicate with Sitecore.", e);
        return validationBuilder.withErrors(new ValidationError(
            "Sitecore URL",
            this.config.properties().sitecoreServerURL(),
            "ssl-handshake-exception",
            e.getMessage()
        )).build();
      }

      // Let's assume we have invalid credentials
      logger.error("Error while validating credentials", e);
      return validationBuilder.withErrors(new ValidationError(
          "Sitecore credentials",
          this.config.properties().sitecoreUsername(),
          "invalid-credentials",
          e.getMessage()
      )).build();
    }


    // Check DB credentials
    if (this.config.properties().databaseProperties() != null) {
      // All three fields must be non-null and non-empty. For example, a blank password skips the
      // database check entirely instead of reporting an error.
      boolean hasDBCredentials = !Strings.isNullOrEmpty(this.config.properties().databaseProperties().sitecoreDatabaseHost()) &&
          !Strings.isNullOrEmpty(this.config.properties().databaseProperties().sitecoreDatabaseUsername()) &&
          !Strings.isNullOrEmpty(this.config.properties().databaseProperties().sitecoreDatabasePassword());

      if (hasDBCredentials) {
        try {
          client.testDatabaseCredentials();
        } catch (Exception e) {
          logger.error("Error while validating database credentials", e);
          return validationBuilder.withErrors(new ValidationError(
              "Sitecore database credentials",
              this.config.properties().databaseProperties().sitecoreDatabaseUsername(),
              "invalid-database-credentials",
              e.getMessage()
          )).build();
        }
      }
    }

    // Check that item paths are reachable
    final List<String> itemPaths = this.config.properties().itemPaths();
    // With 10 or more paths no path is fetched, so 9 paths are all checked but 10 are not; the
    // credential checks have already passed by this point.
    if(itemPaths.size() >= 10) {
      logger.warn("Too many Sitecore item paths to validate, skipping validation");
      return validationBuilder.build();
    }
    itemPaths.stream().forEach(itemPath -> {
      try {
        // Only the ItemID field is requested, so the call serves just to show that the path
        // resolves.
        client.getItemByPath(itemPath, SitecoreParamBuilder.builder().put("fields", "ItemID").build());
      } catch (Exception e)  {
        // Unlike the credential checks, a failure here does not return, so the loop goes on to the
        // remaining paths.
        validationBuilder.withErrors(new ValidationError(
            "Item paths top index",
            itemPath,
            "invalid-item-path",
            e.getMessage()
        )).build();
      }
    });

    return validationBuilder.build();
  }
}
