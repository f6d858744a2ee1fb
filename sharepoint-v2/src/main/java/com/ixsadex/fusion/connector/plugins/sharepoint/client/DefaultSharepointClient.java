/*
 * Talks to SharePoint over HTTP through SharepointHttpClient. SOAP GetContent calls list the web
 * application's content databases and the site collections inside them, and GET and HEAD requests
 * fetch file bodies and attachment metadata. Helper methods turn SharePoint's date, header-date
 * and GUID string forms into Date and String values. Every request adds the headers from
 * getAdditionalHeaders and the cookies from getCookies, both protected so subclasses can change
 * them. The request methods log failures and return Optional.empty() or false instead of throwing,
 * while the date parsers let parse errors propagate.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugin.api.content.MetadataEnabledInputStream;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointXMLUtil;

import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DefaultSharepointClient {

  private static final Logger logger = LoggerFactory.getLogger(DefaultSharepointClient.class);

  /**
   * Captures the text between "/Date(" and ")/"; for example, "/Date(1000)/" yields "1000".
   */
  public static final Pattern DATE_FROM_STRING_PATTERN = Pattern.compile("\\/Date\\((.*)\\)\\/");
  /**
   * Captures a content database id without its braces, and only matches the exact form ending in a
   * space and "/>".
   */
  public static final Pattern CONTENT_DB_PATTERN = Pattern.compile("(?:<ContentDatabase ID=\"\\{([^\\}]+)\\}\" />)");
  /**
   * Captures the first URL attribute that appears in a Site element before the next '<'.
   */
  public static final Pattern SITE_URL_PATTERN = Pattern.compile("(?:<Site[^<]*URL=\"([^\"]+)\")");
  public static final Pattern GUID_FROM_STRING_PATTERN = Pattern.compile("\\/Guid\\((.*)\\)\\/");

  /**
   * Single-letter fields accept unpadded numbers, which matches the %d output built in
   * getDateFromCommaSeparated.
   */
  public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s");
  public static final DateTimeFormatter GENERIC_DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
  /**
   * getDateChangeEvent tries this pattern and the next two in order for three-, two- and one-digit
   * fractions of a second.
   */
  public static final DateTimeFormatter DATE_PATTERN_CHANGE_1 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  public static final DateTimeFormatter DATE_PATTERN_CHANGE_2 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
  public static final DateTimeFormatter DATE_PATTERN_CHANGE_3 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
  public static final DateTimeFormatter GENERIC_DATE_PATTERN_SHORTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * The locale is fixed to English so that day and month names in HTTP headers parse whatever the
   * JVM default locale is.
   */
  public static final DateTimeFormatter HEADER_DATE_PATTERN = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

  protected final SharepointHttpClient httpClient;
  protected final SharepointVersion sharepointVersion;
  /**
   * When true, siteHasNoIndex answers false without sending a request.
   */
  protected final boolean isSharepointOnline;
  protected final SharepointConfig config;

  @Inject
  public DefaultSharepointClient(
      SharepointHttpClient httpClient,
      SharepointConfig config,
      SharepointVersion sharepointVersion,
      boolean isSharepointOnline) {
    this.httpClient = httpClient;
    this.config = config;
    this.sharepointVersion = sharepointVersion;
    this.isSharepointOnline = isSharepointOnline;
  }

  /**
   * Posts a GetContent request for the VirtualServer object and returns the text of
   * GetContentResult, which getSiteCollections then scans with CONTENT_DB_PATTERN. Any failure is
   * logged and gives an empty result.
   */
  private Optional<String> getVirtualServerXml(final String webApplicationUrl) {
    String url = SharepointCSOMUtil.getContentSOAPUrl(webApplicationUrl);
    final String payload = SharepointCSOMUtil.getContentSOAPTemplate("VirtualServer", null, true);
    Response response = null;
    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      try {
        response = httpClient.request(url)
            .withAccept(MediaType.TEXT_XML_TYPE)
            .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
            .withHeaders(getAdditionalHeaders(webApplicationUrl))
            .withCookies(getCookies(webApplicationUrl))
            .post(entity);

        // The document is fully parsed here, before the finally block closes the response and its
        // stream.
        final InputStream stream = (InputStream) response.getEntity();
        final Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
        final String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
        return Optional.of(content);
      } finally {
        if (response != null) {
          response.close();
        }
      }
    } catch (Exception e) {
      logger.error("Error while processing getVirtualServerXml with webApplicationUrl [{}]", webApplicationUrl, e);
      return Optional.empty();
    }
  }

  /**
   * A failed request or a parse error counts as "has no NoIndex", so such a site is treated as
   * indexable.
   */
  protected boolean siteHasNoIndex(String siteUrl) {
    if (isSharepointOnline) {
      return false;
    }

    String url = SharepointCSOMUtil.getContentSOAPUrl(siteUrl);
    final String payload = SharepointCSOMUtil.getContentSOAPTemplate("Site", null, false);
    Response response = null;
    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      try {
        response = httpClient.request(url)
            .withAccept(MediaType.TEXT_XML_TYPE)
            .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
            .withHeaders(getAdditionalHeaders(siteUrl))
            .withCookies(getCookies(siteUrl))
            .post(entity);

        final InputStream stream = (InputStream) response.getEntity();

        final Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
        final String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
        // This is a plain substring test on the returned text, so it detects the attribute
        // anywhere in the site content, not only on the site element itself.
        return content.contains("NoIndex=\"True\"");
      } finally {
        if (response != null) {
          response.close();
        }
      }
    } catch (Exception e) {
      logger.error("Error while trying to get NoIndex property from siteurl [{}]", siteUrl, e);
      return false;
    }
  }

  /**
   * Works like getVirtualServerXml, but asks for one content database by its id. The returned text
   * lists that database's site elements.
   */
  private Optional<String> getContentDatabaseXml(final String webApplicationUrl, final String contentDatabaseId) {
    String url = SharepointCSOMUtil.getContentSOAPUrl(webApplicationUrl);
    final String payload = SharepointCSOMUtil.getContentSOAPTemplate("ContentDatabase", contentDatabaseId, true);
    Response response = null;
    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      try {
        response = httpClient.request(url)
            .withAccept(MediaType.TEXT_XML_TYPE)
            .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
            .withHeaders(getAdditionalHeaders(webApplicationUrl))
            .withCookies(getCookies(webApplicationUrl))
            .post(entity);

        final InputStream stream = (InputStream) response.getEntity();
        final Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
        final String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
        return Optional.of(content);
      } finally {
        if (response != null) {
          response.close();
        }
      }
    } catch (Exception e) {
      logger.error("Error while processing getContentDatabaseXml with webApplicationUrl [{}]", webApplicationUrl, e);
      return Optional.empty();
    }
  }

  /**
   * Builds the full URL of each configured site collection by appending its entry to the web
   * application URL. A null list gives an empty set, and the set is mutable because
   * getSiteCollections adds to it.
   */
  protected Set<String> getSiteCollectionsInConfig(final WebApplicationConfig webApplicationConfig) {
    String webApplicationUrl = webApplicationConfig.webApplicationUrl();

    if (webApplicationUrl.endsWith("/")) {
      webApplicationUrl = webApplicationUrl.substring(0, webApplicationUrl.length() - 1);
    }

    final Set<String> sitesCollections = Sets.newHashSet();
    if (webApplicationConfig.siteCollections() != null) {
      for (String siteCollection : webApplicationConfig.siteCollections()) {
        sitesCollections.add(webApplicationUrl + siteCollection);
      }
    }

    return sitesCollections;
  }

  // retrieve the content db's of the web application & collect the site collections within each content db,
  // in addition to the site collections listed in the config.
  public Set<String> getSiteCollections(WebApplicationConfig webApplicationConfig) {
    final String webApplicationUrl = webApplicationConfig.webApplicationUrl();
    final Set<String> sitesCollections = getSiteCollectionsInConfig(webApplicationConfig);

    // With discovery turned off, only the configured site collections are returned.
    if (!webApplicationConfig.fetchSiteCollections()) {
      return sitesCollections;
    }

    Optional<String> virtualServerXmlOpt = getVirtualServerXml(webApplicationUrl);
    if (!virtualServerXmlOpt.isPresent()) {
      return sitesCollections;
    }

    logger.debug("VirtualServer GetContentResult {}", virtualServerXmlOpt.get());

    // Each matched content database triggers one more SOAP call. numFound counts databases rather
    // than sites, and a progress line is logged at the 20th, 40th and later multiples of 20.
    final Matcher contentDbMatcher = CONTENT_DB_PATTERN.matcher(virtualServerXmlOpt.get());
    int numFound = 0;
    while (contentDbMatcher.find()) {
      numFound++;
      if (numFound % 20 == 0) {
        logger.info("Still fetching site collections for web application {}. Page count {}", webApplicationUrl, numFound);
      }
      final String contentDatabaseId = contentDbMatcher.group(1);
      final Optional<String> contentDatabaseXmlOpt = getContentDatabaseXml(webApplicationUrl, contentDatabaseId);
      if (!contentDatabaseXmlOpt.isPresent()) {
        // The first database that cannot be read stops the scan of the remaining ones. Sites
        // gathered up to that point are still returned.
        break;
      }

      final Matcher siteMatcher = SITE_URL_PATTERN.matcher(contentDatabaseXmlOpt.get());
      while (siteMatcher.find()) {
        final String siteCollectionUrl = siteMatcher.group(1);
        // The prefix check uses the web application URL as configured, including any trailing
        // slash it has.
        if (!siteCollectionUrl.startsWith(webApplicationUrl)) {
          logger.info("Site collection {} is not within web application {}. Ignoring.",
              siteCollectionUrl, webApplicationUrl);
          continue;
        }

        // remove any trailing slashes (/) from the site collection url.
        sitesCollections.add(SharepointUtil.removeTrailingSlash(siteCollectionUrl));
      }
    }

    return sitesCollections;
  }

  /**
   * The value is tried first without a suffix and then with a literal Z. Either way it is read in
   * the JVM default zone, and if the second parse fails its exception propagates to the caller.
   */
  protected Date getGenericDate(String date) {
    if (date == null) {
      return null;
    }

    try {
      final LocalDateTime localDateTime = LocalDateTime.parse(date, GENERIC_DATE_PATTERN_SHORTER);
      return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    } catch (Exception e) {
      final LocalDateTime localDateTime = LocalDateTime.parse(date, GENERIC_DATE_PATTERN);
      return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
  }

  /**
   * Expects at least six integer fields: year, month counted from zero, day, hour, minute and
   * second. Extra fields are ignored. Only a string made of commas alone splits to length zero;
   * one to five fields throw ArrayIndexOutOfBoundsException.
   */
  protected Optional<Date> getDateFromCommaSeparated(String commaSeparated) {
    final String[] s = commaSeparated.split(",");
    if (s.length == 0) {
      return Optional.empty();
    }

    final int year = Integer.parseInt(s[0]);
    // SharePoint's month field is zero-based, so 0 becomes 1 here.
    final int month = Integer.parseInt(s[1]) + 1;
    final int day = Integer.parseInt(s[2]);
    final int hour = Integer.parseInt(s[3]);
    final int minute = Integer.parseInt(s[4]);
    final int second = Integer.parseInt(s[5]);

    final String dateStringFormatted = String.format("%d-%d-%d %d:%d:%d", year, month, day, hour, minute, second);
    LocalDateTime localDateTime = LocalDateTime.parse(dateStringFormatted, DATE_PATTERN);

    return Optional.of(Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()));
  }

  /**
   * A null input makes Pattern.matcher throw a NullPointerException, which is logged, and the
   * method then returns empty. A comma inside the parentheses hands the value to
   * getDateFromCommaSeparated. Otherwise the value is read as epoch milliseconds, so
   * "/Date(1000)/" is one second after the epoch, and a non-numeric value throws
   * NumberFormatException.
   */
  protected Optional<Date> getDateFromString(String dateString) {
    Matcher matcher = null;
    try {
      matcher = DATE_FROM_STRING_PATTERN.matcher(dateString);
    } catch (Exception e) {
      logger.error("Error while parsing date {}", dateString);
    }

    if (matcher != null && matcher.matches()) {
      final String rawValue = matcher.group(1);
      if (rawValue.contains(",")) {
        return getDateFromCommaSeparated(rawValue);
      }

      final Long longValue = Long.parseLong(rawValue);

      LocalDateTime localDateTime =
          LocalDateTime.ofInstant(Instant.ofEpochMilli(longValue), ZoneId.systemDefault());
      Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
      return Optional.of(date);
    }

    return Optional.empty();
  }

  /**
   * Three-, two- and one-digit fractions of a second are tried, then none, because each pattern
   * demands an exact digit count. A value ending in ".12Z" fails the first pattern and parses with
   * the second. A failure of the last attempt propagates, and the result is read in the default
   * zone.
   */
  protected Date getDateChangeEvent(String date) {
    LocalDateTime localDateTime;
    try {
      localDateTime = LocalDateTime.parse(date, DATE_PATTERN_CHANGE_1);
    } catch (Exception e1) {
      try {
        localDateTime = LocalDateTime.parse(date, DATE_PATTERN_CHANGE_2);
      } catch (Exception e2) {
        try {
          localDateTime = LocalDateTime.parse(date, DATE_PATTERN_CHANGE_3);
        } catch (Exception e3) {
          localDateTime = LocalDateTime.parse(date, GENERIC_DATE_PATTERN);
        }
      }
    }

    return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
  }

  /**
   * A missing header gives null, so getAttachmentMetadata leaves lastModified null when
   * Last-Modified is absent.
   */
  protected Date getDateFromHeader(String dateString) {
    if (dateString == null) {
      return null;
    }

    // The zone text is parsed and kept, so the value is read in the zone given by the header.
    ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateString, HEADER_DATE_PATTERN);
    return Date.from(zonedDateTime.toInstant());
  }

  /**
   * A null or empty input yields a new random UUID on every call, not an empty result. Text that
   * does not match "/Guid(...)/" gives empty, and "/Guid(abc)/" gives "abc".
   */
  protected Optional<String> getGuidFromString(String guidString) {
    if (Strings.isNullOrEmpty(guidString)) {
      return Optional.of(UUID.randomUUID().toString());
    }

    Matcher matcher = GUID_FROM_STRING_PATTERN.matcher(guidString);
    if (!matcher.matches()) {
      return Optional.empty();
    }

    return Optional.of(matcher.group(1));
  }

  /**
   * On success the response stays open because its entity stream is returned. The caller must
   * close that stream to release the connection. A response with no media type throws a
   * NullPointerException here, which is caught, and the method returns empty.
   */
  public Optional<InputStream> getFile(final String fileUrl) {
    Response response = null;
    try {
      response = httpClient.request(fileUrl)
          .withHeader("Accept", "application/octet-stream")
          .withHeaders(getAdditionalHeaders(fileUrl))
          .withCookies(getCookies(fileUrl))
          .get();
      return Optional.of(new MetadataEnabledInputStream(
          (InputStream) response.getEntity(),
          response.getMediaType().toString()
      ));
    } catch (Exception e) {
      logger.error("Error while processing getFile with fileUrl [{}]", fileUrl, e);
      if (response != null) {
        response.close();
      }
      return Optional.empty();
    }
  }

  /**
   * Sends a HEAD request so only headers are read. A missing Content-Length counts as 0, and a
   * non-numeric one throws, which is caught and gives empty.
   */
  public Optional<SharepointAttachment> getAttachmentMetadata(final String attachmentUrl) {
    try {
      final Response response = httpClient.request(attachmentUrl)
          .withHeader("Accept", "application/octet-stream")
          .withHeaders(getAdditionalHeaders(attachmentUrl))
          .withCookies(getCookies(attachmentUrl))
          .head();
      try {
        // The double-brace form sets the builder's fields inside an anonymous subclass's
        // initializer before create() is called.
        return Optional.of(new SharepointAttachment.Builder() {{
          id = attachmentUrl;
          length = Long.valueOf(Optional.ofNullable(response.getHeaderString("Content-Length")).orElse("0"));
          lastModified = getDateFromHeader(response.getHeaderString("Last-Modified"));
        }}.create());
      } finally {
        response.close();
      }
    } catch (Exception e) {
      logger.error("Error while processing getAttachment with attachmentUrl [{}]", attachmentUrl, e);
      return Optional.empty();
    }
  }

  /**
   * Closes the SharepointHttpClient that this instance was given, which ends every request method
   * on it.
   */
  public void close() {
    httpClient.close();
  }

  /**
   * A new map is returned on each call, so callers may modify it. The X-FORMS_BASED_AUTH_ACCEPTED
   * header is added only when forms-based auth is off in the NTLM properties.
   */
  protected Map<String, Object> getAdditionalHeaders(final String sharepointUrl) {
    final Map<String, Object> res = Maps.newHashMap();
    if (config.properties().ntlmProperties().formsBasedAuth()) {
      return res;
    }

    res.put("X-FORMS_BASED_AUTH_ACCEPTED", "f");
    return res;
  }

  /**
   * No cookies are sent by default. Subclasses can override this to attach cookies for each URL.
   */
  protected List<Cookie> getCookies(String siteUrl) {
    return Collections.emptyList();
  }
}
