package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;

import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-site-collection scope check: a site must not be fetched when the configured site collection
 * list excludes it, or, with {@code stopUpdatingExcludedSiteCollections} enabled, when the configured
 * regexes exclude it. Fails open: any error or missing site path is treated as in scope.
 */
public class SiteCollectionScopeCheck {
    private static final Logger logger = LoggerFactory.getLogger(SiteCollectionScopeCheck.class);

    // Reason reported when the site is not in the configured site collection list.
    public static final String NOT_IN_LIST = "not-in-site-collection-list";

    private final SharepointConfig config;
    // Built lazily, only when the regex fallback needs it.
    private RegexConfigFilterer filterer;

    /**
     * The filterer is left null here and is built on first use by filterer().
     */
    public SiteCollectionScopeCheck(SharepointConfig config) {
        this.config = config;
    }

    /** Uses a pre-built filterer for the regex fallback instead of constructing one lazily. */
    public SiteCollectionScopeCheck(SharepointConfig config, RegexConfigFilterer filterer) {
        this.config = config;
        this.filterer = filterer;
    }

    /**
     * @return the reason this site collection must not be crawled, or empty when it is in scope.
     */
    public Optional<String> outOfScopeReason(SiteCollectionCrawlInput siteCollectionCrawlInput) {
        // Context for the catch-all warning below; a marker until the path is known.
        String site = "unknown";
        try {
            String siteCollectionPath = siteCollectionCrawlInput.siteCollectionPath();
            // A missing path cannot be checked against anything, so the site fails open.
            if (siteCollectionPath == null) {
                logger.warn("Could not decide whether a site collection with no path is in scope; it is treated as in scope.");
                return Optional.empty();
            }
            site = siteCollectionPath;

            Collection<String> configuredSiteCollections = config.properties().webApplication().siteCollections();
            // An explicit list takes precedence, and the regexes are never consulted. The path is
            // compared through contains as given, with no normalization here.
            if (configuredSiteCollections != null && !configuredSiteCollections.isEmpty()) {
                return configuredSiteCollections.contains(siteCollectionPath) ? Optional.empty() : Optional.of(NOT_IN_LIST);
            }

            // The regexes are only applied here when stopUpdatingExcludedSiteCollections is enabled.
            if (!CheckpointExclusionGuard.isEnabled(config)) {
                return Optional.empty();
            }
            // The URL may be null. Then only an exclusive-regex match can put the site out of
            // scope.
            return CheckpointExclusionGuard.exclusionReason(filterer(), siteCollectionPath,
                    siteCollectionCrawlInput.siteCollectionURL());
        } catch (RuntimeException e) {
            // Broad by design: any unexpected error degrades to treating the site as in scope, but is logged.
            logger.warn("Could not decide whether site collection {} is in scope ({}); it is treated as in scope.",
                    site, e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /**
     * Built on first use, so configs settled by the list or the toggle never construct the regex
     * checkers.
     */
    private RegexConfigFilterer filterer() {
        if (filterer == null) {
            filterer = new RegexConfigFilterer(config);
        }
        return filterer;
    }

}
