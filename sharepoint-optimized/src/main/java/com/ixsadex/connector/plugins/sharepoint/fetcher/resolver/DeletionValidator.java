/*
 * Decides whether a site collection recorded in a previous confirmation input may now be deleted.
 * It compares the time its crawl failed against a threshold in hours from the configuration. Each
 * non-zero-threshold decision is logged through ChangeApiLogger, either as a deletion or as a
 * notice of pending deletion.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.helper.ChangeApiLogger;
import com.ixsadex.connector.plugins.sharepoint.input.ConfirmationInput;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletionValidator {
    private static final Logger logger = LoggerFactory.getLogger(DeletionValidator.class);
    private final SharepointConfig sharepointConfig;

    @Inject
    public DeletionValidator(SharepointConfig sharepointConfig) {
        this.sharepointConfig = sharepointConfig;
    }

    public boolean shouldDelete(ConfirmationInput previousInput) {
        // A threshold of zero means no grace period, so deletion is allowed at once and nothing is
        // logged.
        if (sharepointConfig.properties().siteCollectionDeletionThreshold() == 0) {
            return true;
        }

        String siteCollectionUrl = previousInput.checkPointInput().siteCollectionUrl();
        // failCrawlTime is read as epoch seconds in UTC.
        LocalDateTime previousLastTimeSaved = LocalDateTime.ofEpochSecond(previousInput.failCrawlTime(), 0, ZoneOffset.UTC);

        // For example, a failure at 10:00 UTC with threshold 24 allows deletion only after 10:00
        // the next day; the exact boundary instant is not after it, so it still returns false.
        if (LocalDateTime.now(ZoneOffset.UTC).isAfter(previousLastTimeSaved.plusHours(sharepointConfig.properties().siteCollectionDeletionThreshold()))) {
            ChangeApiLogger.logDeleteSiteCollection(siteCollectionUrl, previousLastTimeSaved, sharepointConfig.properties().siteCollectionDeletionThreshold());
            return true;
        } else {
            // Within the grace period only a notice is logged, and the method falls through to
            // false.
            ChangeApiLogger.logNoticeOfDeleteSiteCollection(siteCollectionUrl, previousLastTimeSaved, sharepointConfig.properties().siteCollectionDeletionThreshold());
        }
        return false;
    }
}
