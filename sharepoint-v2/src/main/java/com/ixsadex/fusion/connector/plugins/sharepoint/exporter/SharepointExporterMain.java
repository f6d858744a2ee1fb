/*
 * Runs a SharePoint export in one of two roles. As a program, main parses args4j options, either
 * straight from the command line or from a file holding one token per line, and export turns them
 * into a SharepointConfig. export then logs that config with credential values masked, builds an
 * HTTP client, retryer and SharepointClient, and hands them, with this object, to
 * SharepointExporter. As a launcher, a caller fills the same fields through the setters and calls
 * run, which writes them with toCommandLineArgs to a temporary file and starts the jar at
 * binaryPath in a child JVM with that file as its single argument. waitForProcessToComplete then
 * polls the child, and close kills it if it is still alive. The SharePoint password never goes
 * into the file; run passes it through the SP_PWD environment variable, which export reads back.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.GsonBuilder;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.component.httpclient.config.ProxyConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.authentication.NTLMConfig;
import com.ixsadex.fusion.connector.component.httpclient.impl.apache.ApacheHttpClientComponentBuilder;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SecurityTrimmingConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.DefaultSharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointHttpClientConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointNTLMConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointSecurityTrimmingConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.DefaultSharepointClientProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.retryer.SharepointFailsafeRetryer;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.schema.Builder;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Provider;
import javax.ws.rs.client.Client;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointExporterMain  implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(SharepointExporterMain.class);
  /**
   * Marker that replaces credential values in logged text, both in export's config dump and in
   * run's command-line log. It is excluded by name from toCommandLineArgs.
   */
  private static final String XX_REDACTED_XX = "xx-Redacted-xx";

  /**
   * Repeatable option: args4j adds one entry per occurrence. The field has no default, so a
   * launcher must call setStartLinks before run, because the child requires at least one
   * -startLink.
   */
  @Option(name="-startLink", usage="List of URLs you want to crawl. They must be web applications or site collections. No sub-sites, lists or list items are allowed.", required=true)
  private List<String> startLinks;

  @Option(name="-proxyUrl", usage = "If communicating through a proxy, this is the scheme://host:port of the proxy.")
  private String proxyUrl;

  @Option(name="-proxyUsername", usage = "If communicating through a proxy that requires auth, this is the username to auth to the  proxy.")
  private String proxyUsername;

  @Option(name="-proxyPassword", usage = "If communicating through a proxy that requires auth, this is the password to auth to the  proxy.")
  private String proxyPassword;

  /**
   * When true, export gives every web application an empty site collection set, so the paths of
   * the start links are discarded and only their web application URLs are used.
   */
  @Option(name="-fetchSiteCollections", usage = "Fetch all site collections from the web application")
  private boolean fetchSiteCollections = false;

  @Option(name="-inclusiveRegex", usage = "Inclusive regexes")
  private List<String> inclusiveRegexs = new ArrayList<>();

  @Option(name="-exclusiveRegex", usage = "Exclusive regexes")
  private List<String> exclusiveRegexs = new ArrayList<>();

  @Option(name="-inclusiveFileExtension", usage = "Inclusive file extensions")
  private List<String> inclusiveFileExtensions = new ArrayList<>();

  @Option(name="-exclusiveFileExtension", usage = "Exclusive file extensions")
  private List<String> exclusiveFileExtensions = new ArrayList<>();

  @Option(name="-includedType", usage = "If you specify one or more included types, the export utility will only output those types. Accepts values: [SITE, GROUP, USER, ROLE_DEFINITION, ROLE_ASSIGNMENT, LIST, LIST_ITEM, ATTACHMENT]")
  private List<String> includedTypes = new ArrayList<>();

  @Option(name="-sharepointUsername", usage = "Sharepoint username to log in as")
  private String sharepointUsername;

  /**
   * Reaches the config only in the SharePoint Online branch of export; NTLM runs ignore it.
   */
  @Option(name="-userAgent", usage = "SharePoint user agent for sharepoint online rate limiting.")
  private String userAgent = "ISV|Ixsadex|Fusion/4.2";

  /**
   * Boxed type; export unboxes it in an if, so it must be non-null when export runs.
   */
  @Option(name="-sharepointOnline", usage = "Is this sharepoint online?")
  private Boolean sharepointOnline = false;

  /**
   * A non-empty client ID makes export skip the interactive password prompt, even when no password
   * is given.
   */
  @Option(name="-appAuthClientId", usage = "Sharepoint app auth client ID")
  private String appAuthClientId;

  @Option(name="-appAuthPfx", usage = "Sharepoint app auth private key in base64 encoding")
  private String appAuthPfx;

  @Option(name="-appAuthPfxPassword", usage = "Password of the sharepoint app auth private pfx key")
  private String appAuthPfxPassword;

  @Option(name="-appAuthClientSecret", usage = "App auth client secret")
  private String appAuthClientSecret;

  @Option(name="-appAuthRefreshToken", usage = "App auth oauth refresh token")
  private String appAuthRefreshToken;

  @Option(name="-appAuthTenant", usage = "The office365 sharepoint online tenant, such as example-tenant.onmicrosoft.example")
  private String appAuthTenant;

  /**
   * Used only in the SharePoint Online branch of export.
   */
  @Option(name="-appAuthLoginEndpoint", usage = "The azure login endpoint to use")
  private String appAuthLoginEndpoint = "https://login.windows.net";

  /**
   * The default is 1000 * 60 * 60 * 3 = 10,800,000 ms, which is three hours.
   */
  @Option(name="-sessionExpirationMs", usage = "The amount of time in milliseconds to re-use a SharePoint online auth code until fetching a new one. Set this slightly lower than the max age of your session.")
  private long sessionExpirationMs = 1000 * 60 * 60 * 3;

  /**
   * Used only in the NTLM branch, together with fba.
   */
  @Option(name="-domain", usage = "Domain of the sharepoint user to log in as")
  private String domain;

  /**
   * Excluded from toCommandLineArgs. run hands it to the child as SP_PWD, and export falls back to
   * that variable when this field is blank.
   */
  @Option(name="-sharepointPassword", usage = "Sharepoint password")
  private String sharepointPassword;

  /**
   * Not copied into the SharepointConfig. Like downloadFiles, clean, includedTypes and the Solr
   * settings, it is available to SharepointExporter only through the getters of this object, which
   * export passes in.
   */
  @Option(name="-maxItems", usage = "Max total list items to fetch")
  private int maxItems = -1;

  @Option(name="-maxItemsPerList", usage = "Max total list items to fetch per list")
  private int maxItemsPerList = -1;

  /**
   * Copied into SizeLimitConfig together with maxFileSize; both default to -1.
   */
  @Option(name="-minFileSize", usage = "Min file size in bytes")
  private int minFileSize = -1;

  @Option(name="-maxFileSize", usage = "Max file size in bytes")
  private int maxFileSize = -1;

  /**
   * This option and the next four feed RetryConfig, which both the SharepointFailsafeRetryer and
   * the config carry.
   */
  @Option(name="-retryAttempts", usage = "Max number of times to retry an that is deemed retryable")
  private int retryAttempts = 4;

  @Option(name="-retryMaxWaitMs", usage = "Max amount of time to allow retries to occur in total before giving up")
  private long retryMaxWaitMs = 60_000L;

  @Option(name="-retryBackoffDelayMs", usage = "The backoff delay in the backoff algorithm")
  private long retryBackoffDelayMs = 1000L;

  @Option(name="-retryBackoffMaxDelayMs", usage = "The backoff maximum delay in the backoff algorithm")
  private long retryBackoffMaxDelayMs = 150_000L;

  @Option(name="-retryBackoffFactor", usage = "The backoff factor in the backoff algorithm")
  private double retryBackoffFactor = 1.2;

  @Option(name="-numFetchThreads", usage = "The maximum fetch threads")
  private int numFetchThreads = 10;

  /**
   * The default of 1,800,000 ms is thirty minutes; aclCommitAfter uses the same value.
   */
  @Option(name="-solrCommitAfter", usage = "The commitAfter in milliseconds for when to commit to the the content solr collection.")
  private int solrCommitAfter = 1800000;

  @Option(name="-aclCommitAfter", usage = "The commitAfter in milliseconds for when to commit to the the access control solr collection.")
  private int aclCommitAfter = 1800000;

  @Option(name="-solrZkHosts", usage = "The zookeeper hosts string for the solr access control")
  private String solrZkHosts;

  @Option(name="-solrZkChroot", usage = "The zookeeper chroot string for the solr access control")
  private String solrZkChroot = "/lwfusion/4.1.0/solr";

  @Option(name="-numAccessControlIndexerThreads", usage = "Number of access control indexer threads")
  private int numAccessControlIndexerThreads = 10;

  @Option(name="-solrCollection", usage = "The content solr collection name. Used for incremental delete purposes only, will delete content hierarchically.")
  private String solrCollection;

  @Option(name="-accessControlSolrCollection", usage = "The access control solr collection name")
  private String accessControlSolrCollection;

  @Option(name="-exportDirectoryPath", required = true, usage = "The full path of where to generate the export output")
  private String exportDirectoryPath;

  @Option(name="-downloadFiles", usage = "Download the file contents of list items and attachments")
  private boolean downloadFiles = false;

  @Option(name="-diagnosticMode", usage = "Diagnostic mode will output extra logging while export runs")
  private boolean diagnosticMode = false;

  @Option(name="-ignoreSSLValidationExceptions", usage = "Ignore SSL validation")
  private boolean ignoreSSLValidationExceptions = false;

  @Option(name="-clean", usage = "Delete the previous export database if one exists.")
  private boolean clean = false;

  @Option(name="-fetchWebdavFiles", usage = "Attempt to fetch content from webdav.")
  private boolean fetchWebdavFiles = false;

  @Option(name="-fetchTaxonomies", usage = "Fetch taxonomy data from SharePoint.")
  private boolean fetchTaxonomies = false;

  @Option(name="-collectAttachmentFileSizes", usage = "For each list item attachment, collection the http headers. This is needed if you want to total up the attachment file types and file size into the total. However, it will make the export much slower if there are a lot of list item attachments.")
  private boolean collectAttachmentFileSizes = false;

  /**
   * export rejects values outside 1 to 5000 before anything is built; changeApiQueryRowLimit is
   * held to 1 to 2000 in the same way.
   */
  @Option(name="-apiQueryRowLimit", usage = "The number of results that the api can return at the same time. Max 5000")
  private int apiQueryRowLimit = 5000;

  @Option(name="-changeApiQueryRowLimit", usage = "The number of results that the changes api can return at the same time. Max 2000")
  private int changeApiQueryRowLimit = 2000;

  @Option(name = "-changesFrom", usage = "For debugging purposes, you can specify a 'from' UTC timestamp to test an incremental crawl from that time.")
  private String changesFrom;

  /**
   * Used only in the NTLM branch, where it sets formsBasedAuth.
   */
  @Option(name = "-fba", usage = "Do forms based authentication")
  private boolean fba = false;

  //JACOCO
  @Option(name = "-$jacocoData", hidden = true)
  private String jacocoData;

  /**
   * run sets these three fields, and waitForProcessToComplete and close read them.
   * toCommandLineArgs skips them by name, so any new non-option field must be added to that skip
   * list, or the child's parser will meet an unknown flag and fail.
   */
  private Process process;

  private Path binaryPath;

  private List<String> processArgs;

  /**
   * Entry point for both direct use and the child started by run. Parse errors print the usage
   * text and the message to stdout, then rethrow, so the JVM exits with a failure.
   */
  public static void main(String[] args) throws Exception {
    SharepointExporterMain sharepointExporterMain = new SharepointExporterMain();

    CmdLineParser parser = new CmdLineParser(sharepointExporterMain);

    try {
      // Both required options take a value, so a valid direct command line has at least four
      // tokens; a single argument can therefore only be a path to a file like the one run writes.
      if (args.length == 1) {
        //Read arguments from a file, then delete the file
        File argsFile = new File(args[0]);
        // deleteOnExit is a fallback; deleteQuietly below removes the file right after parsing, so
        // credentials in it do not stay on disk while the export runs.
        argsFile.deleteOnExit();
        // Each line is read as one token, matching FileUtils.writeLines in run. Values that
        // contain spaces therefore survive intact, with no shell splitting.
        parser.parseArgument(FileUtils.readLines(argsFile, "UTF-8"));
        FileUtils.deleteQuietly(argsFile);
      } else {
        parser.parseArgument(args);
      }
    } catch(CmdLineException e) {
      parser.printUsage(System.out);
      System.out.println(e.getLocalizedMessage());
      throw e;
    }

    sharepointExporterMain.export();
  }

  /**
   * Order matters: the limits are checked first, then the password is resolved, then the config is
   * built, because the auth properties capture sharepointPassword by value when they are built.
   */
  public void export() throws Exception {
    // Example: 0 or 5001 throws, while 1 and 5000 pass.
    if (apiQueryRowLimit < 1 || apiQueryRowLimit > 5000) {
      throw new Exception("apiQueryRowLimit must be [1, 5000]");
    }
    if (changeApiQueryRowLimit < 1 || changeApiQueryRowLimit > 2000) {
      throw new Exception("changesApiQueryRowLimit must be [1, 2000]");
    }

    // In a child started by run, this is where the password arrives, since the args file never
    // contains it.
    if (StringUtils.isBlank(sharepointPassword)) {
      sharepointPassword = System.getenv("SP_PWD");
    }

    // The prompt is skipped when a client ID is present, because app auth does not need this
    // password.
    if (StringUtils.isBlank(sharepointPassword) && StringUtils.isEmpty(appAuthClientId)) {
      // With no interactive terminal, for example a child whose streams run has piped, console()
      // returns null and the process exits with status 1. waitForProcessToComplete then reports
      // that as a non-zero exit code.
      Console console = System.console();
      if (console == null) {
        System.out.println("Couldn't get Console instance to get password");
        System.exit(1);
      }
      char passwordArray[] = console.readPassword("Enter sharepoint password: ");
      // The typed password is copied into an immutable String, so it stays in memory for the rest
      // of the run like any other option value.
      sharepointPassword = new String(passwordArray);
    }

    //Group start links by web application
    Map<String,Set<String>> startLinkMap = Maps.newHashMap();

    for (String startLink : this.startLinks) {
      // Only the web application part is lowercased, so two start links that differ only in the
      // case of that part share one entry. StringUtils.startsWith also returns false for a null
      // result, so links that resolve to null are dropped as well.
      String webApplicationUrl = (StringUtils.lowerCase(SharepointUtil.getWebApplicationUrl(startLink)));
      //Skip start links that don't resolve to an http(s) web application
      if (!StringUtils.startsWith(webApplicationUrl, "http")) {
        continue;
      }
      // Sets collapse duplicate start links. For example, two links with the same web application
      // and the same remaining path give one entry.
      startLinkMap.putIfAbsent(webApplicationUrl, Sets.newHashSet());

      String serverRelativePath = SharepointUtil.removeWebApplicationUrl(startLink);
      // A start link that is the web application itself leaves an empty remainder, which is stored
      // as the root path "/".
      startLinkMap.get(webApplicationUrl).add("".equals(serverRelativePath) ? "/" : serverRelativePath);
    }

    Builder<SharepointConfig.Properties> sharepointConfigPropertiesBuilder = Builder.create(SharepointConfig.Properties.class)
      .set(SharepointConfig.Properties::webApplications,
            startLinkMap
              .entrySet()
              .stream()
              .map(sle -> {
                // Each web application gets its own copy of the four filter lists as HashSets, so
                // duplicate regexes or extensions collapse, and later changes to the option lists
                // do not reach the built config.
                return (WebApplicationConfig)Builder.create(WebApplicationConfig.class)
                  .set(WebApplicationConfig::webApplicationUrl, sle.getKey())
                  .set(WebApplicationConfig::fetchSiteCollections, fetchSiteCollections)
                  .set(WebApplicationConfig::siteCollections, fetchSiteCollections ? Collections.emptySet() : sle.getValue())
                  .set(WebApplicationConfig::excludedFileExtensions, new HashSet<>(this.exclusiveFileExtensions))
                  .set(WebApplicationConfig::includedFileExtensions, new HashSet<>(this.inclusiveFileExtensions))
                  .set(WebApplicationConfig::exclusiveRegexes, new HashSet<>(this.exclusiveRegexs))
                  .set(WebApplicationConfig::inclusiveRegexes, new HashSet<>(this.inclusiveRegexs))
                  .get();
              })
              .collect(Collectors.toList())
      )
      .set(SharepointConfig.Properties::apiQueryRowLimit, apiQueryRowLimit)
      .set(SharepointConfig.Properties::changeApiQueryRowLimit, changeApiQueryRowLimit)
      .set(SharepointConfig.Properties::fetchLists, true)
      .set(SharepointConfig.Properties::fetchListItems, true)
      .set(SharepointConfig.Properties::fetchAttachments, true)
      .set(SharepointSecurityTrimmingConfig::securityTrimmingProperties, Builder.create(SharepointSecurityTrimmingConfig.Properties.class)
        .set(SecurityTrimmingConfig.Properties::enableSecurityTrimming, true)
        .get()
      )
      .set(SharepointConfig.Properties::fetchRetryProperties,
        Builder.create(RetryConfig.Properties.class)
          .set(RetryConfig.Properties::maxRetries, retryAttempts)
          .set(RetryConfig.Properties::maxTimeLimitMs, retryMaxWaitMs)
          .set(RetryConfig.Properties::delayMs, retryBackoffDelayMs)
          .set(RetryConfig.Properties::maxDelayTimeMs, retryBackoffMaxDelayMs)
          .set(RetryConfig.Properties::delayFactor, retryBackoffFactor)
          .get()
      )
      .set(SharepointConfig.Properties::sizeLimitProperties,
        Builder.create(SizeLimitConfig.Properties.class)
          .set(SizeLimitConfig.Properties::minSizeBytes, minFileSize)
          .set(SizeLimitConfig.Properties::maxSizeBytes, maxFileSize)
          .get()
      )
      .set(SharepointConfig.Properties::connections,
        Builder.create(SharepointHttpClientConfig.Properties.class)
          .set(SharepointHttpClientConfig.Properties::ignoreSSLValidationExceptions, ignoreSSLValidationExceptions)
          .get()
      )
      .set(SharepointConfig.Properties::proxyProperties,
        Builder.create(ProxyConfig.Properties.class)
          .set(ProxyConfig.Properties::url, proxyUrl)
          .set(ProxyConfig.Properties::username, proxyUsername)
          .set(ProxyConfig.Properties::password, proxyPassword)
          .get()
      );

    // The two auth branches are exclusive: only the online auth properties or only the NTLM
    // properties are set, never both.
    if (this.sharepointOnline) {
      sharepointConfigPropertiesBuilder.set(SharepointConfig.Properties::sharepointOnlineAuthProperties, Builder.create(SharepointOnlineAuthConfig.Properties.class)
        .set(SharepointOnlineAuthConfig.Properties::account, this.sharepointUsername)
        .set(SharepointOnlineAuthConfig.Properties::password, this.sharepointPassword)
        .set(SharepointOnlineAuthConfig.Properties::appAuthClientId, this.appAuthClientId)
        .set(SharepointOnlineAuthConfig.Properties::userAgent, this.userAgent)
        .set(SharepointOnlineAuthConfig.Properties::appAuthPkcs12KeystoreBase64String, this.appAuthPfx)
        .set(SharepointOnlineAuthConfig.Properties::appAuthPkcs12KeystorePassword, this.appAuthPfxPassword)
        .set(SharepointOnlineAuthConfig.Properties::appAuthClientSecret, this.appAuthClientSecret)
        .set(SharepointOnlineAuthConfig.Properties::appAuthRefreshToken, this.appAuthRefreshToken)
        .set(SharepointOnlineAuthConfig.Properties::appAuthTenant, this.appAuthTenant)
        .set(SharepointOnlineAuthConfig.Properties::appAuthAzureLoginEndpoint, this.appAuthLoginEndpoint)
        .set(SharepointOnlineAuthConfig.Properties::sessionExpirationMs, this.sessionExpirationMs)
        .get());
    } else {
      // On-premises path: the user, password and domain go to NTLM, plus the forms-based auth
      // flag.
      sharepointConfigPropertiesBuilder
        .set(SharepointConfig.Properties::ntlmProperties, Builder.create(SharepointNTLMConfig.Properties.class)
          .set(NTLMConfig.Properties::user, this.sharepointUsername)
          .set(NTLMConfig.Properties::password, this.sharepointPassword)
          .set(NTLMConfig.Properties::domain, this.domain)
          .set(SharepointNTLMConfig.Properties::formsBasedAuth, fba)
          .get()
      );
    }

    // The connector ID and parser ID are fixed here; diagnosticMode is the only option that
    // reaches the top level of the config.
    SharepointConfig config = (SharepointConfig)Builder.create(SharepointConfig.class)
      .set(ConnectorConfig::id, "sharepoint-ds")
      .set(ConnectorConfig::diagnosticLogging, this.diagnosticMode)
      .set(SharepointConfig::parserId, "default")
      .set(SharepointConfig::properties, sharepointConfigPropertiesBuilder.get())
      .get();

    // Redact credentials before logging the configuration
    String configStr = config.toString();
    // String.replace throws on a null target. Replacing an empty string would insert the marker
    // between every character, which is why each value is checked with isNotEmpty.
    if (StringUtils.isNotEmpty(sharepointPassword)) {
      configStr = configStr.replace(sharepointPassword, XX_REDACTED_XX);
    }
    if (StringUtils.isNotEmpty(appAuthPfx)) {
      configStr = configStr.replace(appAuthPfx, XX_REDACTED_XX);
    }
    if (StringUtils.isNotEmpty(appAuthPfxPassword)) {
      configStr = configStr.replace(appAuthPfxPassword, XX_REDACTED_XX);
    }
    if (StringUtils.isNotEmpty(appAuthClientId)) {
      configStr = configStr.replace(appAuthClientId, XX_REDACTED_XX);
    }
    if (StringUtils.isNotEmpty(appAuthClientSecret)) {
      configStr = configStr.replace(appAuthClientSecret, XX_REDACTED_XX);
    }
    if (StringUtils.isNotEmpty(appAuthRefreshToken)) {
      configStr = configStr.replace(appAuthRefreshToken, XX_REDACTED_XX);
    }
    if (StringUtils.isNotEmpty(proxyPassword)) {
      configStr = configStr.replace(proxyPassword, XX_REDACTED_XX);
    }
    // Only the seven values checked above are masked. Replacements run one after another on the
    // result of the previous one.
    logger.info("Sharepoint configuration to be used: {}", configStr);

    // The JAX-RS client is built from the finished config, so its proxy, SSL and auth settings
    // come from the properties assembled above.
    Provider<Client> clientProvider = new DefaultSharepointClientProvider(config, new ApacheHttpClientComponentBuilder.ApacheHttpClientComponentFactory(), new ApacheHttpClientComponentBuilder.ApacheConnectionManagerBuilderFactory());
    Client client = clientProvider.get();
    // The retryer is built from the same fetchRetryProperties that are stored in the config.
    Retryer retryer = new SharepointFailsafeRetryer(config.properties().fetchRetryProperties());
    DefaultSharepointClientFactory defaultSharepointClientFactory = new DefaultSharepointClientFactory(client, retryer, config);
    SharepointClient sharepointClient = defaultSharepointClientFactory.get();

    // datasourceId comes from a JVM system property that run sets with -DdatasourceId; a direct
    // run without it passes null. Passing this object lets the exporter read options that are not
    // in the config. The try block closes the exporter even when export throws.
    try (SharepointExporter exporter = new SharepointExporter(System.getProperty("datasourceId"), config, sharepointClient, this)) {
      Map<String, String> exportResult = exporter.export();
      // The result map is pretty-printed as JSON for the log.
      logger.info("Export complete\n{}", new GsonBuilder().setPrettyPrinting().create().toJson(exportResult));
    }
  }

  /**
   * Setters return this so a launcher can chain them before run. A few setters further down return
   * void and cannot be chained.
   */
  public SharepointExporterMain setStartLinks(List<String> startLinks) {
    this.startLinks = startLinks;

    return this;
  }

  /**
   * Returns the live list, not a copy, so changes to it alter what toCommandLineArgs writes and
   * what export builds.
   */
  public List<String> getInclusiveRegexs() {
    return inclusiveRegexs;
  }

  public SharepointExporterMain setInclusiveRegexs(List<String> inclusiveRegexs) {
    this.inclusiveRegexs = inclusiveRegexs;

    return this;
  }

  public List<String> getExclusiveRegexs() {
    return exclusiveRegexs;
  }

  public SharepointExporterMain setExclusiveRegexs(List<String> exclusiveRegexs) {
    this.exclusiveRegexs = exclusiveRegexs;

    return this;
  }

  public List<String> getInclusiveFileExtensions() {
    return inclusiveFileExtensions;
  }

  public SharepointExporterMain setInclusiveFileExtensions(List<String> inclusiveFileExtensions) {
    this.inclusiveFileExtensions = inclusiveFileExtensions;

    return this;
  }

  public List<String> getExclusiveFileExtensions() {
    return exclusiveFileExtensions;
  }

  public SharepointExporterMain setExclusiveFileExtensions(List<String> exclusiveFileExtensions) {
    this.exclusiveFileExtensions = exclusiveFileExtensions;

    return this;
  }

  public String getSharepointUsername() {
    return sharepointUsername;
  }

  public SharepointExporterMain setSharepointUsername(String sharepointUsername) {
    this.sharepointUsername = sharepointUsername;

    return this;
  }

  public String getDomain() {
    return domain;
  }

  public SharepointExporterMain setDomain(String domain) {
    this.domain = domain;

    return this;
  }

  public String getSharepointPassword() {
    return sharepointPassword;
  }

  public SharepointExporterMain setSharepointPassword(String sharepointPassword) {
    this.sharepointPassword = sharepointPassword;

    return this;
  }

  public int getMaxItems() {
    return maxItems;
  }

  public SharepointExporterMain setMaxItems(int maxItems) {
    this.maxItems = maxItems;

    return this;
  }

  public int getMinFileSize() {
    return minFileSize;
  }

  public SharepointExporterMain setMinFileSize(int minFileSize) {
    this.minFileSize = minFileSize;

    return this;
  }

  public int getMaxFileSize() {
    return maxFileSize;
  }

  public SharepointExporterMain setMaxFileSize(int maxFileSize) {
    this.maxFileSize = maxFileSize;

    return this;
  }

  public int getNumFetchThreads() {
    return numFetchThreads;
  }

  public SharepointExporterMain setNumFetchThreads(int numFetchThreads) {
    this.numFetchThreads = numFetchThreads;

    return this;
  }

  public int getSolrCommitAfter() {
    return solrCommitAfter;
  }

  public SharepointExporterMain setSolrCommitAfter(int solrCommitAfter) {
    this.solrCommitAfter = solrCommitAfter;

    return this;
  }

  public int getAclCommitAfter() {
    return aclCommitAfter;
  }

  /**
   * Unlike most setters here, this one returns nothing.
   */
  public void setAclCommitAfter(int aclCommitAfter) {
    this.aclCommitAfter = aclCommitAfter;
  }

  public String getSolrZkHosts() {
    return solrZkHosts;
  }

  public SharepointExporterMain setSolrZkHosts(String solrZkHosts) {
    this.solrZkHosts = solrZkHosts;

    return this;
  }

  public String getSolrZkChroot() {
    return solrZkChroot;
  }

  public SharepointExporterMain setSolrZkChroot(String solrZkChroot) {
    this.solrZkChroot = solrZkChroot;

    return this;
  }

  public int getNumAccessControlIndexerThreads() {
    return numAccessControlIndexerThreads;
  }

  public SharepointExporterMain setNumAccessControlIndexerThreads(int numAccessControlIndexerThreads) {
    this.numAccessControlIndexerThreads = numAccessControlIndexerThreads;

    return this;
  }

  public String getSolrCollection() {
    return solrCollection;
  }

  public SharepointExporterMain setSolrCollection(String solrCollection) {
    this.solrCollection = solrCollection;

    return this;
  }

  public String getAccessControlSolrCollection() {
    return accessControlSolrCollection;
  }

  public SharepointExporterMain setAccessControlSolrCollection(String accessControlSolrCollection) {
    this.accessControlSolrCollection = accessControlSolrCollection;

    return this;
  }

  public String getExportDirectoryPath() {
    return exportDirectoryPath;
  }

  public SharepointExporterMain setExportDirectoryPath(String exportDirectoryPath) {
    this.exportDirectoryPath = exportDirectoryPath;

    return this;
  }

  public boolean isDiagnosticMode() {
    return diagnosticMode;
  }

  public SharepointExporterMain setDiagnosticMode(boolean diagnosticMode) {
    this.diagnosticMode = diagnosticMode;

    return this;
  }

  public List<String> getIncludedTypes() {
    return includedTypes;
  }

  public SharepointExporterMain setIncludedTypes(List<String> includedTypes) {
    this.includedTypes = includedTypes;

    return this;
  }

  public int getMaxItemsPerList() {
    return maxItemsPerList;
  }

  public SharepointExporterMain setMaxItemsPerList(int maxItemsPerList) {
    this.maxItemsPerList = maxItemsPerList;

    return this;
  }

  public boolean isDownloadFiles() {
    return downloadFiles;
  }

  public SharepointExporterMain setDownloadFiles(boolean downloadFiles) {
    this.downloadFiles = downloadFiles;

    return this;
  }

  public boolean isIgnoreSSLValidationExceptions() {
    return ignoreSSLValidationExceptions;
  }

  public SharepointExporterMain setIgnoreSSLValidationExceptions(boolean ignoreSSLValidationExceptions) {
    this.ignoreSSLValidationExceptions = ignoreSSLValidationExceptions;

    return this;
  }

  public boolean isClean() {
    return clean;
  }

  public SharepointExporterMain setClean(boolean clean) {
    this.clean = clean;

    return this;
  }

  public boolean isFetchSiteCollections() {
    return fetchSiteCollections;
  }

  public SharepointExporterMain setFetchSiteCollections(boolean fetchSiteCollections) {
    this.fetchSiteCollections = fetchSiteCollections;

    return this;
  }

  public int getApiQueryRowLimit() {
    return apiQueryRowLimit;
  }

  public SharepointExporterMain setApiQueryRowLimit(int apiQueryRowLimit) {
    this.apiQueryRowLimit = apiQueryRowLimit;

    return this;
  }

  public boolean isCollectAttachmentFileSizes() {
    return collectAttachmentFileSizes;
  }

  public SharepointExporterMain setCollectAttachmentFileSizes(boolean collectAttachmentFileSizes) {
    this.collectAttachmentFileSizes = collectAttachmentFileSizes;

    return this;
  }

  public String getAppAuthClientId() {
    return appAuthClientId;
  }

  public SharepointExporterMain setAppAuthClientId(String appAuthClientId) {
    this.appAuthClientId = appAuthClientId;

    return this;
  }

  public String getAppAuthPfx() {
    return appAuthPfx;
  }

  public SharepointExporterMain setAppAuthPfx(String appAuthPfx) {
    this.appAuthPfx = appAuthPfx;

    return this;
  }

  public String getAppAuthPfxPassword() {
    return appAuthPfxPassword;
  }

  public SharepointExporterMain setAppAuthPfxPassword(String appAuthPfxPassword) {
    this.appAuthPfxPassword = appAuthPfxPassword;

    return this;
  }

  public String getAppAuthTenant() {
    return appAuthTenant;
  }

  public SharepointExporterMain setAppAuthTenant(String appAuthTenant) {
    this.appAuthTenant = appAuthTenant;

    return this;
  }

  public String getAppAuthLoginEndpoint() {
    return appAuthLoginEndpoint;
  }

  public SharepointExporterMain setAppAuthLoginEndpoint(String appAuthLoginEndpoint) {
    this.appAuthLoginEndpoint = appAuthLoginEndpoint;

    return this;
  }

  public long getSessionExpirationMs() {
    return sessionExpirationMs;
  }

  public SharepointExporterMain setSessionExpirationMs(long sessionExpirationMs) {
    this.sessionExpirationMs = sessionExpirationMs;

    return this;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public SharepointExporterMain setUserAgent(String userAgent) {
    this.userAgent = userAgent;

    return this;
  }

  public int getRetryAttempts() {
    return retryAttempts;
  }

  public SharepointExporterMain setRetryAttempts(int retryAttempts) {
    this.retryAttempts = retryAttempts;

    return this;
  }

  public long getRetryMaxWaitMs() {
    return retryMaxWaitMs;
  }

  public SharepointExporterMain setRetryMaxWaitMs(long retryMaxWaitMs) {
    this.retryMaxWaitMs = retryMaxWaitMs;

    return this;
  }

  public long getRetryBackoffDelayMs() {
    return retryBackoffDelayMs;
  }

  public SharepointExporterMain setRetryBackoffDelayMs(long retryBackoffDelayMs) {
    this.retryBackoffDelayMs = retryBackoffDelayMs;

    return this;
  }

  public long getRetryBackoffMaxDelayMs() {
    return retryBackoffMaxDelayMs;
  }

  public SharepointExporterMain setRetryBackoffMaxDelayMs(long retryBackoffMaxDelayMs) {
    this.retryBackoffMaxDelayMs = retryBackoffMaxDelayMs;

    return this;
  }

  public double getRetryBackoffFactor() {
    return retryBackoffFactor;
  }

  public SharepointExporterMain setRetryBackoffFactor(double retryBackoffFactor) {
    this.retryBackoffFactor = retryBackoffFactor;

    return this;
  }

  public String getAppAuthClientSecret() {
    return appAuthClientSecret;
  }

  public SharepointExporterMain setAppAuthClientSecret(String appAuthClientSecret) {
    this.appAuthClientSecret = appAuthClientSecret;

    return this;
  }
  public String getAppAuthRefreshToken() {
    return appAuthRefreshToken;
  }

  public SharepointExporterMain setAppAuthRefreshToken(String appAuthRefreshToken) {
    this.appAuthRefreshToken = appAuthRefreshToken;

    return this;
  }

  public boolean isFetchWebdavFiles() {
    return fetchWebdavFiles;
  }

  public SharepointExporterMain setFetchWebdavFiles(boolean fetchWebdavFiles) {
    this.fetchWebdavFiles = fetchWebdavFiles;

    return this;
  }

  public boolean isFetchTaxonomies() {
    return fetchTaxonomies;
  }

  public SharepointExporterMain setFetchTaxonomies(boolean fetchTaxonomies) {
    this.fetchTaxonomies = fetchTaxonomies;

    return this;
  }

  public String getChangesFrom() {
    return changesFrom;
  }

  public SharepointExporterMain setChangesFrom(String changesFrom) {
    this.changesFrom = changesFrom;

    return this;
  }

  public String getProxyUrl() {
    return proxyUrl;
  }

  public void setProxyUrl(String proxyUrl) {
    this.proxyUrl = proxyUrl;
  }

  public String getProxyUsername() {
    return proxyUsername;
  }

  public void setProxyUsername(String proxyUsername) {
    this.proxyUsername = proxyUsername;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  public int getChangeApiQueryRowLimit() {
    return changeApiQueryRowLimit;
  }

  public void setChangeApiQueryRowLimit(int changeApiQueryRowLimit) {
    this.changeApiQueryRowLimit = changeApiQueryRowLimit;
  }

  public Boolean getSharepointOnline() {
    return sharepointOnline;
  }

  public void setSharepointOnline(Boolean sharepointOnline) {
    this.sharepointOnline = sharepointOnline;
  }

  public boolean getFba() {
    return this.fba;
  }

  public void setFba(boolean fba) {
    this.fba = fba;
  }

  /**
   * Builds the argument list for the child from the field values. Null values are skipped, so
   * unset strings such as proxyUrl produce no flag, and the child keeps its own defaults. Example:
   * inclusiveRegexs ["a.*", "b.*"], downloadFiles true and maxItems -1 give "-inclusiveRegex a.*
   * -inclusiveRegex b.* -downloadFiles -maxItems -1".
   */
  public List<String> toCommandLineArgs(){
    List<String> resList = new ArrayList<>();
    // getDeclaredFields includes private fields. Reading them from inside the declaring class
    // passes the access check, and primitives come back boxed, which is what the instanceof tests
    // below rely on.
    Arrays.stream(SharepointExporterMain.class.getDeclaredFields()).forEach(f -> {
      try {
        // The password is left out because run passes it through the environment. The static
        // logger and marker and the three process fields are not options, and the child's parser
        // would reject them.
        if (f.getName().equals("sharepointPassword") || f.getName().equals("logger") || f.getName().equals("binaryPath") || f.getName().equals("process") || f.getName().equals("processArgs") || f.getName().equals("XX_REDACTED_XX")) {
          return;
        }
        Object res = f.get(this);
        if (null != res) {
          if (res instanceof List) {
            // List fields are plural; the option name is the singular form
            List list = (List) res;
            // An empty list adds nothing; each element repeats the flag, which args4j collects
            // back into the list.
            for (Object next : list) {
              // Dropping the last character maps inclusiveRegexs to -inclusiveRegex and startLinks
              // to -startLink, so plural field names must differ from their option names by
              // exactly one letter.
              resList.add("-" + f.getName().substring(0, f.getName().length() - 1));
              resList.add(String.valueOf(next));
            }
          } else if (res instanceof Boolean) {
            // Only true emits a bare flag. False is the parser's default, so leaving the flag out
            // gives the same value in the child.
            if (Boolean.TRUE.equals(res)) {
              resList.add("-" + f.getName());
            }
          } else {
            // Numbers and strings become a flag followed by String.valueOf of the value; for
            // example, retryBackoffFactor 1.2 gives "-retryBackoffFactor 1.2".
            resList.add("-" + f.getName());
            resList.add(String.valueOf(res));
          }
        }
      } catch (IllegalAccessException e) {
        // A field that cannot be read is skipped after the stack trace is printed; the rest of the
        // list is still built.
        e.printStackTrace();
      }
    });
    return resList;
  }

  /**
   * Starts the export in a separate JVM and returns without waiting. Callers must call
   * waitForProcessToComplete or close afterwards, and both need the process field set here.
   */
  public void run(Path binaryPath, Path logPath, String datasourceId) throws IOException {
    this.binaryPath = binaryPath;
    // binaryPath is stored before this check, so a missing jar still leaves it set for later log
    // messages.
    if (!Files.exists(binaryPath)) {
      throw new IOException("Cannot find export jar " + binaryPath.toAbsolutePath());
    }
    Path binaryParentDir = binaryPath.toAbsolutePath().getParent();
    processArgs = new ArrayList<>();
    // Uses the same Java installation as the current JVM.
    processArgs.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    String debugPort = System.getProperty("sharepoint.exporter.debug.port");
    // StringUtils.isNumeric is false for null and for an empty string, so the debug agent is added
    // only when the property holds digits. suspend=n lets the child run without waiting for a
    // debugger.
    if (StringUtils.isNumeric(debugPort)) {
      processArgs.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address="+debugPort);
    }
    processArgs.add("-Dfile.encoding=UTF-8");
    // These system properties must come before -jar; anything after the jar path goes to the
    // child's main instead of the JVM.
    processArgs.add("-DdatasourceId=" + datasourceId);
    processArgs.add("-DlogDir=" + logPath.toAbsolutePath());
    processArgs.add("-jar");
    // The args file path is added after this, as the last element and the only program argument,
    // which sends the child's main into its file-reading branch.
    processArgs.add(binaryPath.toAbsolutePath().toString());
    // The child deletes this file as soon as it has parsed it; a child that cannot be started
    // leaves it to be deleted here. Only the owner may read or write it.
    File argsFile = Files.createTempFile("spexport-args-", ".properties").toFile();
    // These values are written to a file instead of the command line, so they do not show up in
    // the process list.
    List<String> commandLineArgs = toCommandLineArgs();
    FileUtils.writeLines(argsFile, "UTF-8", commandLineArgs);
    processArgs.add(argsFile.getCanonicalPath());
    ProcessBuilder processBuilder = new ProcessBuilder(processArgs.toArray(new String[0]));
    // Sets only the child's environment; a blank password is left unset, so the child falls back
    // to the console prompt or app auth.
    if (StringUtils.isNotBlank(sharepointPassword)) {
      processBuilder.environment().put("SP_PWD", sharepointPassword);
    }
    // The working directory is the jar's own folder, so relative paths in the child resolve there.
    processBuilder.directory(binaryParentDir.toFile());
    // The last element, the temporary file path, is left out of the logged command; its contents
    // are logged through commandLineArgsString instead.
    String argsForProgram = StringUtils.join(processArgs.subList(0, processArgs.size() - 1), " ");
    String commandLineArgsString = StringUtils.join(commandLineArgs, " ");

    // StringUtils.replace leaves the text unchanged when the search value is null or empty, so
    // unset credentials need no guard here. The SharePoint password is not in this list, so it
    // needs no masking.
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthPfxPassword, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthPfx, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthClientId, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthClientSecret, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthRefreshToken, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, proxyPassword, XX_REDACTED_XX);

    logger.info("Running Sharepoint export utility program {} {}", argsForProgram, commandLineArgsString);
    try {
      // If start throws, no child will ever read and delete the args file, so it is removed here
      // before rethrowing.
      process = processBuilder.start();
    } catch (IOException e) {
      FileUtils.deleteQuietly(argsFile);
      throw e;
    }
    // Both output streams are drained on their own threads; without that, a chatty child could
    // block once the pipe buffer fills.
    inheritIO(process.getInputStream());
    inheritIO(process.getErrorStream());
  }

  /**
   * Waits for the child started by run, which must have been called first because process is read
   * right away. Returns true on a zero exit, throws on a non-zero exit, and returns false after
   * killing the child on timeout or abort.
   */
  public boolean waitForProcessToComplete(Supplier<Boolean> isAborted, long maxToWaitMs) throws Exception {
    try {
      long mustCompleteBy = System.currentTimeMillis() + maxToWaitMs;
      do {
        // Waiting in 5-second slices bounds how late a timeout or an abort is noticed. Example:
        // with maxToWaitMs 12000, the checks fall at about 5 s, 10 s and 15 s, and the child is
        // killed at about 15 s; with 0 it is still given one 5-second slice.
        if (process.waitFor(5, TimeUnit.SECONDS)) {
          // Exit is checked before the deadline, so a child that finishes in the last slice counts
          // as done, not as timed out.
          if (process.exitValue() != 0) {
            throw new Exception("Non-zero exit code from "+ binaryPath);
          }
          return true;
        }
        // A timeout is logged as an error, while an abort below is logged only as a warning.
        if (System.currentTimeMillis() >= mustCompleteBy) {
          process.destroyForcibly();
          // processArgs ends with the args file path, not its contents, so credentials do not
          // appear in this message.
          logger.error("SharePoint export process {} {} timed out after {} ms.", binaryPath, StringUtils.join(processArgs, " "), maxToWaitMs);
          return false;
        }
      } while (!isAborted.get());

      // Reached when isAborted returns true after a slice in which the child neither exited nor
      // passed the deadline.
      process.destroyForcibly();

      logger.warn(String.format("Sharepoint export process %s %s was aborted.", binaryPath, StringUtils.join(processArgs, " ")));

      return false;
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers further up can still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw new Exception("Interrupted", e);
    }
  }

  /**
   * Copies one child output stream into this logger line by line, on a new thread, until the
   * stream ends when the child closes it or exits.
   */
  private void inheritIO(final InputStream src) {
    new Thread(() -> {
      Scanner sc = new Scanner(src);
      // Each line is logged at info level, whether it came from stdout or stderr, so the two
      // streams cannot be told apart in the log.
      while (sc.hasNextLine()) {
        String nextLine = sc.nextLine();
        logger.info(nextLine);
      }
    }).start();
  }

  @Override
  public void close() {
    // The check lets close be called before run, or after the child has ended, without effect; the
    // temporary args file is not touched here.
    if (this.process != null && this.process.isAlive()) {
      process.destroyForcibly();
    }
  }
}
