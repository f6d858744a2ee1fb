/*
 * Shared keys for SharePoint object types and fields, plus the retry wait and stop strategies
 * built from system properties.
 */
package crawler.common.sharepoint.util;

import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;

import java.util.concurrent.TimeUnit;

public interface SharepointConstants {

    String SITE = "site";
    String SITE_COLLECTION = "siteCollection";
    String LIST_ITEM = "listItem";
    String ATTACHMENT = "attachment";
    String WEBDAV_FILE = "webdavFile";

    String LIST = "list";
    String TYPE = "type";
    String LW_SP_OBJECT_TYPE = "_lw_sp_object_type";

    String ID = "id";

    String URL = "URL";
    String HTTP_WIRE_PACKAGE = "org.apache.http.wire";

    /**
     * Read once at interface initialization; a non-numeric value makes parsing throw there.
     */
    long RETRY_WAIT_MULTIPLIER = Long.parseLong(System.getProperty("connectors.sharepoint.retry.waitMultiplier", "300"));
    long RETRY_WAIT_MAX_TIME_MS = Long.parseLong(System.getProperty("connectors.sharepoint.retry.waitMaxTimeMs", "10000"));
    int RETRY_STOP_AFTER_ATTEMPT = Integer.parseInt(System.getProperty("connectors.sharepoint.retry.stopAfterAttempt", "4"));

    /**
     * The exponential wait is the multiplier times two to the attempt number, capped at the
     * maximum: with the defaults that gives 600, 1200 and 2400 ms after attempts one to three, and
     * the stop strategy allows at most four attempts.
     */
    WaitStrategy SHAREPOINT_WAIT_STRATEGY =  WaitStrategies.exponentialWait(RETRY_WAIT_MULTIPLIER, RETRY_WAIT_MAX_TIME_MS, TimeUnit.MILLISECONDS);
    StopStrategy SHAREPOINT_STOP_STRATEGY = StopStrategies.stopAfterAttempt(RETRY_STOP_AFTER_ATTEMPT);

    String X_FORMS_BASED_AUTH_ACCEPTED = "X-FORMS_BASED_AUTH_ACCEPTED";
}
