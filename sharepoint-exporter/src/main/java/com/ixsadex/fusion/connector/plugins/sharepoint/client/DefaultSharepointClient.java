/*
 * Talks to SharePoint over HTTP through the injected SharepointHttpClient. Site collections are
 * discovered by posting GetContent SOAP requests, first for the VirtualServer and then for each
 * content database it lists, and pulling IDs and site URLs out of the returned XML with regexes.
 * The class also reads a site's NoIndex flag, downloads files, reads attachment metadata through
 * HEAD requests, and parses SharePoint date and guid strings. Every request takes its
 * cookie-clearing flag from isClearCookiesEachHttpCall, its extra headers from
 * getAdditionalHeaders and, for file and attachment calls, its cookies from getCookies, which
 * subclasses can override. Call close once finished, because it closes the shared HTTP client.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointXMLUtil;

import java.io.IOException;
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

public class DefaultSharepointClient{
    private static final Logger logger = LoggerFactory.getLogger(DefaultSharepointClient.class);

    /**
     * The capture is greedy and holds everything between "/Date(" and ")/". For example,
     * "/Date(1634689772000)/" yields "1634689772000".
     */
    public static final Pattern DATE_FROM_STRING_PATTERN = Pattern.compile("\\/Date\\((.*)\\)\\/");
    /**
     * Matches only the exact self-closing form with ID as the first attribute, a braced value and
     * one space before "/>". Group 1 is the ID without braces.
     */
    public static final Pattern CONTENT_DB_PATTERN = Pattern.compile("(?:<ContentDatabase ID=\"\\{([^\\}]+)\\}\" />)");
    /**
     * Group 1 is the URL attribute value of a Site element, found only when no "<" appears between
     * "<Site" and URL=.
     */
    public static final Pattern SITE_URL_PATTERN = Pattern.compile("(?:<Site[^<]*URL=\"([^\"]+)\")");
    /**
     * Group 1 is everything between "/Guid(" and ")/". Braces inside it are kept.
     */
    public static final Pattern GUID_FROM_STRING_PATTERN = Pattern.compile("\\/Guid\\((.*)\\)\\/");
    /**
     * The single-letter fields accept unpadded numbers, which fits the %d output built in
     * getDateFromCommaSeparated.
     */
    public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s");
    /**
     * Parses the HTTP header date form with English day and month names. The fixed Locale.ENGLISH
     * keeps parsing independent of the JVM's default locale.
     */
    public static final DateTimeFormatter HEADER_DATE_PATTERN = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

    protected final SharepointHttpClient httpClient;
    protected final SharepointVersion sharepointVersion;
    protected final boolean isSharepointOnline;
    protected final SharepointConfig config;

    @Inject
    public DefaultSharepointClient(SharepointHttpClient httpClient, SharepointConfig config, SharepointVersion sharepointVersion, boolean isSharepointOnline) {
        this.httpClient = httpClient;
        this.config = config;
        this.sharepointVersion = sharepointVersion;
        this.isSharepointOnline = isSharepointOnline;
    }

    /**
     * Cookies are cleared per call only for SharePoint Online with a blank JS auth config (null,
     * empty or whitespace). On premises they are never cleared.
     */
    protected boolean isClearCookiesEachHttpCall() {
        return isSharepointOnline && StringUtils.isBlank(config.properties().sharepointOnlineAuthProperties().jsAuthConfigJson());
    }

    /**
     * Returns the text of GetContentResult. Any exception, from the network or from XML parsing,
     * is logged and becomes empty, which getSiteCollections treats as "no discovery".
     */
    private Optional<String> getVirtualServerXml(String webApplicationUrl) {
        String url = SharepointCSOMUtil.getContentSOAPUrl(webApplicationUrl);
        String payload = SharepointCSOMUtil.getContentSOAPTemplate("VirtualServer", null, true);
        try {
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            try (CloseableHttpResponse response = httpClient.request(url, isClearCookiesEachHttpCall())
                    .withAccept("text/xml")
                    .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
                    .withHeaders(getAdditionalHeaders(webApplicationUrl))
                    .post(entity)) {
                // The stream is parsed fully inside the try-with-resources block, because closing
                // the response releases the connection.
                InputStream stream = response.getEntity().getContent();
                Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
                String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
                return Optional.of(content);
            }
        } catch (Exception e) {
            logger.error("Error while processing getVirtualServerXml with webApplicationUrl [{}]", webApplicationUrl, e);
        }
        return Optional.empty();
    }

    /**
     * On SharePoint Online this is always false and no request is sent. On premises any failure
     * also yields false, so a site counts as indexable whenever the check cannot be made.
     */
    protected boolean siteHasNoIndex(String siteUrl) {
        if (isSharepointOnline) {
            return false;
        }
        String url = SharepointCSOMUtil.getContentSOAPUrl(siteUrl);
        String payload = SharepointCSOMUtil.getContentSOAPTemplate("Site", null, false);
        try {
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            try (CloseableHttpResponse response = httpClient.request(url, isClearCookiesEachHttpCall())
                    .withAccept("text/xml")
                    .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
                    .withHeaders(getAdditionalHeaders(siteUrl))
                    .post(entity)) {

                InputStream stream = response.getEntity().getContent();
                Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
                String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
                // This is a case-sensitive substring test on the raw result text, not an XML
                // attribute lookup.
                return content.contains("NoIndex=\"True\"");
            }
        } catch (Exception e) {
            logger.error("Error while trying to get NoIndex property from siteurl [{}]", siteUrl, e);
        }
        // return false by default
        return false;
    }

    /**
     * The request matches getVirtualServerXml except that the object type is ContentDatabase and
     * it carries the given ID. Failures are likewise logged and returned as empty.
     */
    private Optional<String> getContentDatabaseXml(String webApplicationUrl, String contentDatabaseId) {
        String url = SharepointCSOMUtil.getContentSOAPUrl(webApplicationUrl);
        String payload = SharepointCSOMUtil.getContentSOAPTemplate("ContentDatabase", contentDatabaseId, true);
        try {
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            try (CloseableHttpResponse response = httpClient.request(url, isClearCookiesEachHttpCall())
                    .withAccept("text/xml")
                    .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
                    .withHeaders(getAdditionalHeaders(webApplicationUrl))
                    .post(entity)) {
                InputStream stream = response.getEntity().getContent();
                Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
                String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
                return Optional.of(content);
            }
        } catch (Exception e) {
            logger.error("Error while processing getContentDatabaseXml with webApplicationUrl [{}]", webApplicationUrl, e);
        }
        return Optional.empty();
    }

    /**
     * One trailing slash is cut from the base so that joining it to paths that start with "/"
     * gives a single slash. A null list yields an empty set. Duplicates collapse, and the returned
     * HashSet is mutable, so getSiteCollections adds discovered sites to it.
     */
    protected Set<String> getSiteCollectionsInConfig(WebApplicationConfig webApplicationConfig) {
        String webApplicationUrl = webApplicationConfig.webApplicationUrl();
        if (webApplicationUrl.endsWith("/")) {
            webApplicationUrl = webApplicationUrl.substring(0, webApplicationUrl.length() - 1);
        }

        Set<String> sitesCollections = Sets.newHashSet();
        if (webApplicationConfig.siteCollections() != null) {
            for (String siteCollection : webApplicationConfig.siteCollections()) {
                sitesCollections.add(webApplicationUrl + siteCollection);
            }
        }
        return sitesCollections;
    }

    /**
     * Configured site collections are always included. Discovery is skipped only when
     * fetchSiteCollections is explicitly FALSE; null or TRUE both go on to discovery. If the
     * VirtualServer request fails, only the configured set is returned.
     */
    public Set<String> getSiteCollections(WebApplicationConfig webApplicationConfig) {
        String webApplicationUrl = webApplicationConfig.webApplicationUrl();

        Set<String> siteCollections = getSiteCollectionsInConfig(webApplicationConfig);

        if (Boolean.FALSE.equals(webApplicationConfig.fetchSiteCollections())) {
            logger.info("Detected that we are not fetching all site collections. We will only crawl the manually specified site collections: {}", siteCollections);
            return siteCollections;
        }

        // Unlike getSiteCollectionsInConfig, this URL keeps any trailing slash, and it is also the
        // prefix that discovered sites must start with.
        Optional<String> virtualServerXml = getVirtualServerXml(webApplicationUrl);
        if (virtualServerXml.isEmpty())
            return siteCollections;

        queryVirtualServerSiteCollections(webApplicationUrl, siteCollections, virtualServerXml.get());

        return siteCollections;
    }

    /**
     * Adds the discovered sites to siteCollections in place.
     */
    private void queryVirtualServerSiteCollections(String webApplicationUrl, Set<String> siteCollections, String virtualServerXml) {

        logger.debug("VirtualServer GetContentResult {}", virtualServerXml);

        Matcher contentDbMatcher = CONTENT_DB_PATTERN.matcher(virtualServerXml);
        int numFound = 0;
        while (contentDbMatcher.find()) {
            numFound++;
            // numFound counts content databases, not sites, so a log line appears at the 20th,
            // 40th and later databases.
            if (numFound%20 == 0) {
                logger.info("Still fetching site collections for web application {}. Page count {}", webApplicationUrl, numFound);
            }
            String contentDatabaseId = contentDbMatcher.group(1);

            Optional<String> contentDatabaseXml = getContentDatabaseXml(webApplicationUrl, contentDatabaseId);
            // One failed content database request ends the whole loop. Later databases are
            // skipped, but the sites already added stay in the set.
            if (contentDatabaseXml.isEmpty())
                break;

            Matcher siteMatcher = SITE_URL_PATTERN.matcher(contentDatabaseXml.get());
            while (siteMatcher.find()) {
                String siteCollectionUrl = siteMatcher.group(1);
                // Rewrites an http site URL to https when the web application uses https, so that
                // the prefix check below can match.
                if (siteCollectionUrl.startsWith("http://") && webApplicationUrl.startsWith("https://")) {
                    siteCollectionUrl = "https://" + siteCollectionUrl.substring("http://".length());
                }

                // only keep site collections that belong to the current web application
                if (!siteCollectionUrl.startsWith(webApplicationUrl)) {
                    logger.info("Site collection {} is not within web application {}. Ignoring.",
                            siteCollectionUrl, webApplicationUrl);
                    continue;
                }
                // Trailing slashes are trimmed so that the same site with or without a slash is
                // stored once.
                siteCollectionUrl = SharepointUtil.removeTrailingSlash(siteCollectionUrl);
                siteCollections.add(siteCollectionUrl);
            }
        }
    }

    /**
     * Expects six zero-based-month fields: "2024,9,19,16,24,0" becomes month 10 and the string
     * "2024-10-19 16:24:0", read in the JVM default zone. Only a string made of commas alone
     * splits into zero parts. Fewer than six parts throws ArrayIndexOutOfBoundsException, and
     * non-numeric parts throw NumberFormatException; neither is caught here.
     */
    protected Optional<Date> getDateFromCommaSeparated(String commaSeparated) {
        String[] s = commaSeparated.split(",");
        if (s.length == 0) {
            return Optional.empty();
        }
        int year = Integer.parseInt(s[0]);
        // Adds one because the formatter expects months from 1 to 12 while the input counts from
        // zero.
        int month = Integer.parseInt(s[1]) + 1;
        int day = Integer.parseInt(s[2]);
        int hour = Integer.parseInt(s[3]);
        int minute = Integer.parseInt(s[4]);
        int second = Integer.parseInt(s[5]);
        String dateStringFormatted = String.format("%d-%d-%d %d:%d:%d", year, month, day, hour, minute, second);
        LocalDateTime localDateTime = LocalDateTime.parse(dateStringFormatted, DATE_PATTERN);
        return Optional.of(Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()));
    }

    /**
     * Parses values such as /Date(1634689772000)/ or /Date(2024,9,19,16,24,0)/.
     */
    protected Optional<Date> getDateFromString(String dateString) {
        // The matcher stays null only if matcher() throws, for example on null input. That case is
        // logged and returns empty.
        Matcher matcher = null;
        try {
            matcher = DATE_FROM_STRING_PATTERN.matcher(dateString);
        }catch (Exception e) {
            logger.error("Error while parsing date {}", dateString);
        }
        if (matcher != null && matcher.matches()) {
            String rawValue = matcher.group(1);
            if (rawValue.contains(",")) {
                return getDateFromCommaSeparated(rawValue);
            }
            // Outside the comma form, the captured text must be a plain epoch-millisecond long.
            // Any other text throws an uncaught NumberFormatException.
            Long longValue = Long.parseLong(rawValue);
            LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(longValue),
                    ZoneId.systemDefault());
            Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
            return Optional.of(date);
        }
        return Optional.empty();
    }

    /**
     * Null passes through as null. A malformed value throws DateTimeParseException to the caller.
     */
    protected Date getDateFromHeader(String dateString) {
        if (dateString == null) {
            return null;
        }
        return Date.from(ZonedDateTime.parse(dateString, HEADER_DATE_PATTERN).toInstant());
    }

    /**
     * Null or empty input yields a new random UUID, not empty. Input that does not match yields
     * empty, and "/Guid(abc)/" yields "abc".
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
     * The response is not closed here. The caller owns the returned stream and must close it to
     * release the connection.
     */
    public InputStream getFile(String fileUrl, boolean encodeUrl) throws IOException, SharepointException {
        CloseableHttpResponse response = httpClient.request(fileUrl, isClearCookiesEachHttpCall())
                .withEncodeUrlBeforeExecute(encodeUrl)
                .withHeader("Accept", "application/octet-stream")
                .withHeaders(getAdditionalHeaders(fileUrl))
                .withCookies(getCookies(fileUrl))
                .get(false);
        return response.getEntity().getContent();
    }

    /**
     * id is the URL itself, a missing Content-Length gives length 0 and a missing Last-Modified
     * gives a null lastModified. A non-numeric length, an unparsable date or a request failure is
     * logged and returns empty.
     */
    public Optional<SharepointAttachment> getAttachmentMetadata(String attachmentUrl) {
        try {
            CloseableHttpResponse response = httpClient.request(attachmentUrl, isClearCookiesEachHttpCall())
                    .withHeader("Accept", "application/octet-stream")
                    .withHeaders(getAdditionalHeaders(attachmentUrl))
                    .withCookies(getCookies(attachmentUrl))
                    .head();

            try {
                // Double-brace initialization: an anonymous Builder subclass sets its fields in an
                // instance initializer, and create() then builds the attachment.
                return Optional.of(new SharepointAttachment.Builder() { {
                    id = attachmentUrl;
                    length = Long.valueOf(Optional.ofNullable(response.getFirstHeader("Content-Length")).map(Header::getValue).orElse("0"));
                    lastModified = getDateFromHeader(Optional.ofNullable(response.getFirstHeader("Last-Modified")).map(Header::getValue).orElse(null));
                }}.create());
            } finally {
                // The response is closed in finally whether or not building the attachment throws.
                response.close();
            }
        } catch (Exception e) {
            logger.error("Error while processing getAttachment with attachmentUrl [{}]", attachmentUrl, e);
        }
        return Optional.empty();
    }




    /**
     * Closes the shared HTTP client, after which every request method of this instance fails.
     */
    public void close() {
        httpClient.close();
    }

    /**
     * By default every request sends X-FORMS_BASED_AUTH_ACCEPTED set to "f" for any URL. A new
     * mutable map is built on each call, and subclasses can override this per URL.
     */
    protected Map<String, Object> getAdditionalHeaders(String sharepointUrl) {
        Map<String, Object> res = Maps.newHashMap();
        res.put("X-FORMS_BASED_AUTH_ACCEPTED", "f");
        return res;
    }

    /**
     * By default no cookies are sent. The returned list is immutable, so an override must return
     * its own list if it needs to add cookies.
     */
    protected List<BasicClientCookie> getCookies(String siteUrl) {
        return Collections.emptyList();
    }
}
