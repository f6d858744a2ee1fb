package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether a {@link CheckPointInput} (a site collection re-crawl) must be skipped because the
 * site collection no longer matches the configured regexes.
 *
 * <p>It is <b>opt-in</b> (requires {@code stopUpdatingExcludedSiteCollections=true}) and only applies
 * when no explicit site-collection list is configured.
 *
 * <p>It is deliberately <em>conservative</em>: only a confident "this site is now out of scope" verdict
 * causes a skip. A missing path, no configured regexes, or an exception all fall through to fetching
 * the site, and the stored checkpoint is kept either way.
 */
public class CheckpointExclusionGuard {
    private static final Logger logger = LoggerFactory.getLogger(CheckpointExclusionGuard.class);

    private final SharepointConfig config;
    private final RegexConfigFilterer filterer;

    public CheckpointExclusionGuard(SharepointConfig config, RegexConfigFilterer filterer) {
        this.config = config;
        this.filterer = filterer;
    }

    /**
     * @return {@code true} if this re-crawl input's site collection should not be fetched,
     * {@code false} otherwise. Never throws a runtime exception.
     */
    public boolean shouldSkip(CheckPointInput input, String action) {
        // Stays "unknown" until the path is resolved, so the catch-all warning always names
        // something.
        String site = "unknown";
        try {
            if (!isEnabled(config)) {
                return false;
            }
            Collection<String> siteCollections = config.properties().webApplication().siteCollections();
            // A null or empty list counts as "no explicit list". Only then are the regexes
            // consulted.
            if (siteCollections != null && !siteCollections.isEmpty()) {
                // With an explicit site-collection list the regexes are not used to skip a site here.
                return false;
            }
            String path = path(input);
            // With no path there is no confident verdict, so the site is fetched.
            if (path == null) {
                return false;
            }
            site = path;

            // The URL may be null. In that case only an exclusive-regex match can exclude the
            // site.
            Optional<String> reason = exclusionReason(filterer, path, url(input, path));
            reason.ifPresent(r -> logger.warn(
                    "Skipping {} of site collection {}: {}. Its stored checkpoint is kept.",
                    action, path, r));
            return reason.isPresent();
        } catch (RuntimeException e) {
            logger.warn("Could not apply the regular expressions to site collection {} ({}); it is not skipped.",
                    site, e.getClass().getSimpleName());
            return false;
        }
    }

    /** The opt-in toggle: {@code stopUpdatingExcludedSiteCollections} set to true in the config. */
    static boolean isEnabled(SharepointConfig config) {
        // A null (unset) toggle counts as disabled.
        return Boolean.TRUE.equals(config.properties().stopUpdatingExcludedSiteCollections());
    }

    /**
     * Stateless regex decision: is a site collection with this path/URL no longer in scope?
     *
     * <ul>
     *   <li>A match of an exclusive regex always excludes.</li>
     *   <li>Otherwise it is excluded when inclusive regexes exist and the site matches none of them by its
     *       path or by its URL; without a URL it is not excluded. No inclusive regexes means nothing to fail.</li>
     * </ul>
     */
    static Optional<String> exclusionReason(RegexConfigFilterer filterer, String path, String url) {
        // Checked first, so an exclusive match wins even when the path or URL also matches an
        // inclusive regex.
        if (filterer.matchesExclusive(path)) {
            return Optional.of("matches-exclusion-regex");
        }
        if (!filterer.hasInclusiveRegexes()) {
            return Optional.empty();
        }
        if (!filterer.matchesInclusive(path) && (url == null || !filterer.matchesInclusive(url))) {
            // An inclusive regex may be written against the full URL. A path miss alone is not
            // conclusive, so without a URL the site stays in scope.
            return url == null
                    ? Optional.empty()
                    : Optional.of("does-not-match-inclusive-regex");
        }
        return Optional.empty();
    }

    /** The site-collection-relative path of the re-crawl input, or null if unavailable. */
    private static String path(CheckPointInput input) {
        // A path carried on the nested input is preferred over one derived from the URL.
        SiteCollectionCrawlInput nested = input.siteCollectionInput();
        if (nested != null && nested.siteCollectionPath() != null) {
            return nested.siteCollectionPath();
        }
        return input.siteCollectionUrl() == null ? null : SharePointURIs.getPath(input.siteCollectionUrl());
    }

    /** The full site-collection URL for URL-style regexes, or null if it cannot be derived. */
    private static String url(CheckPointInput input, String path) {
        // A stored URL is preferred. Otherwise one is built from the nested web application and
        // the path already chosen.
        if (input.siteCollectionUrl() != null) {
            return input.siteCollectionUrl();
        }
        SiteCollectionCrawlInput nested = input.siteCollectionInput();
        if (nested != null && nested.webApplication() != null) {
            return SharePointURIs.siteCollectionURL(nested.webApplication(), path);
        }
        return null;
    }

}
