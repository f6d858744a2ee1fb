/*
 * Static helpers that write SharePoint change-tracking progress to one INFO logger. They log
 * single change events per site collection, the change token being fetched from, and notices about
 * unavailable site collections. They hold no state of their own.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeEvent;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeApiLogger {
  private static final Logger logger = LoggerFactory.getLogger(ChangeApiLogger.class);

  public static void log(String siteCollectionUrl, SharepointChangeEvent changeEvent){
    logger.info("{} - {}", siteCollectionUrl, changeEvent);
  }

  public static void log(SharepointExporterChangeToken token){
    // The token is logged twice: as its own text and as the date time SharepointUtil derives from
    // its raw change token.
    logger.info("Fetching changes from {} - {}", token, SharepointUtil.getDateTimeFromChangeToken(token.getChangeToken()));
  }

  /**
   * Only writes the log line and deletes nothing. The message prints the threshold as an hour
   * count.
   */
  public static void logDeleteSiteCollection(
      String siteCollectionUrl,
      SiteCollectionDeletionRecord siteCollectionDeletionRecord,
      Integer siteCollectionDeletionThreshold
  ) {
    logger.info("The previously indexed site collection {} has not been available since {} which is greater than the {} hour threshold. We will now emit a delete for this site collection.",
        siteCollectionUrl, siteCollectionDeletionRecord.getUnavailableSince(), siteCollectionDeletionThreshold);
  }

  /**
   * Takes the same arguments as logDeleteSiteCollection but logs a warning that deletion will
   * happen if the site collection stays unavailable.
   */
  public static void logNoticeOfDeleteSiteCollection(
      String siteCollectionUrl,
      SiteCollectionDeletionRecord siteCollectionDeletionRecord,
      Integer siteCollectionDeletionThreshold
  ) {
    logger.info("The previously indexed site collection {} has not been available since {}. We will delete this site collection on {} if it remains unavailable.",
        siteCollectionUrl, siteCollectionDeletionRecord.getUnavailableSince(), siteCollectionDeletionThreshold);
  }
}
