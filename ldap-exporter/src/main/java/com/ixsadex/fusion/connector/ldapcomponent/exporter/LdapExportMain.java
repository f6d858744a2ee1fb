/*
 * Runs an LDAP export from the command line: args4j fills the annotated fields, then export()
 * either logs one user's or group's group memberships, or feeds an LdapExporter into a Solr or log
 * indexer, optionally followed by Azure group indexing. The same object can instead start that
 * export in a child JVM. run() turns the fields back into arguments through toCommandLineArgs(),
 * passes secrets through environment variables and forwards the child's output to this logger.
 * After run(), waitForProcessToComplete() polls the child until it exits, times out or is aborted,
 * and close() kills it if it is still running.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.GsonBuilder;
import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.ldapcomponent.LdapObjectIdentifier;
import com.ixsadex.fusion.connector.ldapcomponent.config.LDAPConfig;
import com.ixsadex.fusion.connector.ldapcomponent.exporter.azure.AzureGroupIndexer;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.schema.Builder;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * The LdapExport command line tool.
 */
public class LdapExportMain {
  /**
   * Also used by the output-forwarding threads in inheritIO, so the child's lines appear in this
   * log.
   */
  private static final Logger logger = LogManager.getLogger(LdapExportMain.class);

  /**
   * Each scalar option name equals its field name, which toCommandLineArgs() relies on to rebuild
   * arguments by reflection; renaming a field without its option, or the reverse, breaks run().
   */
  @Option(name = "-userPrincipal", usage = "Ldap principal to log in as", required = true)
  private String userPrincipal;

  /**
   * Omitted from toCommandLineArgs(); when blank, export() falls back to the LDAP_PWD environment
   * variable and then to a console prompt.
   */
  @Option(name = "-password", usage = "Ldap password")
  private String password;

  /**
   * Expected as DOMAIN\name; export() splits it on the backslash, and a value without one fails at
   * index 1 with ArrayIndexOutOfBoundsException. It takes priority over searchGroup when both are
   * set.
   */
  @Option(name = "-searchUser", usage = "What user are you searching for in \"netbiosDomain\\samAccountName\" format")
  private String searchUser;

  @Option(name = "-searchGroup", usage = "What group are you searching for in either \"netbiosDomain\\samAccountName\" format or DN format.")
  private String searchGroup;

  @Option(name = "-host", usage = "Ldap host", required = true)
  private String host;

  /**
   * 389 and 3268 are the standard LDAP and Active Directory global catalog ports; both are copied
   * into the LDAPConfig unchanged.
   */
  @Option(name = "-port", usage = "Ldap port")
  private int port = 389;

  @Option(name = "-globalCatalogPort", usage = "Ldap global catalog port")
  private int globalCatalogPort = 3268;

  /**
   * This flag and doNotFollowReferrals are negated by getLdapConnectionConfig(), so the default
   * false means the global catalog is used and referrals are followed.
   */
  @Option(name = "-doNotUseGlobalCatalog", usage = "Do not use the global catalog for ldap queries")
  private boolean doNotUseGlobalCatalog = false;

  @Option(name = "-doNotFollowReferrals", usage = "Do Not Follow referrals")
  private boolean doNotFollowReferrals = false;

  /**
   * Besides being the LDAP base DN, this is passed as the first argument to both Solr indexers.
   */
  @Option(name = "-base", usage = "Ldap search base DN", required = true)
  private String base;

  @Option(name = "-userBase", usage = "Ldap search user base DN")
  private String userBase;

  @Option(name = "-groupBase", usage = "Ldap search group base DN")
  private String groupBase;

  @Option(name = "-userFilter", usage = "The ldap filter to use when querying users.")
  private String userFilter;

  @Option(name = "-groupFilter", usage = "The ldap filter to use when querying groups.")
  private String groupFilter;

  @Option(name = "-adNetbiosDomain", usage = "Use this active directory netbios domain. If not specified, the " +
      "CN=Partitions,CN=Configuration,{dn} will be used to dynamically look up the netbios domain.")
  private String adNetbiosDomain;

  @Option(name = "-ldaps", usage = "Use Ldaps protocol")
  private boolean ldaps = false;

  @Option(name = "-readGroupType", usage = "Ldap group type")
  private String readGroupType = "TOKEN_GROUPS";

  @Option(name = "-connectTimeout", usage = "Ldap connect timeout")
  private int connectTimeout = 500000;

  @Option(name = "-readTimeout", usage = "Ldap read timeout")
  private int readTimeout = 500000;

  /**
   * Required by the parser, but read only by the Solr and Azure indexers.
   */
  @Option(name = "-datasourceId", usage = "Datasource ID", required = true)
  private String datasourceId;

  /**
   * Handed to LdapExporter, so it affects only the full export path, not the user or group
   * lookups.
   */
  @Option(name = "-numThreads", usage = "Number of threads to fetch user group membership " +
      "of when listing entire active directory user group memberships.")
  private int numThreads = 5;

  @Option(name = "-exportToSolr", usage = "Export to Solr")
  private boolean exportToSolr = false;

  /**
   * Only reaches the Solr indexers, so it has no effect unless exportToSolr is set.
   */
  @Option(name = "-clean", usage = "Clean LDAP entries from solr prior to exporting.")
  private boolean clean = false;

  /**
   * solrZkHosts, solrZkChroot and solrCollection must all be non-blank when exportToSolr is set,
   * or export() exits with status 1 before building any indexer.
   */
  @Option(name = "-solrZkHosts", usage = "Solr ZK Hosts")
  private String solrZkHosts;

  @Option(name = "-solrZkChroot", usage = "Solr ZK Chroot")
  private String solrZkChroot;

  @Option(name = "-solrCollection", usage = "What Solr collection should the tool index the values")
  private String solrCollection;

  /**
   * Passed to both Solr indexers and to AzureGroupIndexer.
   */
  @Option(name = "-aclCommitAfter", usage = "The commitAfter in milliseconds for when to commit to the the access control solr collection.")
  private int aclCommitAfter = 30000;

  /**
   * The five retry options are copied into a RetryConfig.Properties in export(); only the full
   * export path uses them.
   */
  @Option(name = "-retryAttempts", usage = "Max number of times to retry a call that is deemed retryable")
  private int retryAttempts = 1;

  @Option(name = "-retryMaxWaitMs", usage = "Max amount of time to allow retries to occur in total before giving up")
  private long retryMaxWaitMs = 60000;

  @Option(name = "-retryBackoffDelayMs", usage = "The backoff delay in the backoff algorithm")
  private long retryBackoffDelayMs = 1000;

  @Option(name = "-retryBackoffMaxDelayMs", usage = "The backoff maximum delay in the backoff algorithm")
  private long retryBackoffMaxDelayMs = 150000;

  @Option(name = "-retryBackoffFactor", usage = "The backoff factor in the backoff algorithm")
  private double retryBackoffFactor = 2;

  /**
   * export() exits with status 1 when either page size is outside [0, 500], e.g. 501 or -1; 500 is
   * the largest value accepted.
   */
  @Option(name = "-pageSizeFullCrawls", usage = "The number of ldap records to return in each page of results returned from the LDAP server" +
      "during full crawls.")
  private int pageSizeFullCrawls = 500;

  @Option(name = "-pageSizeIncrementalCrawls", usage = "The number of ldap records to return in each page of results returned from the LDAP server" +
      "during incremental crawls.")
  private int pageSizeIncrementalCrawls = 500;

  /**
   * Passed to whichever indexer export() builds, including the log indexer.
   */
  @Option(name = "-lastUpdated", usage = "Set this to an crawl cookie (a timestamp of previous crawl) if you want to print out " +
      "incremental changes since that crawl.")
  private String lastUpdated;

  @Option(name = "-skipGroups", usage = "Skip exporting groups.")
  private boolean skipGroups = false;

  @Option(name = "-skipUsers", usage = "Skip exporting users.")
  private boolean skipUsers = false;

  /**
   * When exporting to Solr, this chooses ActiveDirectorySolrIndexer over LdapSolrIndexer; it is
   * also copied into the LDAP properties.
   */
  @Option(name = "-activeDirectory", usage = "This is an Active Directory (AD) server. AD servers are unique in several ways "
      + "that the exporter can take advantage of, most importantly it is able to incremental crawl.")
  private boolean activeDirectory = false;

  /**
   * indexSamaccountname and indexUpn reach only ActiveDirectorySolrIndexer, while userIdAttribute
   * reaches only LdapSolrIndexer and the fetched attribute set.
   */
  @Option(name = "-indexSamaccountname", usage = "Index netbios\\samaccountname user documents.")
  private boolean indexSamaccountname = false;

  @Option(name = "-indexUpn", usage = "Index userPrincipalName user documents.")
  private boolean indexUpn = false;

  /**
   * Azure groups are indexed only when exportToSolr is on and azureClientId is non-blank. Like the
   * LDAP password, the secret falls back to an environment variable and is left out of generated
   * arguments.
   */
  @Option(name = "-azureTenantId", usage = "The tenant ID for your office 365 app.")
  private String azureTenantId;

  @Option(name = "-azureClientId", usage = "The client ID of your office365 app.")
  private String azureClientId;

  @Option(name = "-azureClientSecret", usage = "The password/key for your office365 app.")
  private String azureClientSecret;

  @Option(name = "-userIdAttribute", usage = "Applicable only to OpenLDAP, this specifies the attribute that will be used to get" +
      " the User ID. CN will be used by default if not specified.")
  private String userIdAttribute;

  /**
   * List options can be repeated, one value per occurrence. toCommandLineArgs() rebuilds their
   * option name by dropping the field name's last character, so each list field must be named as
   * its option plus one trailing character, as with additionalAttributes and -additionalAttribute.
   */
  @Option(name = "-additionalAttribute", usage = "Additional attributes to index from LDAP.")
  private List<String> additionalAttributes = Lists.newArrayList();

  @Option(name = "-groupMembersAttribute", usage = "If you have an attribute in LDAP that stores 'members' " +
      "attribute that lists a Group's members, you can specify it here and it will be used during ACL graph traversal. " +
      "(Note: The Active directory 'members' attribute is automatically fetched, and you do not need to list it here).")
  private List<String> groupMembersAttributes = Lists.newArrayList();

  @Option(name = "-memberofAttribute", usage = "If you have an attribute in LDAP is a 'memberOf' " +
      "attribute that lists an LDAP User or Group's group memberships, list it here and it will be used during " +
      "ACL graph traversal. " +
      "(Note: Active directory 'memberOf' attribute is automatically fetched, and you do not need to list it here).")
  private List<String> memberofAttributes = Lists.newArrayList();

  @Option(name = "-$jacocoData", hidden = true)
  private String jacocoData;

  //
  // Following are only used when launching the export in a separate process via run()
  //
  private List<String> processArgs;
  /**
   * Set by run(). waitForProcessToComplete() dereferences it directly, so run() must be called
   * first; close() accepts null.
   */
  private Process process;
  /**
   * Used in the child's exit, timeout and abort messages.
   */
  private Path binaryPath;

  /**
   * A parse error prints the usage text to standard output and is rethrown, so only a successful
   * parse reaches export().
   */
  public static void main(String[] args) throws Exception {
    LdapExportMain ldapExport = new LdapExportMain();
    CmdLineParser parser = new CmdLineParser(ldapExport);
    try {
      parser.parseArgument(args);
    } catch (CmdLineException e) {
      parser.printUsage(System.out);
      throw e;
    }

    ldapExport.export();
  }


  /**
   * Merges the three attribute lists and userIdAttribute into one HashSet, so an attribute named
   * twice is requested only once, and the list order does not follow the inputs. Null lists, which
   * the setters allow, are skipped. Example: additional [mail], memberOf [memberOf, mail] and
   * userIdAttribute uid give the three names mail, memberOf and uid.
   */
  public LDAPConfig getLdapConnectionConfig() {
    Set<String> attrs = Sets.newHashSet();
    if (additionalAttributes != null) {
      attrs.addAll(additionalAttributes);
    }
    if (groupMembersAttributes != null) {
      attrs.addAll(groupMembersAttributes);
    }
    if (memberofAttributes != null) {
      attrs.addAll(memberofAttributes);
    }
    if (StringUtils.isNotBlank(userIdAttribute)) {
      attrs.add(userIdAttribute);
    }

    // Every connection setting goes into a Properties object stored as
    // activeDirectoryLdapSettings, whatever the server type; the activeDirectory value inside it
    // is what tells them apart.
    return Builder.create(LDAPConfig.class).set(LDAPConfig::activeDirectoryLdapSettings,
        Builder.create(LDAPConfig.Properties.class)
            .set(LDAPConfig.Properties::ldapHost, host)
            .set(LDAPConfig.Properties::activeDirectory, activeDirectory)
            .set(LDAPConfig.Properties::userPrincipal, userPrincipal)
            .set(LDAPConfig.Properties::password, password)
            .set(LDAPConfig.Properties::connectTimeout, connectTimeout)
            .set(LDAPConfig.Properties::readTimeout, readTimeout)
            .set(LDAPConfig.Properties::baseDn, base)
            .set(LDAPConfig.Properties::userBaseDn, userBase)
            .set(LDAPConfig.Properties::groupBaseDn, groupBase)
            .set(LDAPConfig.Properties::userFilter, userFilter)
            .set(LDAPConfig.Properties::groupFilter, groupFilter)
            .set(LDAPConfig.Properties::followReferrals, !doNotFollowReferrals)
            .set(LDAPConfig.Properties::ldapReadGroupType, readGroupType)
            .set(LDAPConfig.Properties::useGlobalCatalog, !doNotUseGlobalCatalog)
            .set(LDAPConfig.Properties::globalCatalogPort, globalCatalogPort)
            .set(LDAPConfig.Properties::ldapPort, port)
            .set(LDAPConfig.Properties::useLdaps, ldaps)
            .set(LDAPConfig.Properties::adNetbiosDomain, adNetbiosDomain)
            .set(LDAPConfig.Properties::additionalAttributes, new ArrayList<>(attrs))
            .get()
    ).get();
  }

  /**
   * Resolves the password and the Azure secret, validates the page sizes, then runs one of three
   * modes in priority order: searchUser, searchGroup, or the full export. System.exit(1) ends the
   * whole JVM on a missing console, an out-of-range page size or incomplete Solr settings, so a
   * caller in the same JVM does not get control back.
   */
  public void export() throws Exception {
    // These fallbacks read the same variables that run() sets for the child, so secrets reach it
    // without appearing in its arguments.
    if (StringUtils.isBlank(password)) {
      password = System.getenv("LDAP_PWD");
    }

    if (StringUtils.isBlank(azureClientSecret)) {
      azureClientSecret = System.getenv("AZURE_CLIENT_SECRET");
    }

    if (StringUtils.isBlank(password)) {
      // System.console() is null without an interactive terminal, as in a child started by run().
      // The process then exits with status 1.
      Console console = System.console();
      if (console == null) {
        System.out.println("Couldn't get Console instance");
        System.exit(1);
      }

      char passwordArray[] = console.readPassword("Enter " + userPrincipal + "'s password:");
      password = new String(passwordArray);
    }

    // This check runs after the password prompt, so an interactive user is asked for the password
    // before a bad page size is reported.
    if (pageSizeFullCrawls < 0 || pageSizeFullCrawls > 500) {
      logger.error("The pageSizeFullCrawls parameter must be [0, 500]");
      System.exit(1);
    }

    if (pageSizeIncrementalCrawls < 0 || pageSizeIncrementalCrawls > 500) {
      logger.error("The pageSizeIncrementalCrawls parameter must be [0, 500]");
      System.exit(1);
    }

    // toString() redacts both secrets, so this line does not log them.
    logger.info("Running LDAP exporter with config: {}", this);

    LDAPConfig ldapConfig = getLdapConnectionConfig();

    // The lookup modes build their own connection provider and component instead of an
    // LdapExporter, so the retry, thread and page-size options do not apply to them.
    if (StringUtils.isNotBlank(searchUser)) {
      UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
      // try-with-resources closes the component after the lookup, even if the lookup throws.
      try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
        unboundidLdapComponent.open();
        // The regex \\\\ matches one backslash, so CORP\jdoe splits into CORP and jdoe. Each group
        // found is logged as the callback receives it.
        unboundidLdapComponent.retrieveGroupsForUser(LdapObjectIdentifier.createFromDomainSam(searchUser.split("\\\\")[0], searchUser.split("\\\\")[1]), group ->{
          logger.info("  {}", group);
        });
      }
    } else if (StringUtils.isNotBlank(searchGroup)) {
      UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
      try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
        unboundidLdapComponent.open();
        // A DN (it holds "=", which no sAMAccountName may) is taken as given; else the same
        // DOMAIN\name split as -searchUser.
        unboundidLdapComponent.retrieveGroupsForLdapGroup(searchGroup.contains("=") ? LdapObjectIdentifier.createFromDn(searchGroup) :
            LdapObjectIdentifier.createFromDomainSam(searchGroup.split("\\\\")[0], searchGroup.split("\\\\")[1]), group ->{
          logger.info("  {}", group);
        });
      }
    } else {
      // Maps the command line retry names onto RetryConfig's: retryAttempts to maxRetries,
      // retryMaxWaitMs to maxTimeLimitMs, and the backoff values to delayMs, maxDelayTimeMs and
      // delayFactor.
      RetryConfig.Properties retryProperties = Builder.create(RetryConfig.Properties.class)
          .set(RetryConfig.Properties::maxRetries, retryAttempts)
          .set(RetryConfig.Properties::maxTimeLimitMs, retryMaxWaitMs)
          .set(RetryConfig.Properties::delayMs, retryBackoffDelayMs)
          .set(RetryConfig.Properties::maxDelayTimeMs, retryBackoffMaxDelayMs)
          .set(RetryConfig.Properties::delayFactor, retryBackoffFactor)
          .get();

      LdapExporter ldapExporter = new LdapExporter(ldapConfig,
          numThreads,
          pageSizeFullCrawls,
          pageSizeIncrementalCrawls,
          retryProperties);
      LdapIndexer ldapIndexer;
      // Solr with activeDirectory gives ActiveDirectorySolrIndexer, Solr without it gives
      // LdapSolrIndexer, and no Solr gives LdapLogIndexer.
      if (exportToSolr) {
        if (StringUtils.isBlank(solrZkChroot) || StringUtils.isBlank(solrCollection) || StringUtils.isBlank(solrZkHosts)) {
          logger.error("Export to solr requires parameters solrZkChroot, solrCollection, solrZkHosts");
          System.exit(1);
        }

        if (activeDirectory) {
          ldapIndexer = new ActiveDirectorySolrIndexer(base, solrZkHosts, solrZkChroot, solrCollection,
              clean, lastUpdated, datasourceId, aclCommitAfter, indexSamaccountname, indexUpn,
              additionalAttributes, groupMembersAttributes, memberofAttributes
          );
        } else {
          ldapIndexer = new LdapSolrIndexer(base, solrZkHosts, solrZkChroot, solrCollection,
              clean, lastUpdated, datasourceId, aclCommitAfter, userIdAttribute,
              additionalAttributes, groupMembersAttributes, memberofAttributes
          );
        }
      } else {
        ldapIndexer = new LdapLogIndexer(lastUpdated);
      }
      // The timing covers LDAP indexing and the optional Azure pass together.
      Stopwatch stopwatch = Stopwatch.createStarted();
      ldapIndexer.index(ldapExporter, skipUsers, skipGroups);

      // Exports Azure AAD groups
      if (exportToSolr && StringUtils.isNotBlank(azureClientId)) {
        // Reuses the same LdapExporter and Solr settings, and runs only after LDAP indexing has
        // returned.
        AzureGroupIndexer azureGroupIndexer = new AzureGroupIndexer(ldapExporter, azureTenantId, azureClientId,
            azureClientSecret, solrZkHosts, solrZkChroot, solrCollection, aclCommitAfter, datasourceId);
        azureGroupIndexer.index();
      }
      logger.info("Export took: {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
      // exportStats is a static field of LdapExporter, so the printed totals are whatever it
      // accumulated in this JVM.
      logger.info("Export result: {}", new GsonBuilder().setPrettyPrinting().create().toJson(LdapExporter.exportStats));
    }
  }


  /**
   * Setters that return this can be chained to configure an instance for run() without parsing
   * arguments.
   */
  public String getUserPrincipal() {
    return userPrincipal;
  }

  public LdapExportMain setUserPrincipal(String userPrincipal) {
    this.userPrincipal = userPrincipal;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public LdapExportMain setPassword(String password) {
    this.password = password;
    return this;
  }

  public String getSearchUser() {
    return searchUser;
  }

  public LdapExportMain setSearchUser(String searchUser) {
    this.searchUser = searchUser;
    return this;
  }

  public String getSearchGroup() {
    return searchGroup;
  }

  public LdapExportMain setSearchGroup(String searchGroup) {
    this.searchGroup = searchGroup;
    return this;
  }

  public String getHost() {
    return host;
  }

  public LdapExportMain setHost(String host) {
    this.host = host;
    return this;
  }

  public int getPort() {
    return port;
  }

  public LdapExportMain setPort(int port) {
    this.port = port;
    return this;
  }

  public int getGlobalCatalogPort() {
    return globalCatalogPort;
  }

  public LdapExportMain setGlobalCatalogPort(int globalCatalogPort) {
    this.globalCatalogPort = globalCatalogPort;
    return this;
  }

  public boolean isDoNotUseGlobalCatalog() {
    return doNotUseGlobalCatalog;
  }

  public LdapExportMain setDoNotUseGlobalCatalog(boolean doNotUseGlobalCatalog) {
    this.doNotUseGlobalCatalog = doNotUseGlobalCatalog;
    return this;
  }

  public boolean isDoNotFollowReferrals() {
    return doNotFollowReferrals;
  }

  public LdapExportMain setDoNotFollowReferrals(boolean doNotFollowReferrals) {
    this.doNotFollowReferrals = doNotFollowReferrals;
    return this;
  }

  public String getBase() {
    return base;
  }

  public LdapExportMain setBase(String base) {
    this.base = base;
    return this;
  }

  public String getUserBase() {
    return userBase;
  }

  public LdapExportMain setUserBase(String userBase) {
    this.userBase = userBase;
    return this;
  }

  public String getGroupBase() {
    return groupBase;
  }

  public LdapExportMain setGroupBase(String groupBase) {
    this.groupBase = groupBase;
    return this;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public LdapExportMain setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
    return this;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public LdapExportMain setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
    return this;
  }

  public int getNumThreads() {
    return numThreads;
  }

  public LdapExportMain setNumThreads(int numThreads) {
    this.numThreads = numThreads;
    return this;
  }

  public boolean isExportToSolr() {
    return exportToSolr;
  }

  public LdapExportMain setExportToSolr(boolean exportToSolr) {
    this.exportToSolr = exportToSolr;
    return this;
  }

  public String getSolrZkHosts() {
    return solrZkHosts;
  }

  public LdapExportMain setSolrZkHosts(String solrZkHosts) {
    this.solrZkHosts = solrZkHosts;
    return this;
  }

  public String getSolrZkChroot() {
    return solrZkChroot;
  }

  public LdapExportMain setSolrZkChroot(String solrZkChroot) {
    this.solrZkChroot = solrZkChroot;
    return this;
  }

  public String getSolrCollection() {
    return solrCollection;
  }

  public LdapExportMain setSolrCollection(String solrCollection) {
    this.solrCollection = solrCollection;
    return this;
  }

  /**
   * Reads and writes the same ldaps field as isLdaps and setLdaps.
   */
  public boolean isSsl() {
    return ldaps;
  }

  public LdapExportMain setSsl(boolean ssl) {
    this.ldaps = ssl;
    return this;
  }

  public String getReadGroupType() {
    return readGroupType;
  }

  public LdapExportMain setReadGroupType(String readGroupType) {
    this.readGroupType = readGroupType;
    return this;
  }

  public String getLastUpdated() {
    return lastUpdated;
  }

  public LdapExportMain setLastUpdated(String lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }

  public boolean isSkipGroups() {
    return skipGroups;
  }

  public LdapExportMain setSkipGroups(boolean skipGroups) {
    this.skipGroups = skipGroups;
    return this;
  }

  public boolean isIndexSamaccountname() {
    return indexSamaccountname;
  }

  public LdapExportMain setIndexSamaccountname(boolean indexSamaccountname) {
    this.indexSamaccountname = indexSamaccountname;
    return this;
  }

  public boolean isIndexUpn() {
    return indexUpn;
  }

  public LdapExportMain setIndexUpn(boolean indexUpn) {
    this.indexUpn = indexUpn;
    return this;
  }

  public boolean isActiveDirectory() {
    return activeDirectory;
  }

  public void setActiveDirectory(boolean activeDirectory) {
    this.activeDirectory = activeDirectory;
  }

  public boolean isSkipUsers() {
    return skipUsers;
  }

  public LdapExportMain setSkipUsers(boolean skipUsers) {
    this.skipUsers = skipUsers;
    return this;
  }

  public String getUserFilter() {
    return userFilter;
  }

  public LdapExportMain setUserFilter(String userFilter) {
    this.userFilter = userFilter;
    return this;
  }

  public String getGroupFilter() {
    return groupFilter;
  }

  public LdapExportMain setGroupFilter(String groupFilter) {
    this.groupFilter = groupFilter;
    return this;
  }

  public int getAclCommitAfter() {
    return aclCommitAfter;
  }

  public void setAclCommitAfter(int aclCommitAfter) {
    this.aclCommitAfter = aclCommitAfter;
  }

  public String getAdNetbiosDomain() {
    return adNetbiosDomain;
  }

  public void setAdNetbiosDomain(String adNetbiosDomain) {
    this.adNetbiosDomain = adNetbiosDomain;
  }

  public static Logger getLogger() {
    return logger;
  }

  public boolean isLdaps() {
    return ldaps;
  }

  public LdapExportMain setLdaps(boolean ldaps) {
    this.ldaps = ldaps;
    return this;
  }

  public boolean isClean() {
    return clean;
  }

  public LdapExportMain setClean(boolean clean) {
    this.clean = clean;
    return this;
  }

  public List<String> getAdditionalAttributes() {
    return additionalAttributes;
  }

  public LdapExportMain setAdditionalAttributes(List<String> additionalAttributes) {
    this.additionalAttributes = additionalAttributes;
    return this;
  }

  public List<String> getGroupMembersAttributes() {
    return groupMembersAttributes;
  }

  public LdapExportMain setGroupMembersAttributes(List<String> groupMembersAttributes) {
    this.groupMembersAttributes = groupMembersAttributes;
    return this;
  }

  public List<String> getMemberofAttributes() {
    return memberofAttributes;
  }

  public LdapExportMain setMemberofAttributes(List<String> memberofAttributes) {
    this.memberofAttributes = memberofAttributes;
    return this;
  }

  public int getRetryAttempts() {
    return retryAttempts;
  }

  public LdapExportMain setRetryAttempts(int retryAttempts) {
    this.retryAttempts = retryAttempts;
    return this;
  }

  public long getRetryMaxWaitMs() {
    return retryMaxWaitMs;
  }

  public LdapExportMain setRetryMaxWaitMs(long retryMaxWaitMs) {
    this.retryMaxWaitMs = retryMaxWaitMs;
    return this;
  }

  public long getRetryBackoffDelayMs() {
    return retryBackoffDelayMs;
  }

  public LdapExportMain setRetryBackoffDelayMs(long retryBackoffDelayMs) {
    this.retryBackoffDelayMs = retryBackoffDelayMs;
    return this;
  }

  public long getRetryBackoffMaxDelayMs() {
    return retryBackoffMaxDelayMs;
  }

  public LdapExportMain setRetryBackoffMaxDelayMs(long retryBackoffMaxDelayMs) {
    this.retryBackoffMaxDelayMs = retryBackoffMaxDelayMs;
    return this;
  }

  public double getRetryBackoffFactor() {
    return retryBackoffFactor;
  }

  public LdapExportMain setRetryBackoffFactor(double retryBackoffFactor) {
    this.retryBackoffFactor = retryBackoffFactor;
    return this;
  }

  public int getPageSizeFullCrawls() {
    return pageSizeFullCrawls;
  }

  public LdapExportMain setPageSizeFullCrawls(int pageSizeFullCrawls) {
    this.pageSizeFullCrawls = pageSizeFullCrawls;
    return this;
  }

  public int getPageSizeIncrementalCrawls() {
    return pageSizeIncrementalCrawls;
  }

  public LdapExportMain setPageSizeIncrementalCrawls(int pageSizeIncrementalCrawls) {
    this.pageSizeIncrementalCrawls = pageSizeIncrementalCrawls;
    return this;
  }

  public List<String> getProcessArgs() {
    return processArgs;
  }

  public LdapExportMain setProcessArgs(List<String> processArgs) {
    this.processArgs = processArgs;
    return this;
  }

  public Process getProcess() {
    return process;
  }

  public LdapExportMain setProcess(Process process) {
    this.process = process;
    return this;
  }

  public Path getBinaryPath() {
    return binaryPath;
  }

  public LdapExportMain setBinaryPath(Path binaryPath) {
    this.binaryPath = binaryPath;
    return this;
  }

  public String getUserIdAttribute() {
    return userIdAttribute;
  }

  public void setUserIdAttribute(String userIdAttribute) {
    this.userIdAttribute = userIdAttribute;
  }

  public String getDatasourceId() {
    return datasourceId;
  }

  public void setDatasourceId(String datasourceId) {
    this.datasourceId = datasourceId;
  }

  public String getAzureTenantId() {
    return azureTenantId;
  }

  public void setAzureTenantId(String azureTenantId) {
    this.azureTenantId = azureTenantId;
  }

  public String getAzureClientId() {
    return azureClientId;
  }

  public void setAzureClientId(String azureClientId) {
    this.azureClientId = azureClientId;
  }

  public String getAzureClientSecret() {
    return azureClientSecret;
  }

  public void setAzureClientSecret(String azureClientSecret) {
    this.azureClientSecret = azureClientSecret;
  }

  /**
   * Builds the command line arguments for the current settings, leaving out secrets and process state.
   * List fields are emitted once per value, using the field name without its trailing "s".
   *
   * @return the command line arguments
   */
  public List<String> toCommandLineArgs() {
    List<String> resList = new ArrayList<>();
    // Walks every declared field, static ones included, which is why the logger is excluded.
    // getDeclaredFields returns no particular order, which args4j accepts because the options are
    // named.
    Arrays.stream(LdapExportMain.class.getDeclaredFields()).forEach((Field f) -> {
      try {
        // Secrets travel through environment variables instead, and the process fields describe
        // this launcher rather than export options. Removing a name here would put that value on
        // the child's command line and in the launch log.
        if (f.getName().equals("password") || f.getName().equals("azureClientSecret")
            || f.getName().equals("ldapPassword") || f.getName().equals("logger")
            || f.getName().equals("binaryPath") || f.getName().equals("process")
            || f.getName().equals("processArgs")) {
          return;
        }

        // Primitive fields box to non-null values, so numbers are always emitted, e.g. -port 389,
        // while unset String fields are null and are skipped.
        Object res = f.get(this);
        if (res != null) {
          if (res instanceof List) {
            List list = (List) res;
            for (Object next : list) {
              // Example: additionalAttributes [mail, title] gives -additionalAttribute mail
              // -additionalAttribute title; an empty list adds nothing.
              resList.add("-" + f.getName().substring(0, f.getName().length() - 1));
              resList.add(String.valueOf(next));
            }
          } else if (res instanceof Boolean) {
            // Booleans become bare flags, emitted only when true, because args4j flags take no
            // value. Every boolean option here defaults to false, so a skipped flag leaves the
            // child with the same value.
            if (Boolean.TRUE.equals(res)) {
              resList.add("-" + f.getName());
            }
          } else {
            resList.add("-" + f.getName());
            resList.add(String.valueOf(res));
          }
        }
      } catch (IllegalAccessException e) {
        // A failed read prints the stack trace and drops only that field; the rest of the list is
        // still built and returned.
        e.printStackTrace();
      }
    });
    return resList;
  }

  /**
   * Launches the export jar in a separate java process with the current settings as command line arguments.
   *
   * @param binaryPath path of the export jar
   * @param logPath    log directory for the launched process
   * @throws IOException if the jar cannot be found or the process cannot be started
   */
  public void run(Path binaryPath, Path logPath) throws IOException {
    this.binaryPath = binaryPath;
    if (!Files.exists(binaryPath)) {
      throw new IOException("Cannot find export jar " + binaryPath.toAbsolutePath());
    }

    // Used below as the child's working directory, so relative paths inside the child resolve
    // against the jar's folder.
    final Path binaryParentDir = binaryPath.toAbsolutePath().getParent();

    processArgs = new ArrayList<>();
    // Starts the child with the same Java installation, taken from java.home, and passes logPath
    // as the logDir system property.
    processArgs.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    processArgs.add("-DlogDir=" + logPath.toAbsolutePath());
    processArgs.add("-jar");
    processArgs.add(binaryPath.toAbsolutePath().toString());

    // The generated options follow -jar and the jar path, so the child's main() receives them as
    // its args.
    processArgs.addAll(toCommandLineArgs());

    // The builder's environment starts as a copy of this process's environment, so the entries
    // below add to or override inherited values.
    ProcessBuilder processBuilder = new ProcessBuilder(processArgs.toArray(new String[0]));

    // Pass the password via an environment variable rather than on the command line
    if (StringUtils.isNotBlank(password)) {
      // Arguments built here never contain -password, so the child's export() reads this variable.
      // With no password set here, an inherited LDAP_PWD can still reach the child; otherwise it
      // exits as export() describes.
      processBuilder.environment().put("LDAP_PWD", password);
    }

    // Also Azure client secret.
    if (StringUtils.isNotBlank(azureClientSecret)) {
      processBuilder.environment().put("AZURE_CLIENT_SECRET", azureClientSecret);
    }

    processBuilder.directory(binaryParentDir.toFile());
    // This command line holds no secret, because toCommandLineArgs() leaves them out.
    logger.info("Running LDAP export utility program {}", StringUtils.join(processArgs, " "));
    // Returns right after start without waiting; waitForProcessToComplete() does the waiting.
    process = processBuilder.start();
    // Both child streams are drained on their own threads, because a child whose pipe is not read
    // can block once the pipe buffer fills.
    inheritIO(process.getInputStream());
    inheritIO(process.getErrorStream());
  }

  /**
   * Polls in 5-second waits. Returns true on exit status 0 and false after a timeout or abort,
   * killing the child first; throws on a non-zero exit or on interruption. Example: maxToWaitMs
   * 12000 sets the deadline 12 s ahead; if the child keeps running, the checks after about 5 s and
   * 10 s pass and the one after about 15 s kills it, so a timeout can be noticed up to 5 s late.
   * maxToWaitMs 0 times out after the first wait.
   */
  public boolean waitForProcessToComplete(Supplier<Boolean> isAborted, long maxToWaitMs) throws Exception {
    try {
      // A negative maxToWaitMs means no time limit
      final long mustCompleteBy = (maxToWaitMs < 0 ? -1 : System.currentTimeMillis() + maxToWaitMs);
      do {
        // Exit is checked before the deadline and the abort, so a child that finishes during the
        // last wait counts as done even if the deadline has also passed.
        if (process.waitFor(5, TimeUnit.SECONDS)) {
          if (process.exitValue() != 0) {
            throw new Exception("Non-zero exit code from " + binaryPath);
          }
          return true;
        }

        // Handle abort conditions
        if (mustCompleteBy > 0 && System.currentTimeMillis() >= mustCompleteBy) {
          process.destroyForcibly();
          logger.error(String.format("LDAP export process %s %s timed out after %d ms.", binaryPath,
              StringUtils.join(processArgs, " "), maxToWaitMs));
          return false;
        }

        // isAborted is called once per poll, on the calling thread.
        if (isAborted.get()) {
          process.destroyForcibly();
          logger.warn(String.format("LDAP export process %s %s was aborted.", binaryPath,
              StringUtils.join(processArgs, " ")));
          return false;
        }
      } while (true);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers further up still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new Exception("Interrupted", e);
    }
  }

  /**
   * Forwards each line of a child stream to the info log on a new thread. The thread ends when the
   * stream reaches end of input, which happens when the child closes it, normally on exit.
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

  /**
   * Does nothing before run() or after the child has exited; otherwise it kills the child without
   * waiting for it.
   */
  public void close() {
    if (process != null && process.isAlive()) {
      process.destroyForcibly();
    }
  }

  /**
   * Both secrets are replaced by a fixed placeholder; export() logs this string when it starts.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("userPrincipal", userPrincipal)
        .add("password", "xx-Redacted-xx")
        .add("searchUser", searchUser)
        .add("searchGroup", searchGroup)
        .add("host", host)
        .add("port", port)
        .add("globalCatalogPort", globalCatalogPort)
        .add("doNotUseGlobalCatalog", doNotUseGlobalCatalog)
        .add("doNotFollowReferrals", doNotFollowReferrals)
        .add("base", base)
        .add("userBase", userBase)
        .add("groupBase", groupBase)
        .add("userFilter", userFilter)
        .add("groupFilter", groupFilter)
        .add("ldaps", ldaps)
        .add("readGroupType", readGroupType)
        .add("connectTimeout", connectTimeout)
        .add("readTimeout", readTimeout)
        .add("datasourceId", datasourceId)
        .add("numThreads", numThreads)
        .add("exportToSolr", exportToSolr)
        .add("clean", clean)
        .add("solrZkHosts", solrZkHosts)
        .add("solrZkChroot", solrZkChroot)
        .add("solrCollection", solrCollection)
        .add("lastUpdated", lastUpdated)
        .add("skipGroups", skipGroups)
        .add("skipUsers", skipUsers)
        .add("activeDirectory", activeDirectory)
        .add("azureTenantId", azureTenantId)
        .add("azureClientId", azureClientId)
        .add("azureClientSecret", "xx-Redacted-xx")
        .add("adNetbiosDomain", adNetbiosDomain)
        .add("indexSamaccountname", indexSamaccountname)
        .add("indexUpn", indexUpn)
        .add("aclCommitAfter", aclCommitAfter)
        .add("userIdAttribute", userIdAttribute)
        .add("additionalAttributes", additionalAttributes)
        .add("groupMembersAttributes", groupMembersAttributes)
        .add("memberofAttributes", memberofAttributes)
        .add("processArgs", processArgs)
        .add("process", process)
        .add("binaryPath", binaryPath)
        .add("aclCommitAfter", aclCommitAfter)
        .add("pageSizeIncrementalCrawls", pageSizeIncrementalCrawls)
        .add("pageSizeFullCrawls", pageSizeFullCrawls)
        .add("retryBackoffFactor", retryBackoffFactor)
        .add("retryBackoffMaxDelayMs", retryBackoffMaxDelayMs)
        .add("retryBackoffDelayMs", retryBackoffDelayMs)
        .add("retryAttempts", retryAttempts)
        .toString();
  }
}
