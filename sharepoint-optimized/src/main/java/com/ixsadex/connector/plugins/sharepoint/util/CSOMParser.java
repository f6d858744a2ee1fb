/*
 * Pulls values out of SharePoint CSOM XML with regular expressions, without building a DOM. A
 * virtual server document yields content database ids, and a content database document yields site
 * collection URL and id pairs. Change tokens for the current time are built from an object
 * identity by converting epoch milliseconds to .NET ticks. "/Guid(...)/" strings are unwrapped to
 * their inner text. Every method is static and shares only the immutable compiled patterns.
 */
package com.ixsadex.connector.plugins.sharepoint.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.ContentDatabaseSite;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the SharePoint CSOM protocol implemented using XML documents.
 * Values are extracted with regular expressions instead of parsing the whole document.
 *
 */
public class CSOMParser {

  private static final Logger logger = LoggerFactory.getLogger(CSOMParser.class);

  /**
   * Greedy group: with matches(), the whole input must start with "/Guid(" and end with ")/", and
   * group 1 is everything in between.
   */
  private static final Pattern GUID_FROM_STRING_PATTERN = Pattern.compile("\\/Guid\\((.*)\\)\\/");

  /**
   * Matches only self-closing ContentDatabase tags with exactly one space before "/>". Group 1 is
   * the id without its braces.
   */
  private static final Pattern CONTENT_DB_PATTERN = Pattern.compile("(?:<ContentDatabase ID=\"\\{([^\\}]+)\\}\" />)");

  /**
   * Group 1 is the URL and group 2 the lowercase hex GUID after ID="{. URL and ID must be
   * adjacent, in that order, with one space between them, and [^<]* keeps a match inside one Site
   * tag.
   */
  private static final Pattern SITE_PATTERN = Pattern.compile(
      "(?:<Site[^<]*"
          + "URL=\"([^\"]+)\" "
          + "ID=\"\\{([a-f0-9]{8}(-[a-f0-9]{4}){3}(-[a-f0-9]{12})))"
  );

  private static final long TICKS_AT_EPOCH = 621355968000000000L;
  private static final long TICKS_PER_MILLISECOND = 10000;

  private CSOMParser() {
  }

  /**
   * Get list of ContentDatabase ids from virtual server.
   */
  public static Set<String> getContentDatabaseFromVirtualServer(String virtualServerXml) {
    // A null document fails here with NullPointerException instead of returning an empty set.
    Preconditions.checkNotNull(virtualServerXml);
    logger.debug("Get ContentDatabase list from virtualServerXml.length={}", virtualServerXml.length());
    logger.trace("virtualServer={}", virtualServerXml);

    // The HashSet drops ids that appear more than once and does not keep document order.
    Set<String> databases =  new HashSet<>();
    Matcher contentDbMatcher = CONTENT_DB_PATTERN.matcher(virtualServerXml);

    while (contentDbMatcher.find()) {
      String contentDatabaseId = contentDbMatcher.group(1);
      logger.debug("contentDatabaseId={}", contentDatabaseId);
      databases.add(contentDatabaseId);
    }
    return databases;
  }

  /**
   * Get Site from ContentDatabase.
   */
  public static List<ContentDatabaseSite> getSiteFromContentDatabase(String contentDatabaseXml) {
    Preconditions.checkNotNull(contentDatabaseXml);
    // Turning &lt; and &gt; back into brackets lets SITE_PATTERN match escaped Site tags too.
    // Other entities such as &amp; or &quot; stay as they are.
    contentDatabaseXml = contentDatabaseXml.replace("&lt;", "<");
    contentDatabaseXml = contentDatabaseXml.replace("&gt;", ">");
    logger.debug("Get Site from contentDatabaseXml.length={}", contentDatabaseXml.length());
    logger.trace("contentDatabaseXml={}", contentDatabaseXml);

    List<ContentDatabaseSite> sites = new ArrayList<>();
    Matcher siteMatcher = SITE_PATTERN.matcher(contentDatabaseXml);

    // Each match is one site. The list keeps document order and also keeps duplicates.
    while (siteMatcher.find()) {
      String siteCollectionUrl = siteMatcher.group(1);
      String siteGuid = siteMatcher.group(2);
      siteCollectionUrl = removeTrailingSlash(siteCollectionUrl);
      sites.add(new ContentDatabaseSite(siteCollectionUrl, siteGuid));
    }
    return sites;
  }

  private static String removeTrailingSlash(String url) {
    if (url != null && url.endsWith("/") && url.length() > 1) {
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }

  /**
   * Sharepoint uses a specific change token format:
   *
   * version;scope;guid;ticks;changeId
   * Example: 1;1;24221072-b4ff-4d87-85c9-1640886fc32a;635778281735230000;-1
   *
   * The ticks are .NET ticks (base 621355968000000000, ticks per milli 10000).
   * The token is built for the current time with scope 1 and change id -1,
   * using the third ':'-separated part of the object identity as guid.
   */
  public static Optional<String> buildChangeToken(String objectIdentity) {
    // Uses the third ':'-separated field. An identity with fewer than three fields throws
    // ArrayIndexOutOfBoundsException, and a null one throws NullPointerException.
    String[] guidSplit = objectIdentity.split(":");
    String guid = guidSplit[2];
    String changeToken = formatChangeToken(1, guid, OffsetDateTime.now(ZoneOffset.UTC));
    // formatChangeToken always returns a string, so this Optional is always present.
    return Optional.ofNullable(changeToken);
  }

  private static String formatChangeToken(int changeScope, String guid, OffsetDateTime since) {
    // The version is fixed at 1 and the change id at -1. With scope 1, guid g and an instant 1 ms
    // after the epoch, the result is "1;1;g;621355968000010000;-1".
    return String.format("1;%d;%s;%d;-1", changeScope, guid, getUTCTicks(new Date(since.toInstant().toEpochMilli())));
  }

  private static long getUTCTicks(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // The Calendar keeps the Date's milliseconds unchanged, so ticks = 621355968000000000 + millis
    // × 10000. For 1000 ms that gives 621355968010000000.
    return TICKS_AT_EPOCH + (calendar.getTimeInMillis() * TICKS_PER_MILLISECOND);
  }

  /**
   * Extract guid from string representation
   */
  public static Optional<String> getGuidFromSharePointFormat(String guidString) {
    // Null or empty input yields a fresh random id, not an empty Optional, so callers get a value
    // in that case.
    if(Strings.isNullOrEmpty(guidString)) {
      return Optional.of(SharepointUtil.randomId());
    }

    Matcher matcher = GUID_FROM_STRING_PATTERN.matcher(guidString);
    // "/Guid(abc)/" gives "abc", while "Guid(abc)" gives an empty Optional.
    if (!matcher.matches()) {
      return Optional.empty();
    }

    return Optional.of(matcher.group(1));
  }
}
