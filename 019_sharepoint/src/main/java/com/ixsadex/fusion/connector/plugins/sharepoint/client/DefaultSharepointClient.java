/*
 * Talks to a SharePoint server over HTTP to find the site collections of a web application, check
 * a site's NoIndex flag, read attachment metadata, and turn SharePoint date and GUID strings into
 * Java values. Site collection discovery starts in getSiteCollections. It makes one VirtualServer
 * GetContent SOAP call, then one ContentDatabase call for each database ID found in that reply,
 * and pulls site URLs out of each reply with regular expressions. Every request goes through the
 * shared httpClient, taking the cookie-clearing flag from isClearCookiesEachHttpCall and the
 * headers from getAdditionalHeaders; both are overridable hooks. Request failures are logged and
 * become an empty Optional or false rather than exceptions.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DefaultSharepointClient {

    private static final Logger logger = LoggerFactory.getLogger(DefaultSharepointClient.class);
    /**
     * Matches the whole text /Date(...)/ and captures what lies between the parentheses, which is
     * either epoch milliseconds or a comma-separated list of date fields; see getDateFromString.
     */
    public static final Pattern DATE_FROM_STRING_PATTERN = Pattern.compile("\\/Date\\((.*)\\)\\/");
    /**
     * Captures the ID inside the braces of a self-closing ContentDatabase element written with ID
     * as its only attribute and one space before the slash; any other layout of that element is
     * not matched.
     */
    public static final Pattern CONTENT_DB_PATTERN = Pattern.compile("(?:<ContentDatabase ID=\"\\{([^\\}]+)\\}\" />)");
    /**
     * Captures the URL attribute value of a Site element; other attributes may come before URL as
     * long as no '<' lies between the tag start and URL.
     */
    public static final Pattern SITE_URL_PATTERN = Pattern.compile("(?:<Site[^<]*URL=\"([^\"]+)\")");
    /**
     * Matches the whole text /Guid(...)/ and captures the inner value for getGuidFromString.
     */
    public static final Pattern GUID_FROM_STRING_PATTERN = Pattern.compile("\\/Guid\\((.*)\\)\\/");

    /**
     * Fields are unpadded, so the text built by getDateFromCommaSeparated parses even with
     * single-digit parts such as 9:5:3.
     */
    public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s");
    /**
     * Parses HTTP header dates with a zone name, such as the Last-Modified header. The English
     * locale keeps day and month names parseable whatever the JVM default locale is.
     */
    public static final DateTimeFormatter HEADER_DATE_PATTERN = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

    protected final SharepointHttpClient httpClient;
    protected final SharepointVersion sharepointVersion;
    protected final boolean isSharepointOnline;
    protected final SharepointConfig config;

    @Inject
    public DefaultSharepointClient(SharepointHttpClient httpClient,
                                   SharepointConfig config,
                                   SharepointVersion sharepointVersion,
                                   boolean isSharepointOnline) {
        this.httpClient = httpClient;
        this.config = config;
        this.sharepointVersion = sharepointVersion;
        this.isSharepointOnline = isSharepointOnline;
    }


    /**
     * True only for SharePoint Online when the JS auth config JSON is blank (null, empty or
     * whitespace). Every request in this class passes this flag, so in that case cookies are
     * dropped between calls.
     */
    protected boolean isClearCookiesEachHttpCall() {
        return isSharepointOnline && StringUtils.isBlank(config.properties().sharepointOnlineAuthProperties().jsAuthConfigJson());
    }

    /**
     * Posts a GetContent SOAP request for the VirtualServer object of the web application and
     * returns the text of the GetContentResult element, which lists its content databases. Any
     * failure in the request, the parse or the XPath lookup is logged and yields an empty
     * Optional.
     */
    private Optional<String> getVirtualServerXml(String webApplicationUrl) {
        String url = SharepointCSOMUtil.getContentSOAPUrl(webApplicationUrl);
        String payload = SharepointCSOMUtil.getContentSOAPTemplate("VirtualServer", null, true);

        try {
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            CloseableHttpResponse response = null;
            try {
                response = httpClient.request(url, isClearCookiesEachHttpCall())
                        .withAccept("text/xml")
                        .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
                        .withHeaders(getAdditionalHeaders(webApplicationUrl))
                        .post(entity);

                InputStream stream = response.getEntity().getContent();
                Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
                String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
                return Optional.of(content);
            } finally {
                // Closed in finally so the response is released whether parsing succeeds or
                // throws; it stays null if post itself threw.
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
     * For SharePoint Online this always returns false without making a request. On premises it
     * asks GetContent for the Site object and reports whether the reply carries NoIndex="True". A
     * failed request is logged and also reported as false, so the site is treated as indexable.
     */
    protected boolean siteHasNoIndex(String siteUrl) {
        if (isSharepointOnline) {
            return false;
        }
        String url = SharepointCSOMUtil.getContentSOAPUrl(siteUrl);
        String payload = SharepointCSOMUtil.getContentSOAPTemplate("Site", null, false);

        try {
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            CloseableHttpResponse response = null;
            try {
                response = httpClient.request(url, isClearCookiesEachHttpCall())
                        .withAccept("text/xml")
                        .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
                        .withHeaders(getAdditionalHeaders(siteUrl))
                        .post(entity);

                InputStream stream = response.getEntity().getContent();
                Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
                String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
                // This is a plain substring test on the raw result text, so only that exact
                // spelling and casing counts; NoIndex="False" or a missing attribute gives false.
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
     * Uses the same GetContent exchange as getVirtualServerXml, but for one content database whose
     * ID comes from CONTENT_DB_PATTERN. The returned XML holds the Site elements read by
     * SITE_URL_PATTERN. A failure is logged and yields an empty Optional.
     */
    private Optional<String> getContentDatabaseXml(String webApplicationUrl, String contentDatabaseId) {
        String url = SharepointCSOMUtil.getContentSOAPUrl(webApplicationUrl);
        String payload = SharepointCSOMUtil.getContentSOAPTemplate("ContentDatabase", contentDatabaseId, true);

        try {
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            CloseableHttpResponse response = null;
            try {
                response = httpClient.request(url, isClearCookiesEachHttpCall())
                        .withAccept("text/xml")
                        .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
                        .withHeaders(getAdditionalHeaders(webApplicationUrl))
                        .post(entity);

                InputStream stream = response.getEntity().getContent();
                Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
                String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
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
     * Builds full URLs for the site collections named in config by appending each configured path
     * to the web application URL. The set drops duplicates, and it is empty when none are
     * configured.
     */
    protected Set<String> getSiteCollectionsInConfig(WebApplicationConfig webApplicationConfig) {
        String webApplicationUrl = webApplicationConfig.webApplicationUrl();
        // Drops one trailing slash so that entries starting with a slash join without doubling it;
        // a URL ending in / plus /sites/a gives a single slash between the two.
        if (webApplicationUrl.endsWith("/")) {
            webApplicationUrl = webApplicationUrl.substring(0, webApplicationUrl.length() - 1);
        }

        Set<String> sitesCollections = new HashSet<>();

        if (webApplicationConfig.siteCollections() != null) {
            for (String siteCollection : webApplicationConfig.siteCollections()) {
                sitesCollections.add(webApplicationUrl + siteCollection);
            }
        }
        return sitesCollections;
    }

    /**
     * Configured site collections are always part of the result, and discovered ones are added to
     * the same set. Only an explicit false for fetchSiteCollections skips discovery, so null means
     * fetch.
     */
    public Set<String> getSiteCollections(WebApplicationConfig webApplicationConfig) {
        String webApplicationUrl = webApplicationConfig.webApplicationUrl();
        Set<String> siteCollections = getSiteCollectionsInConfig(webApplicationConfig);
        if (Boolean.FALSE.equals(webApplicationConfig.fetchSiteCollections())) {
            logger.info("Detected that we are not fetching all site collections. We will only crawl the manually specified site collections: {}", siteCollections);
            return siteCollections;
        }
        // If the VirtualServer call fails, the configured site collections are returned alone.
        Optional<String> virtualServerXml = getVirtualServerXml(webApplicationUrl);
        if (virtualServerXml.isEmpty()) {
            return siteCollections;
        }
        queryVirtualServerSiteCollections(webApplicationUrl, siteCollections, virtualServerXml.get());
        return siteCollections;
    }

    /**
     * Adds to siteCollections every site URL found in each content database listed in
     * virtualServerXml, fetching the databases one at a time in the order they appear.
     */
    private void queryVirtualServerSiteCollections(String webApplicationUrl, Set<String> siteCollections, String virtualServerXml) {
        logger.debug("VirtualServer GetContentResult {}", virtualServerXml);

        Matcher contentDbMatcher = CONTENT_DB_PATTERN.matcher(virtualServerXml);
        int numFound = 0;
        while (contentDbMatcher.find()) {
            numFound++;
            // Logs progress at every 20th content database: 20, 40, 60 and so on.
            if (numFound % 20 == 0) {
                logger.info("Still fetching site collections for web application {}. Page count {}", webApplicationUrl, numFound);
            }
            String contentDatabaseId = contentDbMatcher.group(1);
            Optional<String> contentDatabaseXml = getContentDatabaseXml(webApplicationUrl, contentDatabaseId);
            // A failed content database fetch ends the whole loop, so later databases are not
            // queried and only the sites gathered so far are kept.
            if (contentDatabaseXml.isEmpty()) {
                break;
            }
            Matcher siteMatcher = SITE_URL_PATTERN.matcher(contentDatabaseXml.get());
            while (siteMatcher.find()) {
                String siteCollectionUrl = siteMatcher.group(1);
                // Switches the scheme to https when the web application URL uses https, so the
                // prefix test below can match.
                if (siteCollectionUrl.startsWith("http://") && webApplicationUrl.startsWith("https://")) {
                    siteCollectionUrl = "https://" + siteCollectionUrl.substring("http://".length());
                }
                // The prefix test compares against the web application URL as configured,
                // including any trailing slash. Sites hosted elsewhere are logged and skipped.
                if (!siteCollectionUrl.startsWith(webApplicationUrl)) {
                    logger.info("Site collection {} is not within web application {}. Ignoring.", siteCollectionUrl, webApplicationUrl);
                    continue;
                }
                // Removing the trailing slash means the same site, written with or without one,
                // lands in the set once.
                siteCollectionUrl = SharepointUtil.removeTrailingSlash(siteCollectionUrl);
                siteCollections.add(siteCollectionUrl);
            }
        }
    }

    /**
     * Parses year, zero-based month, day, hour, minute and second from comma-separated fields into
     * a Date in the JVM default time zone. Fewer than six fields throws
     * ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException; neither is
     * caught here.
     */
    protected Optional<Date> getDateFromCommaSeparated(String commaSeparated) {
        String[] s = commaSeparated.split(",");

        // split returns no elements only when the text holds nothing but commas; an empty string
        // still yields one empty field.
        if (s.length == 0) {
            return Optional.empty();
        }

        int year = Integer.parseInt(s[0]);
        // The month arrives zero-based, so a field of 0 becomes month 1 and 11 becomes 12.
        int month = Integer.parseInt(s[1]) + 1;
        int day = Integer.parseInt(s[2]);

        int hour = Integer.parseInt(s[3]);
        int minute = Integer.parseInt(s[4]);
        int second = Integer.parseInt(s[5]);

        String dateStringFormatted = String.format("%d-%d-%d %d:%d:%d", year, month, day, hour, minute, second);

        // Out-of-range values such as month 13 or hour 25 throw DateTimeParseException.
        LocalDateTime localDateTime = LocalDateTime.parse(dateStringFormatted, DATE_PATTERN);

        return Optional.of(Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()));

    }

    /**
     * Returns a Date for text of the form /Date(...)/ and an empty Optional for anything else.
     * Inner text containing a comma goes to getDateFromCommaSeparated; otherwise it is read as
     * epoch milliseconds, so /Date(1000)/ is one second after the epoch. A non-numeric inner value
     * throws NumberFormatException to the caller.
     */
    protected Optional<Date> getDateFromString(String dateString) {
        Matcher matcher = null;
        try {
            // matcher throws on null input; that is logged, matcher stays null, and the method
            // returns empty.
            matcher = DATE_FROM_STRING_PATTERN.matcher(dateString);
        } catch (Exception e) {
            logger.error("Error while parsing date {}", dateString);
        }

        if (matcher != null && matcher.matches()) {
            String rawValue = matcher.group(1);
            if (rawValue.contains(",")) {
                return getDateFromCommaSeparated(rawValue);
            } else {
                Long longValue = Long.parseLong(rawValue);
                // Converting through the default zone and back leaves the instant unchanged, so
                // the result equals the given milliseconds.
                LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(longValue), ZoneId.systemDefault());
                Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
                return Optional.of(date);
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Parses an HTTP header date into a Date, and null in gives null out. Text not in
     * HEADER_DATE_PATTERN form throws DateTimeParseException.
     */
    protected Date getDateFromHeader(String dateString) {
        if (dateString == null) {
            return null;
        }

        ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateString, HEADER_DATE_PATTERN);

        return Date.from(zonedDateTime.toInstant());

    }


    /**
     * Extracts the inner value of /Guid(...)/. A null or empty string yields a new random UUID
     * rather than an empty Optional, while any non-matching text yields an empty Optional.
     */
    protected Optional<String> getGuidFromString(String guidString) {
        if (Strings.isNullOrEmpty(guidString)) {
            return Optional.of(UUID.randomUUID().toString());
        }
        final Matcher matcher = GUID_FROM_STRING_PATTERN.matcher(guidString);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        return Optional.of(matcher.group(1));
    }

    /**
     * Sends a HEAD request for the attachment and builds its metadata from the response headers,
     * using the URL as the id. Any failure is logged and yields an empty Optional, including a
     * non-numeric Content-Length or an unparseable Last-Modified.
     */
    public Optional<SharepointAttachment> getAttachmentMetadata(String attachmentUrl) {
        try {
            CloseableHttpResponse response = httpClient.request(attachmentUrl, isClearCookiesEachHttpCall())
                    .withHeader("Accept", "application/octet-stream")
                    .withHeaders(getAdditionalHeaders(attachmentUrl))
                    .withCookies(getCookies(attachmentUrl))
                    .head();
            try {
                // This anonymous Builder subclass sets the builder fields in its initializer block
                // before create() is called.
                return Optional.of(new SharepointAttachment.Builder() {
                    {
                        id = attachmentUrl;
                        // A missing Content-Length header gives a length of 0.
                        length = Long.valueOf(Optional.ofNullable(response.getFirstHeader("Content-Length")).map(Header::getValue).orElse("0"));
                        // A missing Last-Modified header gives a null lastModified.
                        lastModified = getDateFromHeader(Optional.ofNullable(response.getFirstHeader("Last-Modified")).map(Header::getValue).orElse(null));
                    }
                }.create());
            } finally {
                // The response is closed after the metadata is built, whether building succeeds or
                // throws.
                response.close();
            }
        } catch (Exception e) {
            logger.error("Error while processing getAttachment with attachmentUrl [{}]", attachmentUrl, e);
            return Optional.empty();
        }
    }

    /**
     * Closes the shared httpClient; call it after the last request made through this instance.
     */
    public void close() {
        httpClient.close();
    }


    /**
     * Supplies the headers added to every request. The default sends X-FORMS_BASED_AUTH_ACCEPTED
     * set to f and ignores the URL argument, which overrides can use to choose headers per URL.
     */
    protected Map<String, Object> getAdditionalHeaders(String sharepointUrl) {
        Map<String, Object> res = Maps.newHashMap();
        res.put("X-FORMS_BASED_AUTH_ACCEPTED", "f");
        return res;
    }

    /**
     * Supplies the cookies sent with attachment requests. There are none by default; siteUrl is
     * there for overrides.
     */
    protected List<BasicClientCookie> getCookies(String siteUrl) {
        return Collections.emptyList();
    }

}
