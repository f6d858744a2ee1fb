/*
 * Validates a SharePoint connector configuration in two stages. First it checks that the web
 * application settings can be read. Only if that succeeds does it test connectivity through
 * ConnectionVerifier, against the first configured site collection or, when none is set, against
 * the whole web application. Failures come back as ValidationError entries in the result, except
 * SharepointRuntimeException from the verifier, which propagates to the caller. The SharePoint
 * version is read once at construction and is only logged.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.validator;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointConnectionException;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.SharepointVersionProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class SharepointOptimizedValidator implements ValidationComponent
{

    private final SharepointConfig config;
    private final ConnectionVerifier connectionVerifier;
    private final SharepointVersion sharepointVersion;

    @Inject
    public SharepointOptimizedValidator(final SharepointConfig config,
                                        final SharepointVersionProvider versionProvider,
                                        final ConnectionVerifier connectionVerifier)
    {
        this.config = config;
        this.connectionVerifier = connectionVerifier;
        // The version is resolved here, while the validator is built, not during validation.
        sharepointVersion = versionProvider.getSharepointVersion();
    }

    @VisibleForTesting
    static SharepointOptimizedValidator create(final SharepointConfig config,
                                               final SharepointVersionProvider sharepointVersion,
                                               final ConnectionVerifier connectionVerifier)
    {
        return new SharepointOptimizedValidator(config, sharepointVersion, connectionVerifier);
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(final ValidationContext validationContext)
    {
        log.info("Validating sharepoint optimized connector configuration...");

        // orElseGet runs validateConnection only when the web application stage produced no error,
        // so no connection is attempted for an unreadable configuration.
        return validateWebApp().orElseGet(this::validateConnection);
    }

    private Optional<ConnectorConfigValidationResult> validateWebApp()
    {
        try {
            // Reading the web application settings for this log line is the whole check; any
            // exception it raises is turned into an "invalid-url" error.
            log.info("SharePoint web app {} is version {}", config.properties().webApplication(), sharepointVersion);
        } catch (Exception e) {
            // The message embeds the full stack trace of the failure, not just its message.
            final ValidationError error
                    = new ValidationError(
                    "webApplicationUrl",
                    config.properties().webApplication().webApplicationUrl(),
                    "invalid-url",
                    "Could not validate SharePoint web app "
                            + config.properties().webApplication().webApplicationUrl()
                            + ", error: " + ExceptionUtils.getStackTrace(e));
            return Optional.of(buildResult(error));
        }
        return Optional.empty();
    }

    private ConnectorConfigValidationResult validateConnection()
    {
        final String webAppUrl = config.properties().webApplication().webApplicationUrl();
        // May be null, which makes the verifier check the listing of all site collections instead
        // of one site.
        final String siteCollection = getSiteCollectionUrl();
        try
        {
            connectionVerifier.verifyConnection(webAppUrl, siteCollection);
            // A result built with no errors marks the configuration as valid.
            return ConnectorConfigValidationResult.builder(config).build();
        } catch (final SharepointConnectionException e)
        {
            log.error("Error while verifying connection", e);
            final String msg = String.format("Could not connect to URL : %s - %s. Check the logs for more details", webAppUrl, e.getMessage());
            return buildResult(new ValidationError("Web Application", webAppUrl, msg));
        } finally
        {
            // Runs on success, on failure and on runtime exceptions, closing the verifier's shared
            // HTTP client after this single validation.
            connectionVerifier.close();
        }
    }

    private String getSiteCollectionUrl()
    {
        if (config.properties().webApplication().siteCollections() != null &&
                !config.properties().webApplication().siteCollections().isEmpty())
        {
            // Only the first element is verified; which one that is depends on the collection's
            // iteration order.
            return config.properties().webApplication().siteCollections().iterator().next();
        }
        return null;
    }

    private ConnectorConfigValidationResult buildResult(final ValidationError... errors)
    {
        // The varargs errors are attached to a result for the same config, so one or several
        // errors can be reported together.
        return ConnectorConfigValidationResult.builder(config)
                .withErrors(errors)
                .build();
    }
}
