/*
 * Runs a SharePoint export in two roles: a launcher that serializes its options and starts a child
 * JVM running the exporter jar, and that child, whose main parses the options back and does the
 * export. The launcher calls run(Path, Path, String), which writes the options from
 * toCommandLineArgs to a temporary args file and passes the SharePoint password in the SP_PWD
 * environment variable. It also streams the child's output into this log, after which
 * waitForProcessToComplete polls for exit, timeout or abort. In the child, main reads the args
 * file, export validates limits, resolves passwords, builds a SharepointConfig and logs it with
 * secrets masked, and run builds the client and SharepointExporter. Failures in the child are
 * written to an error dump file in logDir and rethrown, and the launcher reads that file back when
 * the exit code is non-zero.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.GsonBuilder;
import com.ixsadex.fusion.connector.component.httpclient.config.ProxyConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.authentication.NTLMConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointHttpClientConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointNTLMConfig;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.schema.Builder;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The main class for running Fusion SP export
 */
public class SharepointExporterMain implements Runnable, AutoCloseable {

  private static final Logger logger = LoggerFactory.getLogger(SharepointExporterMain.class);
  /**
   * Marker substituted for each secret value before configuration or command lines are written to
   * the log.
   */
  private static final String XX_REDACTED_XX = "xx-Redacted-xx";
  /**
   * One stats instance per object: run() hands it to both the HTTP client and the exporter, and
   * getStats() returns this same instance afterward.
   */
  private final SharepointExportStats stats = new SharepointExportStats();
  /**
   * Required. export() groups each entry by its lowercased web application URL and silently drops
   * entries whose web application URL does not start with "http". In toCommandLineArgs the field
   * name minus its last letter gives "-startLink", repeated once per entry.
   */
  @Option(name = "-startLink", usage = "List of URLs you want to crawl. They must be web applications or site collections. No sub-sites, lists or list items are allowed.",
      required = true)
  private List<String> startLinks;
  @Option(name = "-proxyUrl", usage = "If communicating through a proxy, this is the scheme://host:port of the proxy.")
  private String proxyUrl;
  @Option(name = "-proxyUsername", usage = "If communicating through a proxy that requires auth, this is the username to auth to the " +
      " proxy.")
  private String proxyUsername;
  /**
   * Passed to the child as a normal argument in the args file, unlike the SharePoint password, but
   * masked in every string that is logged.
   */
  @Option(name = "-proxyPassword", usage = "If communicating through a proxy that requires auth, this is the password to auth to the " +
      " proxy.")
  private String proxyPassword;
  /**
   * When true, each web application's siteCollections is set to an empty set and the start link
   * paths collected for it are not used.
   */
  @Option(name = "-fetchSiteCollections", usage = "Fetch all site collections from the web application")
  private boolean fetchSiteCollections = false;
  /**
   * List options can be given repeatedly. The four regex and file extension lists are copied into
   * sets in export(), so duplicate values collapse.
   */
  @Option(name = "-inclusiveRegex", usage = "Inclusive regexes")
  private List<String> inclusiveRegexs = new ArrayList<>();
  @Option(name = "-exclusiveRegex", usage = "Exclusive regexes")
  private List<String> exclusiveRegexs = new ArrayList<>();
  @Option(name = "-inclusiveFileExtension", usage = "Inclusive file extensions")
  private List<String> inclusiveFileExtensions = new ArrayList<>();
  @Option(name = "-exclusiveFileExtension", usage = "Exclusive file extensions")
  private List<String> exclusiveFileExtensions = new ArrayList<>();
  @Option(name = "-includedType", usage = "If you specify one or more included types, the export utility will only output those types. " +
      "Accepts values: [SITE, GROUP, USER, ROLE_DEFINITION, ROLE_ASSIGNMENT, LIST, LIST_ITEM, ATTACHMENT]")
  private List<String> includedTypes = new ArrayList<>();
  @Option(name = "-includedListBaseType", usage = "If you specify one or more included list base types, the export utility will only output" +
      " index lists with those types. " +
      "Accepts values (not case sensitive): [None, GenericList, DocumentLibrary, Unused, DiscussionBoard, Survey, Issue]")
  private List<String> includedListBaseTypes = new ArrayList<>();
  @Option(name = "-sharepointUsername", usage = "Sharepoint username to log in as")
  private String sharepointUsername;
  /**
   * Used only when sharepointOnline is true, where it goes into the online auth properties.
   */
  @Option(name = "-userAgent", usage = "SharePoint user agent for sharepoint online rate limiting.")
  private String userAgent = "ISV|ExampleVendor|Fusion/4.2";
  /**
   * Chooses between the online auth properties and the NTLM properties in export().
   * toCommandLineArgs writes this boxed value as a bare flag only when it is TRUE and leaves it
   * out otherwise.
   */
  @Option(name = "-sharepointOnline", usage = "Is this sharepoint online?")
  private Boolean sharepointOnline = false;
  /**
   * When this is non-empty, export() does not prompt for a SharePoint password even if none was
   * found. It is also masked in logged config and command lines.
   */
  @Option(name = "-appAuthClientId", usage = "Sharepoint app auth client ID")
  private String appAuthClientId;
  @Option(name = "-appAuthPfx", usage = "Sharepoint app auth private key in base64 encoding")
  private String appAuthPfx;
  /**
   * Falls back to the APP_PFX_PWD environment variable in export() when blank.
   */
  @Option(name = "-appAuthPfxPassword", usage = "Password of the sharepoint app auth private pfx key")
  private String appAuthPfxPassword;
  @Option(name = "-appAuthClientSecret", usage = "App auth client secret")
  private String appAuthClientSecret;
  @Option(name = "-appAuthRefreshToken", usage = "App auth oauth refresh token")
  private String appAuthRefreshToken;
  @Option(name = "-appAuthTenant", usage = "The office365 sharepoint online tenant, such as tenant.example")
  private String appAuthTenant;
  @Option(name = "-appAuthLoginEndpoint", usage = "The azure login endpoint to use")
  private String appAuthLoginEndpoint = "https://login.windows.net";
  @Option(name = "-sessionExpirationMs", usage = "The amount of time in milliseconds to re-use a SharePoint online auth code until fetching "
      +
      "a new one. Set this slightly lower than the max age of your session.")
  private long sessionExpirationMs = 10800000L; // 3 hours
  /**
   * Used only for NTLM, that is when sharepointOnline is false.
   */
  @Option(name = "-domain", usage = "Domain of the sharepoint user to log in as")
  private String domain;
  /**
   * Never written to the args file. The launcher passes it to the child in SP_PWD, and export()
   * reads that variable back when this field is blank.
   */
  @Option(name = "-sharepointPassword", usage = "Sharepoint password")
  private String sharepointPassword;
  @Option(name = "-maxItems", usage = "Max total list items to fetch")
  private int maxItems = -1;
  @Option(name = "-maxItemsPerList", usage = "Max total list items to fetch per list")
  private int maxItemsPerList = -1;
  /**
   * Both size bounds go unchanged into SizeLimitConfig.Properties as minSizeBytes and
   * maxSizeBytes, including the default -1.
   */
  @Option(name = "-minFileSize", usage = "Min file size in bytes")
  private int minFileSize = -1;
  @Option(name = "-maxFileSize", usage = "Max file size in bytes")
  private int maxFileSize = -1;
  /**
   * The five retry options are copied one to one into RetryConfig.Properties as maxRetries,
   * maxTimeLimitMs, delayMs, maxDelayTimeMs and delayFactor.
   */
  @Option(name = "-retryAttempts", usage = "Max number of times to retry an that is deemed retryable")
  private int retryAttempts = 4;
  @Option(name = "-retryMaxWaitMs", usage = "Max amount of time to allow retries to occur in total before giving up")
  private long retryMaxWaitMs = 60000L;
  @Option(name = "-retryBackoffDelayMs", usage = "The backoff delay in the backoff algorithm")
  private long retryBackoffDelayMs = 1000L;
  @Option(name = "-retryBackoffMaxDelayMs", usage = "The backoff maximum delay in the backoff algorithm")
  private long retryBackoffMaxDelayMs = 150000L;
  @Option(name = "-retryBackoffFactor", usage = "The backoff factor in the backoff algorithm")
  private double retryBackoffFactor = 1.2;
  @Option(name = "-numFetchThreads", usage = "The maximum fetch threads")
  private int numFetchThreads = 10;
  /**
   * 30 * 60 * 1000 is 1,800,000 ms, that is 30 minutes; aclCommitAfter has the same default.
   */
  @Option(name = "-solrCommitAfter", usage = "The commitAfter in milliseconds for when to commit to the the content solr collection.")
  private int solrCommitAfter = 30 * 60 * 1000;
  @Option(name = "-aclCommitAfter", usage = "The commitAfter in milliseconds for when to commit to the the access control solr collection.")
  private int aclCommitAfter = 30 * 60 * 1000;
  @Option(name = "-solrZkHosts", usage = "The zookeeper hosts string for the content collection")
  private String solrZkHosts;
  @Option(name = "-solrZkChroot", usage = "The zookeeper chroot string for the content collection")
  private String solrZkChroot;
  @Option(name = "-aclZkHosts", usage = "The zookeeper hosts string for the acl collection")
  private String aclZkHosts;
  @Option(name = "-aclZkChroot", usage = "The zookeeper chroot string for the acl collection")
  private String aclZkChroot;
  @Option(name = "-zkConnectTimeout", usage = "The connection timeout for zk connections.")
  private int zkConnectTimeout = 30000;
  @Option(name = "-zkSocketTimeout", usage = "The socket timeout for zk connection.")
  private int zkSocketTimeout = 60000;
  @Option(name = "-numAccessControlIndexerThreads", usage = "Number of access control indexer threads")
  private int numAccessControlIndexerThreads = 10;
  @Option(name = "-solrCollection", usage = "The content solr collection name. Used for incremental delete purposes only, will delete " +
      "content hierarchically.")
  private String solrCollection;
  @Option(name = "-accessControlSolrCollection", usage = "The access control solr collection name")
  private String accessControlSolrCollection;
  @Option(name = "-exportDirectoryPath", usage = "The full path of where to generate the export output", required = true)
  private String exportDirectoryPath;
  @Option(name = "-downloadFiles", usage = "Download the file contents of list items and attachments")
  private boolean downloadFiles = false;
  @Option(name = "-diagnosticMode", usage = "Diagnostic mode will output extra logging while export runs")
  private boolean diagnosticMode = false;
  @Option(name = "-ignoreSSLValidationExceptions", usage = "Ignore SSL validation")
  private boolean ignoreSSLValidationExceptions = false;
  @Option(name = "-clean", usage = "Delete the previous export database if one exists.")
  private boolean clean = false;
  @Option(name = "-fetchWebdavFiles", usage = "Attempt to fetch content from webdav.")
  private boolean fetchWebdavFiles = false;
  @Option(name = "-collectAttachmentFileSizes", usage = "For each list item attachment, collection the http headers. This is needed if " +
      "you want to total up the attachment file types and file size into the total. However, it will make the export much slower if there " +
      "are a lot of list item attachments.")
  private boolean collectAttachmentFileSizes = false;
  /**
   * export() rejects values outside [1, 5000] before any config is built, so 0 or 5001 fail the
   * run with a plain Exception.
   */
  @Option(name = "-apiQueryRowLimit", usage = "The number of results that the api can return at the same time. Max 5000")
  private int apiQueryRowLimit = 5000;
  /**
   * Checked against [1, 2000] in export(), right after apiQueryRowLimit.
   */
  @Option(name = "-changeApiQueryRowLimit", usage = "The number of results that the changes api can return at the same time. Max 2000")
  private int changeApiQueryRowLimit = 2000;
  @Option(name = "-changesFrom", usage = "For debugging purposes, you can specify a 'from' UTC timestamp to test an incremental crawl " +
      "from that time.")
  private String changesFrom;
  @Option(name = "-fba", usage = "Do forms based authentication")
  private boolean fba = false;
  /**
   * Has no usage text. The boxed Integer stays null unless given, and toCommandLineArgs leaves
   * null fields out of the child's arguments.
   */
  @Option(name = "-siteCollectionDeletionThreshold")
  private Integer siteCollectionDeletionThreshold;
  @Option(name = "-jsAuthConfigJson", usage = "Config file that contains the js auth config.")
  private String jsAuthConfigJson;
  @Option(name = "-jsAuthLoginUrl", usage = "JS auth login url when js auth config is used.")
  private String jsAuthLoginUrl;
  @Option(name = "-jsAuthSeleniumUrl", usage = "When doing JS web driver auth, use this selenium URL.")
  private String jsAuthSeleniumUrl;
  /**
   * Hidden option, so the parser accepts this argument without listing it in the usage output.
   */
  @SuppressWarnings({"FieldCanBeLocal", "unused"})
  @Option(name = "-$jacocoData", hidden = true)
  private String jacocoData;
  /**
   * Marked required, so a parsed run must supply it even though the field has a random UUID
   * default. The default only matters when the object is configured through setters, as on the
   * launcher side, which then serializes it as -batchId.
   */
  @Option(name = "-batchId", usage = "Batch ID of the crawl", required = true)
  private String batchId = UUID.randomUUID().toString();

  /**
   * Child JVM started by run(Path, Path, String). It stays null until then, and both close() and
   * waitForProcessToComplete read it.
   */
  private Process process;
  /**
   * binaryPath and logPath are recorded so waitForProcessToComplete can name the jar and find the
   * error dump; processArgs holds the full command for the timeout and abort log messages.
   */
  private Path binaryPath;
  private Path logPath;
  private List<String> processArgs;
  /**
   * Built by export() or supplied through setConfig(). run() dereferences it, so it must be set
   * before run() is called.
   */
  private SharepointConfig config;
  /**
   * The exception run() caught, if any, so export() can fail the child process with it.
   */
  private Exception fatalError;

  /**
   * Child-process entry point. A single argument is taken as the path of an args file with one
   * token per line, which is how run(Path, Path, String) passes options; any other argument count
   * is parsed directly as command-line tokens.
   */
  public static void main(String[] args) throws Exception {

    SharepointExporterMain sharepointExporterMain = new SharepointExporterMain();

    try {
      final CmdLineParser parser = new CmdLineParser(sharepointExporterMain);
      try {
        if (args.length == 1) {
          File argsFile = new File(args[0]);
          // deleteOnExit covers the case where parsing throws before deleteQuietly runs, so the
          // args file does not outlive the JVM.
          argsFile.deleteOnExit();
          parser.parseArgument(FileUtils.readLines(argsFile, "UTF-8"));
          FileUtils.deleteQuietly(argsFile);
        } else {
          parser.parseArgument(args);
        }
      } catch (CmdLineException e) {
        // Usage and the parser message go to standard output, which the launcher's reader thread
        // copies into its own log.
        parser.printUsage(System.out);
        System.out.println(e.getLocalizedMessage());
        throw e;
      }
      // run export
      sharepointExporterMain.export();
    } catch (Exception e) {
      logger.error("Experienced an error when trying to run sharepoint exporter", e);
      // logDir comes from the -DlogDir property the launcher sets. A blank or nonexistent
      // directory falls back to the working directory, which the launcher sets to the jar's
      // folder.
      String logDir = System.getProperty("logDir");
      if (StringUtils.isBlank(logDir) || !new File(logDir).exists()) {
        logDir = ".";
      }
      File errorLogFile = getExceptionDumpFile(sharepointExporterMain, logDir);
      // This stack trace is what waitForProcessToComplete reads back and puts into its exception
      // message on a non-zero exit.
      FileUtils.writeStringToFile(errorLogFile, ExceptionUtils.getStackTrace(e), StandardCharsets.UTF_8);
      logger.info("Wrote exception error to {}", errorLogFile.getAbsolutePath());
      // Rethrowing from main ends the JVM with a non-zero exit code, which is the signal the
      // launcher checks for failure.
      throw e;
    }
  }

  /**
   * Resolves the dump file inside logDir. The child writes it here and the launcher reads it, both
   * building the name through getExceptionDumpFileName.
   */
  private static File getExceptionDumpFile(SharepointExporterMain sharepointExporterMain, String logDir) {
    String exceptionDumpFile = getExceptionDumpFileName(sharepointExporterMain);
    return new File(logDir, exceptionDumpFile);
  }

  private static String getExceptionDumpFileName(SharepointExporterMain sharepointExporterMain) {
    // The name is keyed on the datasourceId system property: with -DdatasourceId=ds1 it is
    // sp-export_lw_error_ds1.log, and an unset property puts the text null into the name.
    return "sp-export_lw_error_" + System.getProperty("datasourceId") + ".log";
  }

  /**
   * Validates the options, resolves credentials, assembles the SharepointConfig into the config
   * field and logs it masked. It then calls run() and rethrows any failure run() recorded. It
   * throws before run() if a row limit is out of range or no password can be obtained.
   */
  private void export() throws Exception {
    if (apiQueryRowLimit < 1 || apiQueryRowLimit > 5000) {
      throw new Exception("apiQueryRowLimit must be [1, 5000]");
    }
    if(changeApiQueryRowLimit < 1 || changeApiQueryRowLimit > 2000) {
      throw new Exception("changesApiQueryRowLimit must be [1, 2000]");
    }
    // Blank counts as missing, so a whitespace-only password is replaced by SP_PWD, which may
    // itself be unset and leave null.
    if (StringUtils.isBlank(sharepointPassword)) {
      sharepointPassword = System.getenv("SP_PWD");
    }
    if (StringUtils.isBlank(appAuthPfxPassword)) {
      appAuthPfxPassword = System.getenv("APP_PFX_PWD");
    }
    // The prompt happens only when no password was found and no app client ID was given, since app
    // auth does not need a user password.
    if (StringUtils.isBlank(sharepointPassword) && StringUtils.isEmpty(appAuthClientId)) {
      Console console = System.console();
      // System.console() is null when the JVM has no terminal attached, as in a child started by
      // ProcessBuilder, so the run aborts here instead of blocking on input.
      if (console == null) {
        System.out.println("Couldn't get Console instance to get password");
        throw new SharepointRuntimeException("No password was specified. Aborting...");
      }
      char[] passwordArray = console.readPassword("Enter sharepoint password: ");
      sharepointPassword = new String(passwordArray);
    }

    // Maps each lowercased web application URL to the set of server-relative paths of its start
    // links; the set drops duplicate paths.
    final Map<String, Set<String>> startLinkMap = Maps.newHashMap();
    for (String startLink : startLinks) {
      String webApplicationUrl = StringUtils.lowerCase(SharepointUtil.getWebApplicationUrl(startLink));
      if (!StringUtils.startsWith(webApplicationUrl, "http")) {
        continue; // purposely skipping invalid urls
      }
      // putIfAbsent keeps any set already created for a web application, so several links to one
      // application build up in one set.
      startLinkMap.putIfAbsent(webApplicationUrl, Sets.newHashSet());
      String serverRelativePath = SharepointUtil.removeWebApplicationUrl(startLink);
      // An empty relative path means the link is the web application root, and it is recorded as
      // "/".
      startLinkMap.get(webApplicationUrl).add("".equals(serverRelativePath) ? "/" : serverRelativePath);
    }

    // Each map entry becomes a WebApplicationConfig carrying the same four filter sets, and the
    // first element of the resulting list is set as webApplication. If every start link was
    // skipped the list is empty and get(0) throws IndexOutOfBoundsException.
    Builder<SharepointConfig.Properties> sharepointConfigPropertiesBuilder =
        Builder.create(SharepointConfig.Properties.class)
            .set(SharepointConfig.Properties::webApplication,
                startLinkMap.entrySet().stream().map(sle ->
                    Builder.create(WebApplicationConfig.class)
                        .set(WebApplicationConfig::webApplicationUrl, sle.getKey())
                        .set(WebApplicationConfig::fetchSiteCollections, fetchSiteCollections)
                        .set(WebApplicationConfig::siteCollections, fetchSiteCollections ? Collections.emptySet() : sle.getValue())
                        .set(WebApplicationConfig::excludedFileExtensions,
                            exclusiveFileExtensions.stream().collect(Collectors.toSet()))
                        .set(WebApplicationConfig::includedFileExtensions,
                            inclusiveFileExtensions.stream().collect(Collectors.toSet()))
                        .set(WebApplicationConfig::exclusiveRegexes,
                            exclusiveRegexs.stream().collect(Collectors.toSet()))
                        .set(WebApplicationConfig::inclusiveRegexes,
                            inclusiveRegexs.stream().collect(Collectors.toSet())).get())
                    .collect(Collectors.toList()).get(0))
            .set(SharepointConfig.Properties::apiQueryRowLimit, apiQueryRowLimit)
            .set(SharepointConfig.Properties::changeApiQueryRowLimit, changeApiQueryRowLimit)
            .set(SharepointConfig.Properties::fetchRetryProperties, Builder.create(RetryConfig.Properties.class)
                .set(RetryConfig.Properties::maxRetries, retryAttempts)
                .set(RetryConfig.Properties::maxTimeLimitMs, retryMaxWaitMs)
                .set(RetryConfig.Properties::delayMs, retryBackoffDelayMs)
                .set(RetryConfig.Properties::maxDelayTimeMs, retryBackoffMaxDelayMs)
                .set(RetryConfig.Properties::delayFactor, retryBackoffFactor)
                .get())
            .set(SharepointConfig.Properties::sizeLimitProperties, Builder.create(SizeLimitConfig.Properties.class)
                .set(SizeLimitConfig.Properties::minSizeBytes, minFileSize)
                .set(SizeLimitConfig.Properties::maxSizeBytes, maxFileSize).get())
            .set(SharepointConfig.Properties::connections, Builder.create(SharepointHttpClientConfig.Properties.class)
                .set(SharepointHttpClientConfig.Properties::ignoreSSLValidationExceptions, ignoreSSLValidationExceptions)
                .get())
            .set(SharepointConfig.Properties::proxyProperties, Builder.create(ProxyConfig.Properties.class)
                .set(ProxyConfig.Properties::url, proxyUrl)
                .set(ProxyConfig.Properties::username, proxyUsername)
                .set(ProxyConfig.Properties::password, proxyPassword)
                .get());
    // Online mode gets the account, app auth, session and JS auth settings, and the else branch
    // gets the NTLM user, password and domain, so only one auth block is filled in.
    if (sharepointOnline) {
      sharepointConfigPropertiesBuilder.set(SharepointConfig.Properties::sharepointOnlineAuthProperties,
          Builder.create(SharepointOnlineAuthConfig.Properties.class)
              .set(SharepointOnlineAuthConfig.Properties::account, sharepointUsername)
              .set(SharepointOnlineAuthConfig.Properties::password, sharepointPassword)
              .set(SharepointOnlineAuthConfig.Properties::appAuthClientId, appAuthClientId)
              .set(SharepointOnlineAuthConfig.Properties::userAgent, userAgent)
              .set(SharepointOnlineAuthConfig.Properties::appAuthPkcs12KeystoreBase64String, appAuthPfx)
              .set(SharepointOnlineAuthConfig.Properties::appAuthPkcs12KeystorePassword, appAuthPfxPassword)
              .set(SharepointOnlineAuthConfig.Properties::appAuthClientSecret, appAuthClientSecret)
              .set(SharepointOnlineAuthConfig.Properties::appAuthRefreshToken, appAuthRefreshToken)
              .set(SharepointOnlineAuthConfig.Properties::appAuthTenant, appAuthTenant)
              .set(SharepointOnlineAuthConfig.Properties::appAuthAzureLoginEndpoint, appAuthLoginEndpoint)
              .set(SharepointOnlineAuthConfig.Properties::sessionExpirationMs, sessionExpirationMs)
              .set(SharepointOnlineAuthConfig.Properties::jsAuthConfigJson, jsAuthConfigJson)
              .set(SharepointOnlineAuthConfig.Properties::jsAuthLoginUrl, jsAuthLoginUrl)
              .set(SharepointOnlineAuthConfig.Properties::jsAuthSeleniumUrl, jsAuthSeleniumUrl)
              .get());
    } else {
      sharepointConfigPropertiesBuilder.set(SharepointConfig.Properties::ntlmProperties, Builder.create(SharepointNTLMConfig.Properties.class)
          .set(NTLMConfig.Properties::user, sharepointUsername)
          .set(NTLMConfig.Properties::password, sharepointPassword)
          .set(NTLMConfig.Properties::domain, domain)
          .get());
    }

    // The datasource ID comes from the -DdatasourceId system property, not from an option.
    config = Builder.create(SharepointConfig.class)
        .set(ConnectorConfig::id, System.getProperty("datasourceId"))
        .set(ConnectorConfig::diagnosticLogging, diagnosticMode)
        .set(SharepointConfig::parserId, "default")
        .set(SharepointConfig::properties, sharepointConfigPropertiesBuilder.get())
        .get();

    // toString may include secrets, so each non-blank secret value is replaced by the marker in
    // this logged copy only; config itself keeps the real values.
    String configStr = config.toString();
    // The blank checks matter: String.replace with an empty target would insert the marker between
    // every character, and a null target would throw NullPointerException.
    if (StringUtils.isNotBlank(sharepointPassword)) {
      configStr = configStr.replace(sharepointPassword, XX_REDACTED_XX);
    }
    if (StringUtils.isNotBlank(appAuthPfx)) {
      configStr = configStr.replace(appAuthPfx, XX_REDACTED_XX);
    }
    if (StringUtils.isNotBlank(appAuthPfxPassword)) {
      configStr = configStr.replace(appAuthPfxPassword, XX_REDACTED_XX);
    }
    if (StringUtils.isNotBlank(appAuthClientId)) {
      configStr = configStr.replace(appAuthClientId, XX_REDACTED_XX);
    }
    if (StringUtils.isNotBlank(appAuthClientSecret)) {
      configStr = configStr.replace(appAuthClientSecret, XX_REDACTED_XX);
    }
    if (StringUtils.isNotBlank(appAuthRefreshToken)) {
      configStr = configStr.replace(appAuthRefreshToken, XX_REDACTED_XX);
    }
    if (StringUtils.isNotBlank(proxyPassword)) {
      configStr = configStr.replace(proxyPassword, XX_REDACTED_XX);
    }
    logger.info("Sharepoint configuration to be used: {}", configStr);

    // run() cannot throw checked exceptions, so it stores the failure in fatalError. Rethrowing it
    // here makes main write the dump file and exit non-zero.
    run();
    if (fatalError != null) {
      throw fatalError;
    }
  }

  /**
   * Runs the export on the current thread using config. Any exception is logged, recorded with
   * FatalErrors under the config id and kept in fatalError instead of being thrown.
   */
  @Override
  public void run() {
    try {
      // The MDC values tag every log line of this thread with the batch and datasource IDs. The
      // finally block removes them so a reused thread does not carry them into later work.
      MDC.put("jobRunId", getBatchId());
      MDC.put("datasourceId", config.id());

      logger.info("\n" +
          " __             __   ___  __   __         ___     ___      __   __   __  ___  ___  __  \n" +
          "/__` |__|  /\\  |__) |__  |__) /  \\ | |\\ |  |     |__  \\_/ |__) /  \\ |__)  |  |__  |__) \n" +
          ".__/ |  | /~~\\ |  \\ |___ |    \\__/ | | \\|  |     |___ / \\ |    \\__/ |  \\  |  |___ |  \\ \n" +
          "                                                                                       ");
      // The stats object goes to the client here and to the exporter through setStats, so both
      // update one instance.
      SharepointClient sharepointClient = SharepointHttpClient.buildSharepointClient(config, stats);
      // Passing this gives the exporter the object whose getters expose the parsed options.
      // try-with-resources closes the exporter even when export() throws, before the outer catch
      // records the error.
      try (SharepointExporter exporter = new SharepointExporter(config.id(), config, sharepointClient, this)) {
        exporter.setStats(stats);
        final Map<String, String> exportResult = exporter.export();
        // A null result skips the summary, and the pretty-printed JSON is built only when info
        // logging is enabled.
        if (exportResult != null && logger.isInfoEnabled()) {
          logger.info("Export complete\n{}", new GsonBuilder().setPrettyPrinting().create().toJson(exportResult));
        }
      }
    } catch (Exception e) {
      logger.error("Fatal error from sharepoint exporter", e);
      FatalErrors.putFatalError(config.id(), e);
      fatalError = e;
    } finally {
      MDC.remove("datasourceId");
      MDC.remove("jobRunId");
    }
  }

  /**
   * Fluent setters return this so a launcher can chain its configuration. The values set through
   * them are what toCommandLineArgs serializes for the child.
   */
  public SharepointExporterMain setStartLinks(List<String> startLinks) {
    this.startLinks = startLinks;
    return this;
  }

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

  /**
   * This value is not serialized into the args file; run(Path, Path, String) passes it to the
   * child as SP_PWD instead.
   */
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

  public String getAclZkHosts() {
    return aclZkHosts;
  }

  public SharepointExporterMain setAclZkHosts(String aclZkHosts) {
    this.aclZkHosts = aclZkHosts;
    return this;
  }

  public String getAclZkChroot() {
    return aclZkChroot;
  }

  public SharepointExporterMain setAclZkChroot(String aclZkChroot) {
    this.aclZkChroot = aclZkChroot;
    return this;
  }

  public int getZkConnectTimeout() {
    return zkConnectTimeout;
  }

  public SharepointExporterMain setZkConnectTimeout(int zkConnectTimeout) {
    this.zkConnectTimeout = zkConnectTimeout;
    return this;
  }

  public int getZkSocketTimeout() {
    return zkSocketTimeout;
  }

  public SharepointExporterMain setZkSocketTimeout(int zkSocketTimeout) {
    this.zkSocketTimeout = zkSocketTimeout;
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

  public List<String> getIncludedListBaseTypes() {
    return includedListBaseTypes;
  }

  public SharepointExporterMain setIncludedListBaseTypes(List<String> includedListBaseTypes) {
    this.includedListBaseTypes = includedListBaseTypes;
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

  /**
   * The [1, 5000] range check runs only in export(), not in this setter.
   */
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

  /**
   * The proxy, change row limit, online and fba setters return void, so they cannot be chained
   * like the others.
   */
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

  /**
   * The [1, 2000] range is enforced only in export().
   */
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
    return fba;
  }

  public void setFba(boolean fba) {
    this.fba = fba;
  }

  public Integer getSiteCollectionDeletionThreshold() {
    return siteCollectionDeletionThreshold;
  }

  /**
   * Serialized as -siteCollectionDeletionThreshold only when non-null, because toCommandLineArgs
   * skips null fields.
   */
  public SharepointExporterMain setSiteCollectionDeletionThreshold(Integer siteCollectionDeletionThreshold) {
    this.siteCollectionDeletionThreshold = siteCollectionDeletionThreshold;
    return this;
  }

  /**
   * Reflects over every declared field and turns each non-null value into child arguments, relying
   * on each option name being "-" plus the field name. Runtime state and the SharePoint password
   * are excluded by name. The result is written to the args file, one token per line.
   */
  public List<String> toCommandLineArgs() {
    final List<String> resList = new ArrayList<>();
    Arrays.stream(SharepointExporterMain.class.getDeclaredFields()).forEach(f -> {
      try {
        // This exclusion list has to follow the fields: a new field that is not an option and is
        // not listed here would be emitted as an unknown option, and args4j would reject it when
        // the child parses.
        if (f.getName().equals("sharepointPassword") || f.getName().equals("logger") || f.getName().equals("binaryPath") || f.getName().equals("process") || f.getName().equals("processArgs") || f.getName().equals("XX_REDACTED_XX") || f.getName().equals("logPath")
            || f.getName().equals("stats") || f.getName().equals("config") || f.getName().equals("fatalError")) {
          return;
        }
        final Object res = f.get(this);
        if (res != null) {
          // Lists become one flag per element, using the field name minus its last character:
          // inclusiveRegexs holding "a" and "b" gives -inclusiveRegex a -inclusiveRegex b. An
          // empty list adds nothing.
          if (res instanceof List) {
            List list = (List) res;
            for (Object next : list) {
              resList.add("-" + f.getName().substring(0, f.getName().length() - 1));
              resList.add(String.valueOf(next));
            }
          } else if (res instanceof Boolean) {
            // Booleans are bare flags, emitted only when true, because false is each flag's
            // default.
            if (Boolean.TRUE.equals(res)) {
              resList.add("-" + f.getName());
            }
          } else {
            // Other values are emitted as the flag followed by String.valueOf(value). For example
            // retryBackoffFactor 1.2 gives -retryBackoffFactor 1.2, and primitives such as
            // maxItems are never null, so they are always written.
            resList.add("-" + f.getName());
            resList.add(String.valueOf(res));
          }
        }
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    });
    return resList;
  }

  /**
   * Launcher side: starts the exporter jar at binaryPath in a new JVM and returns right after
   * starting it; callers then use waitForProcessToComplete and close(). Throws IOException if the
   * jar does not exist.
   */
  public void run(Path binaryPath, Path logPath, String datasourceId) throws IOException {
    this.binaryPath = binaryPath;
    this.logPath = logPath;
    if (!Files.exists(binaryPath)) {
      throw new IOException("Cannot find export jar " + binaryPath.toAbsolutePath());
    }
    final Path binaryParentDir = binaryPath.toAbsolutePath().getParent();
    processArgs = new ArrayList<>();
    // The child runs on the same Java installation as the current JVM.
    processArgs.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    String debugPort = System.getProperty("sharepoint.exporter.debug.port");
    // A numeric sharepoint.exporter.debug.port property adds a JDWP agent that listens on that
    // port without suspending the child. An absent or non-numeric value adds nothing.
    if (StringUtils.isNumeric(debugPort)) {
      processArgs.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + debugPort);
    }
    // Goes three levels above logPath: /opt/app/var/log/connectors/sp gives
    // /opt/app/var/crash/sharepoint-exporter. mkdir creates only the last level, and a failure is
    // only logged; the heap dump path is passed regardless.
    final File crashDir = Paths.get(logPath.toAbsolutePath().toString(), "..", "..", "..", "crash", "sharepoint-exporter").toFile();
    if (!crashDir.exists() && !crashDir.mkdir()) {
      logger.error("Could not create the crash directory {}", crashDir.getAbsolutePath());
    }
    processArgs.add("-XX:+HeapDumpOnOutOfMemoryError");
    // getCanonicalPath collapses the ".." segments before they go into the JVM option.
    processArgs.add("-XX:HeapDumpPath=" + crashDir.getCanonicalPath());
    processArgs.add("-Dfile.encoding=UTF-8");
    // The child's main and getExceptionDumpFileName read these two as the datasourceId and logDir
    // system properties.
    processArgs.add("-DdatasourceId=" + datasourceId);
    processArgs.add("-DlogDir=" + logPath.toAbsolutePath());
    processArgs.add("-jar");
    processArgs.add(binaryPath.toAbsolutePath().toString());
    // The options go through a temporary file instead of the command line, which keeps them out of
    // the process argument list; the child deletes the file after parsing.
    final File argsFile = Files.createTempFile("spexport-args-", ".properties").toFile();
    final List<String> commandLineArgs = toCommandLineArgs();
    FileUtils.writeLines(argsFile, "UTF-8", commandLineArgs);
    // Must be the last argument, because main treats a single program argument as the args file
    // path.
    processArgs.add(argsFile.getCanonicalPath());
    ProcessBuilder processBuilder = new ProcessBuilder(processArgs.toArray(new String[0]));
    if (StringUtils.isNotBlank(sharepointPassword)) {
      // The password goes in an env variable rather than the arguments, so it is not exposed in logs.
      processBuilder.environment().put("SP_PWD", sharepointPassword);
    }
    // The child's working directory is the jar's folder, which is also main's fallback location
    // for the error dump.
    processBuilder.directory(binaryParentDir.toFile());
    // Drops the last element, the args file path, and logs the file's contents in its place with
    // secrets masked.
    String argsForProgram = StringUtils.join(processArgs.subList(0, processArgs.size() - 1), " ");
    String commandLineArgsString = StringUtils.join(commandLineArgs, " ");

    // StringUtils.replace returns the text unchanged when the search string is null or empty, so
    // unset secrets need no guard here.
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthPfxPassword, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthPfx, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthClientId, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthClientSecret, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, appAuthRefreshToken, XX_REDACTED_XX);
    commandLineArgsString = StringUtils.replace(commandLineArgsString, proxyPassword, XX_REDACTED_XX);
    logger.info("Running Sharepoint export utility program {} {}", argsForProgram, commandLineArgsString);

    // Both output streams are drained in the background, otherwise the child could block once an
    // OS pipe buffer fills.
    process = processBuilder.start();
    inheritIO(process.getInputStream());
    inheritIO(process.getErrorStream());
  }

  /**
   * Polls the child every 5 seconds until it exits, the time limit passes or isAborted returns
   * true. It returns true on exit code 0 and false after a timeout or abort, both of which kill
   * the child forcibly. It throws on a non-zero exit or an interruption, and requires run(Path,
   * Path, String) to have started the process.
   */
  public boolean waitForProcessToComplete(Supplier<Boolean> isAborted, long maxToWaitMs) throws Exception {
    try {
      // The deadline is only checked between 5-second waits, so the child can run up to about 5
      // seconds past maxToWaitMs: with 12000 the polls end near 5000, 10000 and 15000 ms, and the
      // kill happens on the third.
      final long mustCompleteBy = System.currentTimeMillis() + maxToWaitMs;
      while (true) {
        final boolean isCompleted = process.waitFor(5, TimeUnit.SECONDS);
        if (isCompleted) {
          if (process.exitValue() != 0) {
            // Exit code is not 0, read the error trace output, then throw exception
            final File errorLogFile = getExceptionDumpFile(this, logPath.toAbsolutePath().toString());
            String errorLogContents = "(no error log)";
            if (errorLogFile.exists()) {
              errorLogContents = FileUtils.readFileToString(errorLogFile, StandardCharsets.UTF_8);
            }
            // The message carries the child's full stack trace, so the caller sees the root cause
            // without opening the log directory.
            throw new Exception("Non-zero exit code from " + binaryPath + " - Error: " + errorLogContents);
          }
          // Completed gracefully without issue
          break;
        }
        if (System.currentTimeMillis() >= mustCompleteBy) {
          // Hit the time limit
          process.destroyForcibly();
          // The full command, including the args file path, identifies which run timed out.
          logger.error("SharePoint export process {} {} timed out after {} ms.", binaryPath,
              StringUtils.join(processArgs, " "), maxToWaitMs);
          return false;
        }
        // Abort is checked after the deadline, so a run that is both late and aborted is logged as
        // a timeout.
        if (isAborted.get()) {
          process.destroyForcibly();
          logger.warn(String.format("Sharepoint export process %s %s was aborted.", binaryPath, StringUtils.join(processArgs, " ")));
          return false;
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers further up the stack still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new Exception("Interrupted", e);
    }
    return true;
  }

  /**
   * Starts one thread per stream that copies each line to this class's logger at info level. The
   * thread ends when the stream reaches end of input.
   */
  private void inheritIO(final InputStream src) {
    new Thread(() -> {
      Scanner sc = new Scanner(src);
      while (sc.hasNextLine()) {
        String nextLine = sc.nextLine();
        logger.info(nextLine);
      }
    }).start();
  }

  @Override
  public void close() {
    // Only a live process is killed, so calling close() before run(Path, Path, String) or after
    // the child has exited does nothing.
    if (this.process != null && this.process.isAlive()) {
      this.process.destroyForcibly();
    }
  }

  /**
   * Lets run() be called without export(), which otherwise builds config itself.
   */
  public SharepointExporterMain setConfig(SharepointConfig config) {
    this.config = config;
    return this;
  }

  /**
   * This is the same instance run() passes to the client and the exporter, so it reflects their
   * updates during and after a run.
   */
  public SharepointExportStats getStats() {
    return stats;
  }

  /**
   * run() puts this value into the MDC as jobRunId.
   */
  public String getBatchId() {
    return batchId;
  }

  public String getJsAuthConfigJson() {
    return jsAuthConfigJson;
  }

  public SharepointExporterMain setJsAuthConfigJson(String jsAuthConfigJson) {
    this.jsAuthConfigJson = jsAuthConfigJson;
    return this;
  }

  public String getJsAuthLoginUrl() {
    return jsAuthLoginUrl;
  }

  public SharepointExporterMain setJsAuthLoginUrl(String jsAuthLoginUrl) {
    this.jsAuthLoginUrl = jsAuthLoginUrl;
    return this;
  }

  public String getJsAuthSeleniumUrl() {
    return jsAuthSeleniumUrl;
  }

  public SharepointExporterMain setJsAuthSeleniumUrl(String jsAuthSeleniumUrl) {
    this.jsAuthSeleniumUrl = jsAuthSeleniumUrl;
    return this;
  }

  /**
   * Sets batchId, which run() logs as jobRunId and toCommandLineArgs emits as -batchId for the
   * child.
   */
  public void setBatchId(String jobRunId) {
    this.batchId = jobRunId;
  }
}
