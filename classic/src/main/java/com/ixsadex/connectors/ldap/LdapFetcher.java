/*
 * Runs an external LDAP export job as the fetch step for one LDAP URL. init reads credentials,
 * search bases, filters, paging and attribute settings from the crawl config, builds the exporter
 * jar path under the plugin assets directory, and makes sure the ACL Solr collection exists. fetch
 * takes the scheme, host and port from the URL, copies every stored setting onto a new
 * LdapExportMain, runs it with the jar and a log directory, and waits until it finishes, the
 * datasource is stopped or the runtime limit passes. init must run first, since fetch reads only
 * the fields init fills.
 */
package com.ixsadex.connectors.ldap;

import com.google.common.collect.Sets;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.registry.ConnectorRegistry;
import com.ixsadex.fusion.connector.ldapcomponent.exporter.LdapExportMain;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.fetch.Fetcher;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapFetcher implements Fetcher {
    private static final Logger LOG = LoggerFactory.getLogger(LdapFetcher.class);

    /**
     * Kept after init so fetch can read the datasource ID and the collection check can reach the
     * injector.
     */
    private CrawlConfig.View config;

    private String userPrincipal;
    private String password;

    private String searchBase;
    private String userBase;
    private String groupBase;
    private String userFilter;
    private String groupFilter;

    private String aclCollection;

    private String ldapExporterJarPath;

    private long maxJobRuntimeMs;

    private boolean indexSamaccountname;
    private boolean indexUpn;

    private String azureTenantId;
    private String azureClientId;
    private String azureClientSecret;

    private String adNetbiosDomain;
    private boolean doNotFollowReferrals;

    private int aclCommitAfter;
    private int retryCount;
    private int fullCrawlPageSize;
    private int incrementalCrawlPageSize;

    private boolean activeDirectory;

    private String userIdAttribute;
    /**
     * Empty by default, so fetch passes empty lists when the config has no such array.
     */
    private Set<String> additionalAttributes = Sets.newHashSet();
    private Set<String> groupMembersAttributes = Sets.newHashSet();
    private Set<String> memberofAttributes = Sets.newHashSet();

    @Override
    public void init(CrawlConfig.View viewConfig) throws ComponentInitException {
        this.config = viewConfig;

        this.userPrincipal = config.getString("userPrincipal");
        this.password = config.getString("password");

        this.searchBase = config.getString("ldap_search_base");
        this.userBase = config.getString("ldap_user_base");
        this.groupBase = config.getString("ldap_group_base");
        // Without settings, users are entries of class user with any sAMAccountName, and groups
        // are entries of class group.
        this.userFilter = config.getString("ldap_user_filter", "(&(objectclass=user)(sAMAccountName=*))");
        this.groupFilter = config.getString("ldap_group_filter", "(&(objectclass=group))");

        this.aclCollection = config.getString("acl_collection");

        ConnectorRegistry ccr = config.getFullConfig().getInjector().getInstance(ConnectorRegistry.class);

        // With plugins dir "/opt/plugins" and connector type "ldap", the jar path becomes
        // "/opt/plugins/lucid.ldap/assets/ldap-exporter/ldap-exporter.jar".
        String assetsDir = ccr.getPluginsDir() + File.separator +  "lucid." + config.getFullConfig().getConnectorType() + File.separator + "assets";
        this.ldapExporterJarPath = assetsDir + File.separator + "ldap-exporter" + File.separator + "ldap-exporter.jar";

        // A negative value means no limit; fetch maps it to Long.MAX_VALUE.
        this.maxJobRuntimeMs = config.getLong("max_job_run_time_ms");
        this.indexSamaccountname = config.getBoolean("index_samaccountname");
        this.indexUpn = config.getBoolean("index_upn");
        this.azureTenantId = config.getString("azure_tenant_id");
        this.azureClientId = config.getString("azure_client_id");
        this.azureClientSecret = config.getString("azure_client_secret");

        // Defaults are a commit every 30000 ACL entries, 1 retry, and pages of 500 for both full
        // and incremental crawls.
        this.aclCommitAfter = config.getInteger("acl_commit_after", Integer.parseInt("30000"));
        this.retryCount = config.getInteger("retry_attempts", Integer.parseInt("1"));
        this.fullCrawlPageSize = config.getInteger("full_crawl_page_size", Integer.parseInt("500"));
        this.incrementalCrawlPageSize = config.getInteger("incremental_crawl_page_size", Integer.parseInt("500"));

        this.doNotFollowReferrals = config.getBoolean("do_not_follow_referrals", Boolean.parseBoolean("false"));

        this.adNetbiosDomain = config.getString("adNetbiosDomain");
        this.activeDirectory = config.getBoolean("active_directory");
        this.userIdAttribute = config.getString("user_id_attribute");

        // Each array becomes a set, so duplicate names are dropped and the original order is not
        // kept.
        String[] additionalAttributesArray = config.getStringArray("additional_attributes");
        if (additionalAttributesArray != null) {
            this.additionalAttributes = new HashSet<>(Arrays.asList(additionalAttributesArray));
        }

        String[] groupMembersAttributesArray = config.getStringArray("group_members_attributes");
        if (groupMembersAttributesArray != null) {
            this.groupMembersAttributes = new HashSet<>(Arrays.asList(groupMembersAttributesArray));
        }

        String[] memberofAttributesArray = config.getStringArray("memberof_attributes");
        if (memberofAttributesArray != null) {
            this.memberofAttributes = new HashSet<>(Arrays.asList(memberofAttributesArray));
        }

        // Runs at init, so the exporter has a collection to write to before any fetch.
        createAclCollectionIfNeeded();
    }

    /**
     * Does nothing when the config has no injector. Any exception from getCollection is treated as
     * "collection absent", and a create request is sent with related objects and default features
     * turned off. Only a RESTError becomes ComponentInitException; other failures propagate as
     * they are.
     */
    private void createAclCollectionIfNeeded() throws ComponentInitException {
        Injector injector = config.getFullConfig().getInjector();
        if (injector != null) {
            SearchClusterComponent searchClusterComponent = injector.getInstance(SearchClusterComponent.class);
            FusionClient fusionClient = injector.getInstance(FusionClient.class);

            try {
                searchClusterComponent.getCollection(aclCollection);
            } catch (Exception e) {
                final Collection collection = new Collection(aclCollection, new Date(), null, null, null, null);
                try {
                    FusionResponse resp = fusionClient.target(CollectionClientResource.class)
                        .queryParam("relatedObjects", "false")
                        .queryParam("defaultFeatures", "false")
                        .run(resource -> resource.createCollection(collection, false));
                    // Turns a failed response into a RESTError, so it is handled by the catch
                    // below.
                    resp.throwIfFailed();
                } catch (RESTError restError) {
                    throw new ComponentInitException("Could not find nor create the sharepoint user group cache Collection " + aclCollection);
                }
            }
        }
    }

    /**
     * origID is the LDAP URL of the datasource. lastModified and signature are not used, so each
     * call runs a complete export.
     */
    @Override
    public Content fetch(String origID,
                         long lastModified,
                         String signature) throws Exception {
        URI uri = new URI(origID);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Only the "ldaps" scheme, in any letter case, turns on SSL; every other scheme connects
        // in plain mode.
        boolean ldaps = scheme.equalsIgnoreCase("ldaps");

        int port = uri.getPort();
        boolean useGlobalCatalog = false;

        if (port == -1) {
            // Port missing, use default.
            port = ldaps ? Integer.valueOf(636) : Integer.valueOf(389);
        } else if (port == 3268 || port == 3269) {
            useGlobalCatalog = true;
        }

        LdapExportMain ldapExportMain = new LdapExportMain();

        // The exporter always gets 10 threads; this is not configurable.
        ldapExportMain.setNumThreads(10);
        ldapExportMain.setSsl(ldaps);
        ldapExportMain.setBase(searchBase);
        ldapExportMain.setExportToSolr(true);
        ldapExportMain.setHost(host);
        ldapExportMain.setPort(port);
        ldapExportMain.setUserPrincipal(userPrincipal);
        ldapExportMain.setPassword(password);
        ldapExportMain.setSolrCollection(aclCollection);
        ldapExportMain.setUserBase(userBase);
        ldapExportMain.setGroupBase(groupBase);
        // The datasource ID is passed along with the export, so the exported entries can be linked
        // to this datasource.
        ldapExportMain.setDatasourceId(config.getID());
        ldapExportMain.setUserFilter(userFilter);
        ldapExportMain.setGroupFilter(groupFilter);
        ldapExportMain.setIndexSamaccountname(indexSamaccountname);
        ldapExportMain.setIndexUpn(indexUpn);
        // The exporter takes the negated flag, and connects to the global catalog on its own port.
        ldapExportMain.setDoNotUseGlobalCatalog(!useGlobalCatalog);
        if (useGlobalCatalog) {
            ldapExportMain.setGlobalCatalogPort(port);
        }
        ldapExportMain.setAzureTenantId(azureTenantId);
        ldapExportMain.setAzureClientId(azureClientId);
        ldapExportMain.setAzureClientSecret(azureClientSecret);
        ldapExportMain.setAclCommitAfter(aclCommitAfter);
        ldapExportMain.setRetryAttempts(retryCount);

        ldapExportMain.setPageSizeFullCrawls(fullCrawlPageSize);
        ldapExportMain.setPageSizeIncrementalCrawls(incrementalCrawlPageSize);

        ldapExportMain.setAdNetbiosDomain(adNetbiosDomain);
        ldapExportMain.setActiveDirectory(activeDirectory);
        ldapExportMain.setDoNotFollowReferrals(doNotFollowReferrals);

        ldapExportMain.setUserIdAttribute(userIdAttribute);
        // The sets are copied into new lists, because the exporter takes lists.
        ldapExportMain.setAdditionalAttributes(new ArrayList<>(additionalAttributes));
        ldapExportMain.setGroupMembersAttributes(new ArrayList<>(groupMembersAttributes));
        ldapExportMain.setMemberofAttributes(new ArrayList<>(memberofAttributes));

        // The property must be set; it is split at the first slash, so "zk1:2181,zk2:2181/solr"
        // gives hosts "zk1:2181,zk2:2181" and chroot "/solr". Without a slash the chroot is "/".
        String zkConnect = System.getProperty("com.ixsadex.apollo.solr.zk.connect");
        int chrootIndex = zkConnect.indexOf("/");
        ldapExportMain.setSolrZkChroot(chrootIndex < 0 ? "/" : zkConnect.substring(chrootIndex));
        ldapExportMain.setSolrZkHosts(chrootIndex < 0 ? zkConnect : zkConnect.substring(0, chrootIndex));

        // Runs the job with the exporter jar and the connector log directory from getLogDir.
        ldapExportMain.run(Paths.get(ldapExporterJarPath), Paths.get(getLogDir().getAbsolutePath()));

        // The stop check is called while waiting and returns true once this datasource's ID is in
        // Crawler.STOPPED_DATASOURCES. With max_job_run_time_ms -1 the limit is Long.MAX_VALUE. A
        // true result gives Content stamped with the current time; a false one gives
        // Content.INTERRUPTED.
        if (ldapExportMain.waitForProcessToComplete(() -> Crawler.STOPPED_DATASOURCES.contains(config.getID()), maxJobRuntimeMs < 0 ? Long.MAX_VALUE : maxJobRuntimeMs)) {
            return new Content(origID, System.currentTimeMillis(), "Ldap URL indexed successfully.");
        } else {
            return Content.INTERRUPTED;
        }
    }

    /**
     * Only writes a log line; it does not stop any export started by fetch.
     */
    @Override
    public void shutdown() {
        LOG.info("Successfully shutdown the ldap connector.");
    }

    /**
     * Both flags default to true when unset, so the error is raised only when both are explicitly
     * false. The same message is stored under both keys so that each field shows it.
     */
    @CoverageIgnore
    @Override
    public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
        Map<String, String> errors = new HashMap<>();
        if (!testConfig.getBoolean("index_samaccountname", Boolean.parseBoolean("true")) && !testConfig.getBoolean("index_upn", Boolean.parseBoolean("true"))) {
            errors.put("index_samaccountname", "You must index a user entry for either sam account name, user principal name or both.");
            errors.put("index_upn", "You must index a user entry for either sam account name, user principal name or both.");
        }
        if (!errors.isEmpty()) {
            throw new CrawlConfigException(errors);
        }
    }

    /**
     * With var.dir "/srv/var" the result is "/srv/var/../../log/connectors/connectors-classic".
     * The ".." segments are kept in the path, not resolved.
     */
    @NotNull
    private File getLogDir() {
        String varDir = System.getProperty("var.dir");
        return new File(varDir + File.separator + ".." + File.separator + ".." + File.separator + "log" + File.separator + "connectors" + File.separator + "connectors-classic");
    }
}
