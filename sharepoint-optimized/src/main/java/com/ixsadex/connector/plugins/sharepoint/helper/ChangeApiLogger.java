/*
 * Static helpers that write two info lines about a previously indexed site collection that can no
 * longer be reached. One announces that a delete is being emitted past the hour threshold; the
 * other gives notice that a delete will follow if the site still answers 404. Both only log the
 * values they are given; the caller compares the elapsed time with the threshold.
 */
package com.ixsadex.connector.plugins.sharepoint.helper;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeApiLogger {

    private static final Logger logger = LoggerFactory.getLogger(ChangeApiLogger.class);

    public static void logDeleteSiteCollection(String siteCollectionUrl, LocalDateTime previousLocalTime, Integer siteCollectionDeletionThreshold) {
        logger.info("The previously indexed site collection {} has not been available since {} which is greater than the {} hour threshold. We will now emit a delete for this site collection.",
                siteCollectionUrl, previousLocalTime, siteCollectionDeletionThreshold);
    }

    public static void logNoticeOfDeleteSiteCollection(String siteCollectionUrl, LocalDateTime previousLocalTime, Integer siteCollectionDeletionThreshold) {
        logger.info("The previously indexed site collection {} has not been available since {}. We will delete this site collection on {} hour if it still answers 404.",
                siteCollectionUrl, previousLocalTime, siteCollectionDeletionThreshold);
    }


}
