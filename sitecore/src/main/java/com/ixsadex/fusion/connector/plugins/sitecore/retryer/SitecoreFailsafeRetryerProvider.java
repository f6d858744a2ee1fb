/*
 * Builds one retryer from the retry properties in the Sitecore configuration at injection time and
 * hands that same instance to every caller of get.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.retryer;

import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugins.sitecore.config.SitecoreConfig;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Reads the retry configuration from the Sitecore config instance and
 * builds the matching Retryer instance.
 */
public class SitecoreFailsafeRetryerProvider implements Provider<com.ixsadex.fusion.connector.component.Retryer> {

    protected final com.ixsadex.fusion.connector.component.Retryer retryer;
    protected final SitecoreConfig sitecoreConfig;

    @Inject
    public SitecoreFailsafeRetryerProvider(SitecoreConfig sitecoreConfig ) {
        super();
        this.sitecoreConfig = sitecoreConfig;
        // initialize retry config
        RetryConfig.Properties  retryConfig = sitecoreConfig.properties().fetchRetryProperties();
        // Created once, so retry conditions that one caller adds through withRetryOn are also
        // applied for every later caller of this provider.
        retryer = new SitecoreFailsafeRetryer(retryConfig);
    }

    @Override
    public com.ixsadex.fusion.connector.component.Retryer get() {
        return this.retryer;
    }
}
