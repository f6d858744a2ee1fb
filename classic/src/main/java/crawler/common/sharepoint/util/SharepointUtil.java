/*
 * Static helpers for the classic SharePoint crawler. They decode, re-escape and rewrite SharePoint
 * URLs, including turning file and attachment links into download and REST URLs for app sign-in.
 * They also build the AsyncHttpClient used for requests, rename metadata fields and delete
 * per-data-source prefetch directories. The shared state is the log4j context and configuration in
 * static fields, which the header-logging pair changes; isStopped reads the crawler's set of
 * stopped data sources.
 */
package crawler.common.sharepoint.util;

import com.google.common.net.UrlEscapers;
import com.ixsadex.connectors.ConnectorsConstants;

import crawler.Crawler;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.util.FieldNameUtil;

import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Realm;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.proxy.ProxyServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointUtil {
  private static final Logger LOG = LoggerFactory.getLogger(SharepointUtil.class);

  /**
   * Matches one percent escape and captures its two hex digits in either case, such as "%2f" or
   * "%2F".
   */
  private static final Pattern SPECIAL_CHAR_PATTERN = Pattern.compile("%([0-9abcdefABCDEF]{2})");

  /**
   * Filled by String.format with the site collection URL ending in "/" and then the URL-encoded
   * server-relative path; the attachment query below takes the site URL, list title, item id and
   * file name, in that order.
   */
  public static final String DOWNLOAD_FILE_QUERY = "%s_layouts/15/download.aspx?SourceUrl=%s";
  public static final String DOWNLOAD_ATTACHMENT_QUERY =
      "%s_api/web/lists/getbytitle('%s')/items(%s)/AttachmentFiles('%s')/$value";

  /**
   * Public and mutable: a HashMap filled once by the static block below with its one entry.
   */
  public static final Map<String, String> FIELD_KEYS_DEFAULT_SOLR_SUFFIXES;
  static {
    FIELD_KEYS_DEFAULT_SOLR_SUFFIXES = new HashMap<>();
    FIELD_KEYS_DEFAULT_SOLR_SUFFIXES.put("ows_metainfo", "_txt");
  }

  /**
   * Fetched once at class load; enableHttpHeadersLogs and disableHttpHeadersLogs change this
   * configuration and push it to live loggers with updateLoggers.
   */
  private static LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
  private static Configuration configuration = loggerContext.getConfiguration();

  public static String encodePath(String url) {
    // Each pass decodes one escape everywhere it occurs, then restarts the matcher on the changed
    // string. Example "a%2520b": "%25" becomes "%", giving "a%20b", and the next pass turns "%20"
    // into a space, so doubly encoded input is fully decoded before the single re-escape.
    Matcher m = SPECIAL_CHAR_PATTERN.matcher(url);
    while (m.find()) {
      char c = (char) Integer.parseInt(m.group(1).toUpperCase(), 16);
      // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
      url = url.replaceAll("%" + m.group(1), Matcher.quoteReplacement("" + c));
      m = SPECIAL_CHAR_PATTERN.matcher(url);
    }
    // Re-escapes once with Guava's fragment escaper, so "a b" comes back as "a%20b".
    return UrlEscapers.urlFragmentEscaper().escape(url);
  }

  /**
   * Adds an additive DEBUG logger for "org.apache.http.wire", only when enableHttpHeadersDebugging
   * is set.
   */
  public static void enableHttpHeadersLogs(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
	if (sharepointPropertiesWrapper.enableHttpHeadersDebugging) {
      LoggerConfig loggerConfig = new LoggerConfig("org.apache.http.wire", Level.DEBUG, true);
      configuration.addLogger("org.apache.http.wire", loggerConfig);
      loggerContext.updateLoggers();
	}
  }

  /**
   * Checks the same flag, so call it with the same wrapper used to enable: the logger is then
   * removed only when it was added.
   */
  public static void disableHttpHeadersLogs(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
	  if (sharepointPropertiesWrapper.enableHttpHeadersDebugging) { 
        configuration.removeLogger("org.apache.http.wire");
	    loggerContext.updateLoggers();
	  }
  }

  /**
   * Each call builds a new client with its own connection pool, sized and timed from the wrapper,
   * that follows redirects and keeps cookies in the given store. The client holds its connections
   * until it is closed.
   */
  public static AsyncHttpClient getAsyncHttpClientInstance(
      SharepointPropertiesWrapper sharepointPropertiesWrapper, CookieStore cookieStore) {
    DefaultAsyncHttpClientConfig.Builder configBuilder = new DefaultAsyncHttpClientConfig.Builder();

    configBuilder
        .setMaxConnectionsPerHost(sharepointPropertiesWrapper.maxConnectionsPerHost)
        .setMaxConnections(sharepointPropertiesWrapper.maxConnections)
        .setPooledConnectionIdleTimeout(sharepointPropertiesWrapper.pooledConnectionIdleTimeout)
        .setConnectionTtl(sharepointPropertiesWrapper.pooledConnectionTtl)
        .setConnectTimeout(sharepointPropertiesWrapper.connectTimeout)
        .setRequestTimeout(sharepointPropertiesWrapper.requestTimeout)
        .setFollowRedirect(true)
        .setCookieStore(cookieStore);
      
    // NTLM credentials from the wrapper's user, password and domain are set only when no app
    // client id is given and fba is off.
    if (StringUtils.isBlank(sharepointPropertiesWrapper.appAuthClientId) && !sharepointPropertiesWrapper.fba) {
      configBuilder.setRealm(new Realm.Builder(sharepointPropertiesWrapper.username,
        sharepointPropertiesWrapper.password)
        .setNtlmDomain(sharepointPropertiesWrapper.domain)
        .setScheme(Realm.AuthScheme.NTLM)
        .build());
    }

    // Host name checking is turned off and Netty's InsecureTrustManagerFactory accepts any server
    // certificate. If the context cannot be built, the error is logged and the client is still
    // created, with endpoint identification already off from the first call in the chain.
    if (sharepointPropertiesWrapper.avoidSslHostnameVerification) {
      try {
        configBuilder
            .setDisableHttpsEndpointIdentificationAlgorithm(true)
            .setSslContext(
                SslContextBuilder.forClient()
                    .sslProvider(SslProvider.JDK)
                    .trustManager(InsecureTrustManagerFactory.INSTANCE)
                    .build());
      } catch (SSLException e) {
        LOG.error("Could not disable SSL verification", e);
      }
    }
 
    // A proxy is set only when both a non-blank host and a port are given; a host without a port
    // is ignored.
    if (StringUtils.isNotBlank(sharepointPropertiesWrapper.proxyHost) 
    		&& sharepointPropertiesWrapper.proxyPort != null) { 
        configBuilder.setProxyServer(new ProxyServer.Builder(sharepointPropertiesWrapper.proxyHost, sharepointPropertiesWrapper.proxyPort)).build();
    } 	
    
    AsyncHttpClient asyncHttpClient = Dsl.asyncHttpClient(configBuilder);

    return asyncHttpClient;
  }

  public static String addSlashToUrlIfNeeded(String url) {
    if (url == null) {
      return url;
    }

    if (url.endsWith("/")) {
      return url;
    }

    return url + "/";
  }

  public static boolean isStartLink(SharepointPropertiesWrapper sharepointPropertiesWrapper, String siteUrl) {
    for (String startLink : sharepointPropertiesWrapper.startLinks) {
      if (addSlashToUrlIfNeeded(startLink).equals(addSlashToUrlIfNeeded(siteUrl))) {
        return true;
      }
    }

    return false;
  }

  public static boolean isStopped(String datasourceId) {
    return Crawler.STOPPED_DATASOURCES.contains(datasourceId);
  }

  /**
   * Type "sharepoint-optimized" and id "sp4" give
   * CONNECTORS_DATA_DIR/lucid.sharepoint-optimized/sp4, using the platform's separator.
   */
  public static String getPrefetchDirectory(String datasourceId, String type) {
    return ConnectorsConstants.CONNECTORS_DATA_DIR + File.separator + "lucid." + type + File.separator + datasourceId;
  }
  
  /**
   * A missing directory is left alone, and a failure to walk the tree is only logged.
   */
  public static void deletePrefetchDir(String datasourceId, String type) {
	String prefetchDirectory = getPrefetchDirectory(datasourceId, type);
	try {
	  if (prefetchDirectory != null) {
            Path prefetchDirPath = Paths.get(prefetchDirectory);
            if (Files.exists(prefetchDirPath)) {
              // Reverse path order puts each child before its parent, whose path is its prefix, so
              // directories are empty when their turn comes; deleteQuietly ignores a single
              // failure.
              Files.walk(prefetchDirPath)
            	    .map(Path::toFile)
            	    .sorted((o1, o2) -> -o1.compareTo(o2))
            	    .forEach(f -> FileUtils.deleteQuietly(f));

              LOG.info("Cleared the sharepoint exporter data directory: \"{}\"", prefetchDirectory);
            }
          }
        } catch (IOException e) {
          LOG.error("Couldn't clean up folder {}", prefetchDirectory, e);
      }
  }

  /**
   * The caller's map is changed too: its objectIdentity value, which must be a String, loses its
   * prefix before the copy is made.
   */
  public static Map<String, Object> getNormalizedMetadata(Map<String, Object> metadata) {
    if (metadata.containsKey("objectIdentity")) {
      metadata.put("objectIdentity", removeGuidFromObjectIdentity((String)metadata.get("objectIdentity")));
    }

    Map<String, Object> normalizedMetadata = new HashMap<>();
    for (Map.Entry<String, Object> metadataEntry : metadata.entrySet()) {
      // FieldNameUtil normalizes the key, and SolrFieldMapper may swap in a name chosen from key
      // and value. Keys that end up equal overwrite each other, and the last one in iteration
      // order wins.
      String fieldKey = FieldNameUtil.normalize(metadataEntry.getKey());
      Object fieldValue = metadataEntry.getValue();

      Optional<String> newFieldKey = SolrFieldMapper.getFieldName(fieldKey, fieldValue);
      if (newFieldKey.isPresent()) {
        fieldKey = newFieldKey.get();
      }

      normalizedMetadata.put(fieldKey, fieldValue);
    }

    return normalizedMetadata;
  }

  /**
   * Drops everything up to and including the first "|", so "a|b|c" gives "b|c"; a value without
   * "|", or null, comes back unchanged.
   */
  public static String removeGuidFromObjectIdentity(String objectIdentity) {
    return StringUtils.containsIgnoreCase(objectIdentity, "|")
        ? objectIdentity.substring(objectIdentity.indexOf("|") + 1)
        : objectIdentity;
  }

  /**
   * Extracts web application url from given url string.
   * URL example:
   * https://contoso.sharepoint.com/_vti_history/512/(S(xmonrnnzvixexvhbwbygvuoc))/Shared Documents/document 6.rtf
   */
  public static String getWebApplicationUrl(String urlStr) {
    // The multi-argument URI constructor quotes illegal characters, such as the spaces in the
    // example, so such a URL still parses.
    try {
      URL url = new URL(urlStr);
      URI sharePointUri = new URI(url.getProtocol(), url.getUserInfo(),
          url.getHost(), url.getPort(), url.getPath(), url.getQuery(),url.getRef());

      return sharePointUri.getScheme() + "://" + sharePointUri.getHost() + (sharePointUri.getPort() != -1 ? ":" + sharePointUri.getPort() : "");
    } catch (URISyntaxException | MalformedURLException e) {
      LOG.warn(String.format("URL %s is not valid. %s", urlStr, e.getMessage()));
    }
    return null;
  }

  public static String getFileUrlForAppAuth(String siteCollectionUrl, String fileUrl) {
    String webAppUrl = SharepointUtil.getWebApplicationUrl(fileUrl);
    String serverRelativeFileUrl = fileUrl.replace(webAppUrl, "");

    try {
      // URLEncoder turns "/" into "%2F" and a space into "+".
      serverRelativeFileUrl = URLEncoder.encode(serverRelativeFileUrl, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      LOG.error("Unsupported encoding when trying to encode server relative url.", e);
    }

    return String.format(DOWNLOAD_FILE_QUERY, SharepointUtil.addSlashToUrlIfNeeded(siteCollectionUrl),
      serverRelativeFileUrl);
  }

  /**
   * Split on "/", with empty parts dropped, the example link below gives "http:",
   * "sharepoint.example:8081", "Lists", "Sample%20List", "Attachments", "9", "Hello.txt". Counting
   * from the end, that yields list title "Sample%20List", item 9 and file "Hello.txt".
   */
  public static String getAttachmentUrlForAppAuth(String siteCollectionUrl, String attachmentUrl) {
    String[] splitOnSlash = StringUtils.split(attachmentUrl, '/');

    // At least five segments are needed so the list title, four back from the end, exists.
    if (splitOnSlash.length < 5) {
      throw new RuntimeException("Invalid sharepoint attachment url " + attachmentUrl);
    }

    // Extract the file name from the end
    // example: http://sharepoint.example:8081/Lists/Sample%20List/Attachments/9/Hello.txt
    String fileName = splitOnSlash[splitOnSlash.length - 1];
    if (fileName.contains("?")) {
      // Cut at the last "?", so "Hello.txt?web=1" becomes "Hello.txt".
      fileName = fileName.substring(0, fileName.lastIndexOf('?'));
    }

    // Extract the item id and list title
    String itemId = splitOnSlash[splitOnSlash.length - 2];
    // The segment three back ("Attachments") is skipped, and the title stays percent-encoded as it
    // appears in the URL.
    String listTitle = splitOnSlash[splitOnSlash.length - 4];

    return String.format(
            DOWNLOAD_ATTACHMENT_QUERY,
            SharepointUtil.addSlashToUrlIfNeeded(siteCollectionUrl),
            listTitle,
            itemId,
            fileName);
  }

  /**
   * Without "://", the search for the path starts at index 2; a URL with no "/" after the host
   * gets an empty path and comes back unchanged.
   */
  public static String encodeSharepointUrl(String sharepointUrl) {

    // Only the path is encoded; the scheme and host[:port] are kept as they are.
    int pathStart = sharepointUrl.indexOf('/', sharepointUrl.indexOf("://") + 3);
    pathStart = pathStart < 0 ? sharepointUrl.length() : pathStart;
    String postfix = sharepointUrl.substring(pathStart);

    // "%" must go first, or it would re-escape the escapes added before it ("&" to "%26" to
    // "%2526"). Example: "/a&b %" becomes "/a%26b %25", and spaces and "/" are untouched.
    postfix = StringUtils.replace(postfix, "%", "%25");
    postfix = StringUtils.replace(postfix, "&", "%26");
    postfix = StringUtils.replace(postfix, ":", "%3A");
    postfix = StringUtils.replace(postfix, ";", "%3B");
    postfix = StringUtils.replace(postfix, "@", "%40");
    postfix = StringUtils.replace(postfix, "<", "%3C");
    postfix = StringUtils.replace(postfix, ">", "%3E");
    postfix = StringUtils.replace(postfix, "=", "%3D");
    postfix = StringUtils.replace(postfix, "$", "%24");
    postfix = StringUtils.replace(postfix, "#", "%23");
    postfix = StringUtils.replace(postfix, "+", "%2B");
    postfix = StringUtils.replace(postfix, ",", "%2C");
    postfix = StringUtils.replace(postfix, "?", "%3F");
    postfix = StringUtils.replace(postfix, "[", "%5B");
    postfix = StringUtils.replace(postfix, "]", "%5D");
    postfix = StringUtils.replace(postfix, "{", "%7B");
    postfix = StringUtils.replace(postfix, "}", "%7D");

    return sharepointUrl.substring(0, pathStart) + postfix;
  }
}
