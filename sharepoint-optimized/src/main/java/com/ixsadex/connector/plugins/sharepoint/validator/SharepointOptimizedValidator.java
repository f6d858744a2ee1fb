/*
 * Validates a SharePoint optimized connector configuration in two stages and reports problems in a
 * ConnectorConfigValidationResult. validateConfig first asks the SharepointVersionProvider for the
 * server version. If that throws, the result carries one "invalid-url" error with the stack trace,
 * and the connection is not checked. Otherwise ConnectionVerifier checks the web application URL
 * and, when one is configured, the first site collection; a SharepointConnectionException becomes
 * a "Web Application" error. A result built with no errors means the configuration passed.
 */
package com.ixsadex.connector.plugins.sharepoint.validator;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointConnectionException;
import com.ixsadex.connector.plugins.sharepoint.provider.SharepointVersionProvider;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointOptimizedValidator implements ValidationComponent {

    private static final Logger log = LoggerFactory.getLogger(SharepointOptimizedValidator.class);

    private final SharepointConfig config;

    private final ConnectionVerifier connectionVerifier;

    private final SharepointVersionProvider versionProvider;

    /**
     * Set by validateWebApp on each validateConfig call; this class only logs it.
     */
    private SharepointVersion sharepointVersion;

    @Inject
    public SharepointOptimizedValidator(SharepointConfig config,
                                        SharepointVersionProvider versionProvider,
                                        ConnectionVerifier connectionVerifier) {
        this.config = config;
        this.connectionVerifier = connectionVerifier;
        // The version is resolved during validation, so a failure surfaces as a validation
        // error in validateConfig.
        this.versionProvider = versionProvider;
    }

    @VisibleForTesting
    static SharepointOptimizedValidator create(SharepointConfig config, SharepointVersionProvider versionProvider, ConnectionVerifier connectionVerifier) {
        return new SharepointOptimizedValidator(config, versionProvider, connectionVerifier);
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
        log.info("Validating sharepoint optimized connector configuration...");
        // orElseGet runs validateConnection only when validateWebApp returned empty, so after a
        // version failure the verifier is not closed here.
        return validateWebApp().orElseGet(this::validateConnection);
    }


    private Optional<ConnectorConfigValidationResult> validateWebApp() {
        try {
            this.sharepointVersion = this.versionProvider.getSharepointVersion();
            log.info("SharePoint web app {} is version {}", this.config.properties().webApplication(), this.sharepointVersion);
        } catch (Exception e) {
            ValidationError error = new ValidationError("webApplicationUrl",
                    this.config.properties().webApplication().webApplicationUrl(),
                    "invalid-url",
                    "Could not validate SharePoint web app " + this.config.properties().webApplication().webApplicationUrl() + ", error: " + ExceptionUtils.getStackTrace(e));
            return Optional.of(buildResult(error));
        }
        return Optional.empty();
    }

    private ConnectorConfigValidationResult validateConnection() {
        String webAppUrl = this.config.properties().webApplication().webApplicationUrl();
        // Null here makes the verifier list all site collections instead of checking one.
        String siteCollection = getSiteCollectionUrl();
        try {
            connectionVerifier.verifyConnection(webAppUrl, siteCollection);
            return ConnectorConfigValidationResult.builder(this.config)
                    .build();
        } catch (SharepointConnectionException e) {
            log.error("Error while verifying connection", e);
            String msg = String.format("Could not connect to URL : %s - %s. Check the logs for more details",
                    webAppUrl,
                    e.getMessage());
            // Only SharepointConnectionException becomes a validation error; any other exception
            // from the verifier leaves validateConfig once the finally block has run.
            return buildResult(new ValidationError("Web Application", webAppUrl, msg));
        } finally {
            // The verifier, and with it the HTTP client it wraps, is closed after every connection
            // check, whether the check passed or failed.
            connectionVerifier.close();
        }
    }

    private String getSiteCollectionUrl() {
        if (this.config.properties().webApplication().siteCollections() != null && !this.config.properties().webApplication().siteCollections().isEmpty()) {
            // Only the first value the collection's iterator yields is checked; further site
            // collections are not verified.
            return this.config.properties().webApplication().siteCollections().iterator().next();
        }
        return null;
    }

    private ConnectorConfigValidationResult buildResult(ValidationError... errors) {
        // Passing no errors gives the success form, which validateConnection builds directly when
        // the check passes.
        return ConnectorConfigValidationResult.builder(this.config)
                .withErrors(errors)
                .build();
    }
}
