/*
 * Validates a SharePoint optimized connector configuration through three ordered checks, returning
 * the first failure as a result holding one ValidationError. It rejects fetchSiteCollections
 * combined with an explicit site collection list. It then asks the server for its SharePoint
 * version. Finally it runs ConnectionVerifier against the web application URL and the first
 * configured site collection. Later checks run only if earlier ones pass, and the validator's own
 * client is closed when validateConfig ends.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.validator;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointConnectionException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportStats;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointOptimizedValidator implements ValidationComponent {
    private static final Logger logger = LoggerFactory.getLogger(SharepointOptimizedValidator.class);

    private final SharepointConfig config;
    private final ConnectionVerifier connectionVerifier;
    private final SharepointClient sharepointClient;

    @Inject
    public SharepointOptimizedValidator(SharepointConfig config) {
        this.config = config;

        // The stats object is not read afterwards.
        final SharepointExportStats ignored = new SharepointExportStats();
        this.sharepointClient = SharepointHttpClient.buildSharepointClient(config, ignored);
        // The verifier receives this same client, so closing it in validateConfig also closes the
        // client the verifier's requests use.
        this.connectionVerifier = new ConnectionVerifier(config, sharepointClient);
    }

    /**
     * Still builds its own client, because validateConfig closes sharepointClient and
     * validateWebApp uses it. The given verifier's client is separate.
     */
    private SharepointOptimizedValidator(SharepointConfig config, ConnectionVerifier connectionVerifier) {
        this.config = config;

        final SharepointExportStats ignored = new SharepointExportStats();
        this.sharepointClient = SharepointHttpClient.buildSharepointClient(config, ignored);
        this.connectionVerifier = connectionVerifier;
    }

    @VisibleForTesting
    static SharepointOptimizedValidator create(SharepointConfig config, ConnectionVerifier connectionVerifier) {
        return new SharepointOptimizedValidator(config, connectionVerifier);
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
        logger.info("Validating sharepoint optimized connector configuration...");

        try {
            // orElseGet runs each later check lazily: a conflict error skips the network calls
            // entirely, and a failed version lookup skips connection verification.
            return validateAllFetchCollections()
                    .orElseGet(() -> validateWebApp()
                            .orElseGet(this::validateConnection));
        } finally {
            // The client is always closed, whichever check reports the result.
            sharepointClient.close();
        }
    }

    /**
     * Both options together are contradictory. For example, fetchSiteCollections=true with
     * siteCollections ["/sites/a"] yields a value-not-allowed error on fetchSiteCollections, while
     * true with an empty list passes.
     */
    private Optional<ConnectorConfigValidationResult> validateAllFetchCollections() {
        if (config.properties().webApplication().fetchSiteCollections() &&
                !config.properties().webApplication().siteCollections().isEmpty()) {
            ValidationError error = new ValidationError("fetchSiteCollections",
                    config.properties().webApplication().fetchSiteCollections(),
                    "value-not-allowed",
                    "Cannot have both fetchSiteCollections=true and list individual site collections to crawl. "
                            + "Pick one or the other.");
            return Optional.of(buildResult(error));
        }

        return Optional.empty();
    }

    /**
     * A successful version lookup is taken as proof the URL answers as SharePoint. Any exception
     * becomes an invalid-url error whose message embeds the full stack trace.
     */
    private Optional<ConnectorConfigValidationResult> validateWebApp() {
        try {
            final SharepointVersion version = sharepointClient.getSharepointVersion();
            logger.info("SharePoint web app {} is version {}", config.properties().webApplication(), version);
        } catch (Exception e) {
            ValidationError error = new ValidationError("webApplicationUrl",
                    config.properties().webApplication().webApplicationUrl(),
                    "invalid-url",
                    "Could not validate SharePoint web app " +
                            config.properties().webApplication().webApplicationUrl() +
                            ", error: " + ExceptionUtils.getStackTrace(e));
            return Optional.of(buildResult(error));
        }

        return Optional.empty();
    }

    private ConnectorConfigValidationResult validateConnection() {
        final String webAppUrl = config.properties().webApplication().webApplicationUrl();
        // Only the first configured collection is checked; with none, null makes the verifier
        // probe the whole web application.
        final String siteCollection = getSiteCollectionUrl();

        try {
            connectionVerifier.verifyConnection(webAppUrl, siteCollection);
            // Also reached when the verifier skipped its checks because the auth scheme is neither
            // OAuth nor NTLM, giving a result with no errors.
            return ConnectorConfigValidationResult.builder(config).build();
        } catch (SharepointConnectionException e) {
            logger.error("Error while verifying connection", e);
            final String msg = String.format("Could not connect to URL : %s - %s. Check the logs for more details",
                    webAppUrl, e.getMessage());
            return buildResult(new ValidationError("Web Application", webAppUrl, msg));
        }
    }

    private String getSiteCollectionUrl() {
        if (config.properties().webApplication().siteCollections() != null &&
                !config.properties().webApplication().siteCollections().isEmpty()) {
            // Which entry counts as first depends on the collection's iteration order.
            return config.properties().webApplication().siteCollections().iterator().next();
        } else {
            return null;
        }
    }

    /**
     * Varargs lets each check pass the single error it found.
     */
    private ConnectorConfigValidationResult buildResult(ValidationError... errors) {
        return ConnectorConfigValidationResult.builder(config)
                .withErrors(errors)
                .build();
    }
}
