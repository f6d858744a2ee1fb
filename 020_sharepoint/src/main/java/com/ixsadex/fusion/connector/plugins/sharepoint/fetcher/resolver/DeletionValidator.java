/*
 * Decides whether a site collection whose crawl failed may now be deleted, using a grace period in
 * hours taken from configuration.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.helper.ChangeApiLogger;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.ConfirmationInput;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeletionValidator {

    private final SharepointConfig sharepointConfig;

    @Inject
    public DeletionValidator(SharepointConfig sharepointConfig) {
        this.sharepointConfig = sharepointConfig;
    }

    /**
     * Example with a threshold of 24: a fail time of 10:00 UTC on one day gives deletion after
     * 10:00 the next day; before then it logs a notice and returns false.
     */
    public boolean shouldDelete(ConfirmationInput previousInput) {
        // A threshold of zero turns off the grace period, so deletion is allowed at once and
        // nothing is logged.
        if (sharepointConfig.properties().siteCollectionDeletionThreshold() == 0) {
            return true;
        }
        String siteCollectionUrl = previousInput.checkPointInput().siteCollectionUrl();
        // The fail time is read as epoch seconds and turned into a UTC date-time.
        LocalDateTime previousLastTimeSaved = LocalDateTime.ofEpochSecond(previousInput.failCrawlTime(), 0, ZoneOffset.UTC);

        if (LocalDateTime.now().isAfter(previousLastTimeSaved.plusHours(sharepointConfig.properties().siteCollectionDeletionThreshold()))) {
            ChangeApiLogger.logDeleteSiteCollection(siteCollectionUrl, previousLastTimeSaved, sharepointConfig.properties().siteCollectionDeletionThreshold());
            return true;
        }
        ChangeApiLogger.logNoticeOfDeleteSiteCollection(siteCollectionUrl, previousLastTimeSaved, sharepointConfig.properties().siteCollectionDeletionThreshold());
        return false;
    }
}
