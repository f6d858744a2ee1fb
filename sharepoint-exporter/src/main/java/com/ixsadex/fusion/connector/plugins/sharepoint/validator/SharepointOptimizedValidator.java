/*
 * Validates a SharePoint connector configuration with two independent checks and reports every
 * failure together in one result. First it rejects setting fetchSiteCollections=true while also
 * listing site collections. Then it builds a real client from the configuration and asks the web
 * application for its SharePoint version. Any exception raised along the way becomes an error on
 * webApplicationUrl.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.validator;

import com.google.inject.Inject;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportStats;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointOptimizedValidator implements ValidationComponent {
   private static final Logger logger = LoggerFactory.getLogger(SharepointOptimizedValidator.class);

   private final SharepointConfig config;

   @Inject
   public SharepointOptimizedValidator(SharepointConfig config) {
      this.config = config;
   }

   public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
      logger.info("Validating sharepoint optimized connector configuration...");
      // Errors are collected rather than returned at the first failure, so a config that fails
      // both checks reports both.
      Set<ValidationError> errors = new HashSet<>();

      // The two ways of choosing site collections exclude each other: fetchSiteCollections=true
      // with an empty list passes, and so does false with any list.
      if (config.properties().webApplication().fetchSiteCollections()) {
         if (!config.properties().webApplication().siteCollections().isEmpty()) {
            ValidationError validationError =
                  new ValidationError("fetchSiteCollections", config.properties().webApplication().fetchSiteCollections(),
                        "value-not-allowed",
                        "Cannot have both fetchSiteCollections=true and list individual site collections to crawl. Pick one or the other.");
            errors.add(validationError);
         }
      }

      // try-with-resources closes the client even when the version lookup throws; a new
      // SharepointExportStats is created only to satisfy the builder for this check.
      try (SharepointClient sharepointHttpClient = SharepointHttpClient.buildSharepointClient(config, new SharepointExportStats())) {
         // The version itself is only logged; a successful request is what shows the web
         // application can be reached with these settings.
         SharepointVersion version = sharepointHttpClient.getSharepointVersion();
         logger.info("SharePoint web app {} is version {}", config.properties().webApplication(), version);
      } catch (Exception e) {
         ValidationError validationError =
               new ValidationError("webApplicationUrl", config.properties().webApplication().webApplicationUrl(),
                     "invalid-url",
                     "Could not validate SharePoint web app " + config.properties().webApplication().webApplicationUrl() + ", error: " + ExceptionUtils.getStackTrace(e));
         errors.add(validationError);
      }

      // The result is built for the same config whether or not the error set is empty.
      return ConnectorConfigValidationResult.builder(config).withErrors(errors).build();
   }
}
