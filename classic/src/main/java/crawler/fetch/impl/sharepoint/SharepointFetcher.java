/*
 * Crawls SharePoint by first running an external exporter process that writes a MapDB index and a
 * sorted CSV of objects, then answering each crawl URL from that index. The first start link that
 * reaches fetch launches the exporter, reopens the index, and returns a dump record whose link
 * points at the CSV for a full or incremental import. Every later URL carries a JSON signature
 * whose "type" routes it to the site, list, list item, attachment or WebDAV handler, or to a
 * delete. Those handlers read metadata from the shared index, resolve ACLs through role
 * assignments and parent folders, and download content only when the rules allow it. A progress
 * counter is restored by init, advanced by each fetch and saved to a file on shutdown.
 */
package crawler.fetch.impl.sharepoint;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.registry.ConnectorRegistry;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterMain;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointMapdb;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.client.impl.SharepointClientImpl;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.exception.SharepointException;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.splitter.Splitter;
import crawler.fetch.Fetcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.mapdb.DBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds one datasource's client, index and counters, so init must run before fetch and shutdown
 * should run last so the counter file is written.
 */
public class SharepointFetcher implements Fetcher {
    private static final Logger LOG = LoggerFactory.getLogger(SharepointFetcher.class);
    /**
     * Guava's TypeToken captures the generic ArrayList<String> type so Gson can deserialize the
     * role-assignment JSON arrays into a typed list.
     */
    private static Type LIST_OF_STRING_TYPE = new TypeToken<ArrayList<String>>() {
    }.getType();
    /**
     * Resolved once from the var.dir system property: two directories up, then
     * log/connectors/connectors-classic; the exporter process writes its logs there.
     */
    protected static final File CONNECTORS_LOG_DIR = new File(System.getProperty("var.dir") + File.separator + ".." + File.separator + ".." + File.separator + "log" + File.separator + "connectors" + File.separator + "connectors-classic");
    public static final String LW_SHAREPOINT_SITE_COLLECTION_OI_S = "_lw_sharepoint_site_collection_oi_s";
    public static final String LW_SHAREPOINT_SITE_OI_SS = "_lw_sharepoint_site_oi_ss";
    public static final String LW_SHAREPOINT_LIST_GUID_S = "_lw_sharepoint_list_guid_s";
    public static final String LW_SHAREPOINT_LISTITEM_GUID = "_lw_sharepoint_listitem_guid";
    public static final String LW_SHAREPOINT_LISTITEM_GUID_SS = "_lw_sharepoint_listitem_guid_ss";
    public static final String LW_SHAREPOINT_SITE_URL_S = "_lw_sharepoint_site_url_s";
    public static final String LW_FILE_DIR_REF = "_lw_file_dir_ref";
    public static final String LW_INHERITS_ROLES_FROM = "_lw_inherits_roles_from";
    public static final String FILE_DIR_REF = "fileDirRef";
    public static final String MAPDB_INDEX = "mapdbIndex";
    public static final String TYPE = "type";
    public static final String CONTENT_TYPE_NAME_S = "contentTypeName_s";
    public static final String FILE_CONTENTS_EXCLUDED_S = "_lw_contents_excluded_s";
    public static final String HAS_FILE_B = "hasFile_b";
    public static final String CONTAINER = "Container";
    /**
     * Either injected through the one-argument constructor or built lazily by
     * buildSharepointClient from the properties wrapper.
     */
    private SharepointClient client;
    /**
     * Per-datasource data directory that holds the MapDB index and item-count.txt; set in init and
     * handed to the exporter.
     */
    private String exportDirectoryPath;
    /**
     * Size bounds in bytes; a value of -1 disables that bound in isFileSizeDisallowed, and both
     * are also passed to the exporter.
     */
    private int maxSizeBytes;
    private int minSizeBytes;
    private boolean fetchAllSiteCollections;
    private int numExporterThreads;
    /**
     * Set only when security trimming is configured; a non-blank value also makes the exporter
     * write ACL data to the search cluster.
     */
    private String userGroupCacheCollectionName;
    private CrawlConfig.View<Fetcher> config;
    private Splitter splitter;
    /**
     * Raw "enable_security_trimming" global config map; when non-null, init reads the cache
     * collection name from it and creates that collection if missing.
     */
    private Map<String, Object> securityTrimmingContainer;
    private SharepointPropertiesWrapper sharepointPropertiesWrapper;
    /**
     * Index written by the exporter with maps of sites, lists, list items, folders, role
     * assignments and attachments; every fetch handler reads from it.
     */
    private SharepointMapdb sharepointMapdb;
    /**
     * Number of lines in the exporter's CSV, used as the denominator in progress logs; persisted
     * together with itemCounter.
     */
    private long totalCount;
    /**
     * Running position of the current fetch, shared across crawl threads, hence atomic; each fetch
     * handler increments it once while logging.
     */
    private AtomicLong itemCounter = new AtomicLong();
    /**
     * True when init found and opened an index from a previous completed run, which makes the dump
     * link an incremental import rather than a full one.
     */
    boolean isIncremental = false;
    private final Gson gson = new Gson();
    /**
     * Content type names whose items are downloaded even when hasFile_b is not true, as checked in
     * fetchListItem.
     */
    protected static final Set<String> CONTENT_TYPE_NAMES_REQUIRE_DOWNLOAD = Sets.newHashSet(
            "Wiki Page"
    );
    /**
     * Flips to true the first time a start link is fetched on this instance; guarded by
     * isFirstStartLink's lock so only one thread launches the exporter.
     */
    private boolean firstStartLink = false;

    /**
     * Leaves the client null so buildSharepointClient creates one from config during init or
     * validateConfig.
     */
    public SharepointFetcher() {
        this(null);
    }

    public SharepointFetcher(SharepointClient client) {
        LOG.info("Creating SharepointFetcher");
        // Log4j 2 property that makes the thread context map inheritable, so MDC values set here
        // reach threads spawned from the current one.
        System.setProperty("isThreadContextMapInheritable", "true");
        this.client = client;
    }

    /**
     * Builds the properties wrapper only once and reuses it, re-reads the security-trimming map on
     * every call, and creates a client only when none was injected.
     */
    private void buildSharepointClient(CrawlConfig.View config) {
        if (sharepointPropertiesWrapper == null) {
            this.sharepointPropertiesWrapper = SharepointPropertiesWrapper.buildSharepointPropertiesWrapper(config);
        }
        this.securityTrimmingContainer = (Map) config.getGlobal("enable_security_trimming");
        if (client == null) {
            this.client = new SharepointClientImpl(sharepointPropertiesWrapper);
        }
    }

    /**
     * Tags log lines with the connector name and datasource id; every public entry point pairs
     * this with clearMDCValues in a finally block.
     */
    private void setMDCValues(String id) {
        MDC.put("connector", "anda.sharepoint");
        MDC.put("id", id);
    }

    private void clearMDCValues() {
        MDC.remove("connector");
        MDC.remove("id");
    }

    /**
     * Writes two lines, the current counter and then the total, so loadCounter can resume progress
     * numbering after a restart; failures are only logged.
     */
    private void saveCounter() {
        try {
            List<String> lines = Lists.newArrayList();
            lines.add(String.valueOf(itemCounter.get()));
            lines.add(String.valueOf(totalCount));
            FileUtils.writeLines(new File(exportDirectoryPath, "item-count.txt"), lines);
        } catch (IOException e) {
            LOG.error("Could not write the item count file", e);
        }
    }

    /**
     * Restores counter and total from item-count.txt when it exists; a file with fewer than two
     * lines is ignored and a non-numeric line leaves the previous values.
     */
    private void loadCounter() {
        try {
            File itemCountFile = new File(exportDirectoryPath, "item-count.txt");
            if (itemCountFile.exists()) {
                List<String> lines = FileUtils.readLines(itemCountFile, "UTF-8");
                if (lines.size() >= 2) {
                    itemCounter.set(Long.parseLong(lines.get(0)));
                    totalCount = Long.parseLong(lines.get(1));
                }
            }
        } catch (IOException e) {
            LOG.error("Could not write the item count file", e);
        } catch (NumberFormatException nfe) {
            LOG.error("Invalid number count in the item-count.txt file", nfe);
        }
    }

    /**
     * Order matters here: the export directory and index are settled before the client is built,
     * the injector must exist before the cache collection is created, and the saved counter is
     * loaded last.
     */
    public void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException {
        LOG.info("init SharepointFetcher");
        try {
            this.config = config;
            this.maxSizeBytes = config.getInteger("maxSizeBytes");
            this.minSizeBytes = config.getInteger("minSizeBytes");

            // Example: for connector type "x.y" and datasource id "ds1" the path is the connectors
            // data dir, then "lucid.x.y", then "ds1".
            this.exportDirectoryPath = ConnectorsConstants.CONNECTORS_DATA_DIR + File.separator + "lucid." + config.getFullConfig().getConnectorType() + File.separator + config.getID();
            this.sharepointMapdb = new SharepointMapdb(new File(this.exportDirectoryPath));
            // An index that opens cleanly means a previous export finished, so this run is
            // incremental; a DBException means it was left incomplete and it is wiped for a full
            // export.
            if (this.sharepointMapdb.exists()) {
                try {
                    this.sharepointMapdb.open(true);
                    this.isIncremental = true;
                } catch (DBException e) {
                    LOG.info("Previous prefetch index was not completed. Clearing and starting it fresh.");
                    this.sharepointMapdb.clean();
                }
            }
            this.splitter = config.getSplitter();
            buildSharepointClient(config);
            setMDCValues(config.getID());
            SharepointUtil.enableHttpHeadersLogs(this.sharepointPropertiesWrapper);

            Injector injector = config.getFullConfig().getInjector();
            // The injector supplies the search cluster and the HTTP client needed to ensure the
            // ACL cache collection exists, so init cannot continue without it.
            if (injector == null) {
                throw new ComponentInitException("Could not get a Guice injector. Aborting.");
            }
            SearchClusterComponent searchClusterComponent = injector.getInstance(SearchClusterComponent.class);
            FusionClient fusionClient = injector.getInstance(FusionClient.class);

            if (this.securityTrimmingContainer != null) {
                // Defaults to a collection named "acl" when the trimming config has no explicit
                // collection name.
                this.userGroupCacheCollectionName = (String) this.securityTrimmingContainer.getOrDefault("f.user_group_cache_collection_name", "acl");
                createCollectionIfNeeded(fusionClient, searchClusterComponent, userGroupCacheCollectionName);
            }

            // Boolean.parseBoolean("true") just supplies a default of true.
            fetchAllSiteCollections = config.getBoolean("fetch_all_site_collections", Boolean.parseBoolean("true"));
            this.numExporterThreads = config.getInteger("prefetch_num_threads");

            loadCounter();
        } finally {
            // Runs on success and failure alike so the MDC keys do not leak onto whichever thread
            // runs next.
            clearMDCValues();
        }
    }

    /**
     * Treats any exception from the lookup as "does not exist" and creates the collection; only a
     * RESTError from creation becomes a ComponentInitException, and other errors propagate
     * unchanged.
     */
    private void createCollectionIfNeeded(FusionClient fusionClient, SearchClusterComponent searchClusterComponent, String collectionId) throws ComponentInitException {
        try {
            searchClusterComponent.getCollection(collectionId);
        } catch (Exception e) {
            // Only the id and creation date are set; the related-objects and default-features
            // query flags below are both false.
            Collection collection = new Collection(collectionId, new Date(), null, null, null, null);
            try {
                FusionResponse resp = fusionClient
                        .target(CollectionClientResource.class)
                        .queryParam("relatedObjects", "false")
                        .queryParam("defaultFeatures", "false")
                        .run(ccr -> ccr.createCollection(collection, false));
                resp.throwIfFailed();
            } catch (RESTError restError) {
                throw new ComponentInitException("Could not find nor create the sharepoint user group cache Collection " + collectionId);
            }
        }
    }

    /**
     * Skipped entirely when validate_on_save is false; otherwise any failure, including the
     * max_site_collections check below, ends up wrapped in one generic CrawlConfigException.
     */
    public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
        if (!config.getBoolean("validate_on_save", Boolean.parseBoolean("true"))) {
            LOG.info("Not calling validateConfig SharepointFetcher because validate_on_save = false.");
            return;
        }
        LOG.info("validateConfig SharepointFetcher");
        try {
            buildSharepointClient(config);
            setMDCValues(config.getID() == null ? "create sharepoint datasource" : config.getID());
            SharepointUtil.enableHttpHeadersLogs(this.sharepointPropertiesWrapper);

            int maxSiteCollections = config.getInteger("max_site_collections", Integer.parseInt("-1"));
            // The default of -1 means unlimited; only exactly 0 is rejected here, and negative
            // values other than -1 are not checked.
            if (maxSiteCollections == 0) {
                throw new CrawlConfigException("max_site_collections", "Number of max site collections cannot be 0. It must be -1 for unlimited or a positive integer.");
            }

            // User credentials are checked only when no app client id is configured; with app
            // authentication only the links are validated.
            if (StringUtils.isBlank(this.sharepointPropertiesWrapper.appAuthClientId)) {
                client.validateCredentials();
            }
            client.validateLinks();
        } catch (Exception e) {
            LOG.error("Error on validateConfig(config)", e);
            throw new CrawlConfigException("Sharepoint configuration", "Error when validating Sharepoint configuration", e);
        } finally {
            clearMDCValues();
            // Unlike init, which leaves header logging on until shutdown, validation always turns
            // it off again.
            if (sharepointPropertiesWrapper != null) {
                SharepointUtil.disableHttpHeadersLogs(this.sharepointPropertiesWrapper);
            }
        }
    }

    /**
     * Requires the whole URL to match, not just a prefix or substring, and returns null instead of
     * a non-matching matcher.
     */
    public static Matcher validatePattern(Pattern pattern, String url) {
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            return matcher;
        }

        return null;
    }

    /**
     * Synchronized so that when several crawl threads fetch start links concurrently, exactly one
     * of them gets true and runs the exporter.
     */
    private synchronized boolean isFirstStartLink(String origURI) {
        if (!firstStartLink && SharepointUtil.isStartLink(sharepointPropertiesWrapper, origURI)) {
            firstStartLink = true;
            return true;
        }

        return false;
    }

    /**
     * Routes one crawl URL: the first start link runs the exporter, later start links index their
     * site from the index, and other URLs are dispatched by the "type" in their JSON signature.
     * Example: a signature {"type":"list","mapdbIndex":"7"} goes to fetchList with index 7.
     */
    @Override
    public Content fetch(String origURI, long lastModified, String signature) throws Exception {
        try {
            setMDCValues(this.config.getID());

            boolean isFirstStartLink = isFirstStartLink(origURI);
            boolean isStartLink = SharepointUtil.isStartLink(sharepointPropertiesWrapper, origURI);

            if (isFirstStartLink) {
                return runSharepointExporter(origURI);
            }

            if (isStartLink) {
                return handleStartLink(origURI);
            }

            // The only non-first-start-link that does not produce a signature are bulk import URLs. This is a bypass to the fetcher.
            if (signature != null) {
                // Gson parses a raw Map, so JSON numbers arrive as Double despite the String value
                // type; fetchAttachment relies on this when it reads mapdbIndex.
                Map<String, String> signatureMap = gson.fromJson(signature, Map.class);
                if (!signatureMap.containsKey(TYPE)) {
                    throw new SharepointException("Got a signature with no type: " + signature);
                }

                // The bulk-delete marker is checked before the type dispatch, so a delete is never
                // fetched as content; the type in its signature only picks the delete-by field.
                if (origURI.contains(";;_LW_BULK_DELETE")) {
                    return handleDelete(origURI, signatureMap);
                } else if ("site".equalsIgnoreCase(signatureMap.get(TYPE))) {
                    return fetchSite(origURI, signatureMap, signature);
                } else if ("list".equalsIgnoreCase(signatureMap.get(TYPE))) {
                    return fetchList(origURI, lastModified, signatureMap, signature);
                } else if ("listItem".equalsIgnoreCase(signatureMap.get(TYPE))) {
                    return fetchListItem(origURI, lastModified, signatureMap, signature);
                } else if ("attachment".equalsIgnoreCase(signatureMap.get(TYPE))) {
                    return fetchAttachment(origURI, lastModified, signatureMap, signature);
                } else if ("webdavFile".equalsIgnoreCase(signatureMap.get(TYPE))) {
                    return fetchWebdavFile(origURI, lastModified, signatureMap, signature);
                } else {
                    throw new SharepointException("Could not recognize type in content: " + signature);
                }
            } else {
                // URLs without a signature that are not start links are bulk import links and
                // produce an empty record instead of a fetch.
                return new Content(origURI, 0L, "Discard bulk import links");
            }
        } finally {
            clearMDCValues();
        }
    }

    /**
     * Scans every site in the index for one whose id equals the start link and indexes it with a
     * synthetic site signature; with no match it returns an empty placeholder.
     */
    @NotNull
    private Content handleStartLink(String origURI) throws Exception {
        // Compare every site URL to the start link in order to know which site we can start from.
        for (String mapdbIndex : sharepointMapdb.getSites().keySet()) {
            String siteJson = sharepointMapdb.getSites().get(mapdbIndex);
            Map<String, Object> metadata = gson.fromJson(siteJson, Map.class);
            // Returns on the first matching site, whereas runSharepointExporter keeps scanning and
            // uses the last match.
            if (origURI.equals(metadata.get("id"))) {
                return fetchSiteImpl(origURI, "{\"type\": \"site\", \"mapdbIndex\": \"" + mapdbIndex + "\"}", metadata);
            }
        }

        return new Content(origURI, 0L, "Non-first start link");
    }

    /**
     * Returns a record with no body whose delete-by field names the index field that holds the
     * deleted object's identifier; a type with no branch here, such as "attachment", gets no
     * delete-by field.
     */
    @NotNull
    private Content handleDelete(String origURI, Map<String, String> signatureMap) {
        Content deleteDocument = new Content(origURI, 0L, (byte[]) null);
        // "siteCollection" is only handled here, since the fetch dispatch has no branch for it.
        if ("site".equalsIgnoreCase(signatureMap.get(TYPE))) {
            deleteDocument.setDeleteByField(LW_SHAREPOINT_SITE_OI_SS);
        } else if ("siteCollection".equalsIgnoreCase(signatureMap.get(TYPE))) {
            deleteDocument.setDeleteByField(LW_SHAREPOINT_SITE_COLLECTION_OI_S);
        } else if ("list".equalsIgnoreCase(signatureMap.get(TYPE))) {
            deleteDocument.setDeleteByField(LW_SHAREPOINT_LIST_GUID_S);
        } else if ("listItem".equalsIgnoreCase(signatureMap.get(TYPE))) {
            deleteDocument.setDeleteByField(LW_SHAREPOINT_LISTITEM_GUID_SS);
        }
        return deleteDocument;
    }

    /**
     * Runs the exporter as a separate process and waits for it, then swaps in its fresh index,
     * counts the CSV rows for progress, and returns dump content that links to the CSV as a full
     * or incremental import.
     */
    @NotNull
    private Content runSharepointExporter(String origURI) throws Exception {
         // The exporter jar is found under the plugins directory:
         // assets/sharepoint-exporter/sharepoint-exporter.jar inside this connector type's folder.
         ConnectorRegistry ccr = config.getFullConfig().getInjector().getInstance(ConnectorRegistry.class);
         String assetsDir = ccr.getPluginsDir() + File.separator + "lucid." + config.getFullConfig().getConnectorType() + File.separator + "assets";
         String sharepointExporterJar = assetsDir + File.separator + "sharepoint-exporter" + File.separator + "sharepoint-exporter.jar";

         // ZooKeeper connect string, split into hosts and chroot when ACL indexing is enabled.
         String zkConnect = System.getProperty("com.ixsadex.apollo.solr.zk.connect");

         try (SharepointExporterMain sharepointExporterMain = new SharepointExporterMain()) {

             setSharepointExporterParameters(zkConnect, sharepointExporterMain);
             sharepointExporterMain.setExportDirectoryPath(this.exportDirectoryPath);

             // The process gets the jar, the shared connectors log directory and the datasource
             // id.
             sharepointExporterMain.run(Paths.get(sharepointExporterJar), Paths.get(CONNECTORS_LOG_DIR.getAbsolutePath()), config.getID());

             // Waits until the process ends, the datasource is stopped, or the maximum time
             // passes; the default is 172800 * 1000 milliseconds, i.e. 48 hours, overridable by
             // the sharepoint.exporter.maxTime system property.
             if (sharepointExporterMain.waitForProcessToComplete(() -> {
                 return SharepointUtil.isStopped(config.getID());
             }, Long.parseLong(System.getProperty("sharepoint.exporter.maxTime", String.valueOf(172800 * 1000))))) {

                 // A stop request during the wait yields INTERRUPTED rather than a partial dump.
                 if (SharepointUtil.isStopped(config.getID())) {
                     return Content.INTERRUPTED;
                 }

                 // open the new copy
                 if (this.sharepointMapdb != null) {
                     // The old index is closed before reopening so two handles never point at the
                     // same store.
                     this.sharepointMapdb.close();
                 }
                 this.sharepointMapdb = new SharepointMapdb(new File(sharepointExporterMain.getExportDirectoryPath()));
                 this.sharepointMapdb.open(true);

                 Content dumpContent = new Content(origURI, System.currentTimeMillis(), "Dump completed and saved to " + sharepointExporterMain.getExportDirectoryPath());

                 Path csvOut = Paths.get(sharepointExporterMain.getExportDirectoryPath() + File.separator + "export-sorted.csv");
                // Resets progress to 1 so the first fetch after the dump is logged as item 1 of
                // the new total.
                itemCounter.set(1);
                // Counts lines one at a time with an iterator instead of loading the whole file;
                // for example a CSV of 3 lines gives totalCount = 3, and a missing file gives 0.
                if (csvOut.toFile().exists()) {
                    totalCount = 0;
                    try (LineIterator lineIterator = FileUtils.lineIterator(csvOut.toFile(), StandardCharsets.UTF_8.name())) {
                         while (lineIterator.hasNext()) {
                             totalCount++;
                             lineIterator.nextLine();
                         }
                    }
                } else {
                    totalCount = 0;
                }
                LOG.info("SharePoint exporter returned a total of {} sharepoint objects to crawl.", totalCount);

                // The start link's own site is indexed as part of the dump content
                for (String mapdbIndex : this.sharepointMapdb.getSites().keySet()) {
                    String siteJson = this.sharepointMapdb.getSites().get(mapdbIndex);
                    Map<String, Object> metadata = gson.fromJson(siteJson, Map.class);
                    if (origURI.equals(metadata.get("id"))) {
                        // The dump record is replaced by the start link's own site record, so the
                        // import link below is attached to that site's content.
                        dumpContent = fetchSiteImpl(origURI, "{\"type\": \"site\", \"mapdbIndex\": \"" + mapdbIndex + "\"}", metadata);
                    }
                }

                // An incremental run without a CSV simply adds no link, while a full run without
                // one is treated as an error.
                if (this.isIncremental) {
                    if (csvOut.toFile().exists()) {
                        dumpContent.addLink("_lw_dump_incremental_import=" + csvOut.toAbsolutePath().toString());
                    }
                } else {
                    if (csvOut.toFile().exists()) {
                        dumpContent.addLink("_lw_dump_full_import=" + csvOut.toAbsolutePath().toString());
                    } else {
                        throw new SharepointException("No export file was returned from the full crawler");
                    }
                }

                return dumpContent;
            } else {
                // Reached when the wait returns false, for example after the maximum time elapses;
                // no index swap happens.
                return Content.INTERRUPTED;
            }
        }
    }

    /**
     * Copies connection, retry, filter and authentication settings from the properties wrapper and
     * config onto the exporter before it runs.
     */
    private void setSharepointExporterParameters(String zkConnect, SharepointExporterMain sharepointExporterMain) {
        sharepointExporterMain.setDomain(this.sharepointPropertiesWrapper.domain);
        sharepointExporterMain.setSharepointUsername(this.sharepointPropertiesWrapper.username);
        sharepointExporterMain.setSharepointPassword(this.sharepointPropertiesWrapper.password);
        sharepointExporterMain.setFba(this.sharepointPropertiesWrapper.fba);
        // Passes a new list so the exporter does not hold the wrapper's own collection.
        sharepointExporterMain.setStartLinks(Lists.newArrayList(this.sharepointPropertiesWrapper.startLinks));
        sharepointExporterMain.setNumFetchThreads(numExporterThreads);
        sharepointExporterMain.setMinFileSize(this.minSizeBytes);
        sharepointExporterMain.setMaxFileSize(this.maxSizeBytes);
        sharepointExporterMain.setFetchSiteCollections(fetchAllSiteCollections);
        sharepointExporterMain.setIgnoreSSLValidationExceptions(this.sharepointPropertiesWrapper.avoidSslHostnameVerification);
        
        sharepointExporterMain.setRetryAttempts(this.sharepointPropertiesWrapper.retryAttempts);
        sharepointExporterMain.setRetryMaxWaitMs(this.sharepointPropertiesWrapper.retryMaxWaitMs);
        sharepointExporterMain.setRetryBackoffDelayMs(this.sharepointPropertiesWrapper.retryBackoffDelayMs);
        sharepointExporterMain.setRetryBackoffMaxDelayMs(this.sharepointPropertiesWrapper.retryBackoffMaxDelayMs);
        sharepointExporterMain.setRetryBackoffFactor(this.sharepointPropertiesWrapper.retryBackoffDelayFactor.floatValue());

        sharepointExporterMain.setSharepointOnline(this.sharepointPropertiesWrapper.sharepointOnline);
        if (StringUtils.isNotBlank(this.sharepointPropertiesWrapper.proxyHost) && this.sharepointPropertiesWrapper.proxyPort != null) {
            sharepointExporterMain.setProxyUrl("http://" + this.sharepointPropertiesWrapper.proxyHost + ":" + this.sharepointPropertiesWrapper.proxyPort);
        }

        // ACL and search-cluster settings are sent only when security trimming configured a cache
        // collection.
        if (StringUtils.isNotBlank(userGroupCacheCollectionName)) {
            // The string is split at its first '/'; for "h1:2181,h2:2181/solr" the chroot is
            // "/solr" and the hosts are "h1:2181,h2:2181". A string without '/' makes indexOf
            // return -1 and substring throw.
            sharepointExporterMain.setSolrZkChroot(zkConnect.substring(zkConnect.indexOf('/')));
            sharepointExporterMain.setSolrZkHosts(zkConnect.substring(0, zkConnect.indexOf('/')));
            sharepointExporterMain.setSolrCommitAfter(this.sharepointPropertiesWrapper.contentCommitAfter);
            sharepointExporterMain.setAclCommitAfter(this.sharepointPropertiesWrapper.aclCommitAfter);
            sharepointExporterMain.setSolrCollection(config.getFullConfig().getCollectionId());
            sharepointExporterMain.setAccessControlSolrCollection(userGroupCacheCollectionName);
            // The access-control indexer always uses 10 threads; this value is not read from
            // config.
            sharepointExporterMain.setNumAccessControlIndexerThreads(10);
        }

        // App authentication and session settings apply only to SharePoint Online.
        if (this.sharepointPropertiesWrapper.sharepointOnline) {
            sharepointExporterMain.setUserAgent(this.sharepointPropertiesWrapper.userAgent);
            sharepointExporterMain.setAppAuthClientId(this.sharepointPropertiesWrapper.appAuthClientId);
            sharepointExporterMain.setAppAuthPfx(this.sharepointPropertiesWrapper.appAuthPfx);
            sharepointExporterMain.setAppAuthPfxPassword(this.sharepointPropertiesWrapper.appAuthPfxPassword);
            sharepointExporterMain.setAppAuthClientSecret(this.sharepointPropertiesWrapper.appAuthClientSecret);
            sharepointExporterMain.setAppAuthRefreshToken(this.sharepointPropertiesWrapper.appAuthRefreshToken);
            sharepointExporterMain.setAppAuthTenant(this.sharepointPropertiesWrapper.appAuthTenant);
            sharepointExporterMain.setAppAuthLoginEndpoint(this.sharepointPropertiesWrapper.appAuthAzureLoginEndpoint);
            sharepointExporterMain.setSessionExpirationMs(this.sharepointPropertiesWrapper.loginCookieRefreshRateMs);
        }

        // The list view threshold from config becomes the exporter's row limit per API query.
        sharepointExporterMain.setApiQueryRowLimit(config.getInteger("list_view_threshold"));

        // Each include/exclude regex and extension list is forwarded only when the global setting
        // exists, leaving the exporter's own defaults otherwise.
        String[] includeRegexsProp = config.getGlobalStringArray("includeRegexes");
        if (includeRegexsProp != null) {
            sharepointExporterMain.setInclusiveRegexs(Lists.newArrayList(includeRegexsProp));
        }

        String[] excludeRegexsProp = config.getGlobalStringArray("excludeRegexes");
        if (excludeRegexsProp != null) {
            sharepointExporterMain.setExclusiveRegexs(Lists.newArrayList(excludeRegexsProp));
        }

        String[] includeExtensionsProp = config.getGlobalStringArray("includeExtensions");
        if (includeExtensionsProp != null) {
            sharepointExporterMain.setInclusiveFileExtensions(Lists.newArrayList(includeExtensionsProp));
        }

        String[] excludeExtensionsProp = config.getGlobalStringArray("excludeExtensions");
        if (excludeExtensionsProp != null) {
            sharepointExporterMain.setExclusiveFileExtensions(Lists.newArrayList(excludeExtensionsProp));
        }

        sharepointExporterMain.setFetchWebdavFiles(this.sharepointPropertiesWrapper.fetchWebdavFiles);
        sharepointExporterMain.setFetchTaxonomies(this.sharepointPropertiesWrapper.fetchTaxonomies);
    }

    /**
     * Releases the index and the client, turns header logging off, and persists the progress
     * counter for the next init.
     */
    @Override
    public void shutdown() {
        if (sharepointMapdb != null) {
            LOG.info("Calling close on the sharepointMapdb");
            sharepointMapdb.close();
        }
        if (client != null) {
            client.close();
        }
        if (sharepointPropertiesWrapper != null) {
            SharepointUtil.disableHttpHeadersLogs(sharepointPropertiesWrapper);
        }
        this.saveCounter();
    }

    /**
     * Looks up site metadata by the string mapdbIndex from the signature; sites are keyed by
     * string, unlike lists and list items.
     */
    private Content fetchSite(String origURI, Map<String, String> signatureMap, String signature) throws Exception {
        Map<String, Object> metadata = gson.fromJson(sharepointMapdb.getSites().get(signatureMap.get(MAPDB_INDEX)), Map.class);
        return fetchSiteImpl(origURI, signature, metadata);
    }

    /**
     * Builds a container record for a site: ACLs, object-identity list, content from the welcome
     * page or the site URL, and normalized metadata copied onto the record.
     */
    @NotNull
    private Content fetchSiteImpl(String origURI, String signature, Map<String, Object> metadata) throws Exception {
        // getAndIncrement both logs the current position and advances it for the next fetch.
        LOG.info("Fetch {}/{} - Site - siteUrl={}, signature={}", itemCounter.getAndIncrement(), totalCount,  origURI, signature);

        String siteCollectionUrl = (String) metadata.get("siteCollectionUrl");

        // We need to set the list with the parent GUIDs in order to know what to delete if a list or list items are deleted
        setAcls(metadata);
        // The site's own object identity is moved out of the metadata into this list, without
        // duplicates, so deleting by site identity also reaches this document.
        List siteParentObjectIdentities = (List) metadata.get(LW_SHAREPOINT_SITE_OI_SS);
        if (siteParentObjectIdentities == null) {
            siteParentObjectIdentities = Lists.newArrayList();
        }
        String oi = (String) metadata.remove("objectIdentity");
        if (oi != null && !siteParentObjectIdentities.contains(oi)) {
            siteParentObjectIdentities.add(oi);
        }
        metadata.put(LW_SHAREPOINT_SITE_OI_SS, siteParentObjectIdentities);

        String welcomePage = (String) metadata.get("welcomePage");
        SharepointDocument siteDocument;
        try {
            // When a welcome page exists its content is fetched instead of the site URL; e.g. a
            // site URL ending in "sites/a" plus "SitePages/Home.aspx" becomes
            // "sites/a/SitePages/Home.aspx".
            if (StringUtils.isNotBlank(welcomePage)) {
                String workingUri = origURI;
                if (!StringUtils.endsWith(workingUri, "/")) {
                    workingUri = workingUri + "/";
                }
                workingUri = workingUri + welcomePage;
                siteDocument = getSharepointDocumentAndLoadEmptyIfFails(workingUri, siteCollectionUrl);
            } else {
                siteDocument = client.getDocument(origURI, false, siteCollectionUrl);
            }
        } catch (Exception e) {
            LOG.debug("Could not fetch any content for site {} due to error. Will not index any contents for this site.", origURI, e);
            // Any fetch failure falls back to an empty document so the site's metadata is still
            // indexed.
            siteDocument = getSharepointDocumentFromByteArray("".getBytes());
        }

        // Uses the current time instead of a modification time, and the CONTAINER marker because
        // the body is supplied as embedded content.
        Content content = new Content(origURI, System.currentTimeMillis(), signature, CONTAINER);

        metadata.putIfAbsent("_lw_sp_object_type", "site");
        // Normalization happens before splitting so the splitter and the record see the same field
        // names.
        metadata = SharepointUtil.getNormalizedMetadata(metadata);
        content.setEmbeddedContent(splitter.split(origURI, siteDocument.getContentType(), siteDocument.getInputStreamCallable(), this.config.getFullConfig(), metadata));
        // Fields are copied after splitting, so the record carries the same metadata that was
        // passed to the splitter.
        metadata.forEach((key, value) -> content.set(key, value));
        return content;
    }

    /**
     * Resolves whose role assignments apply: the inherited source found by
     * getInheritedPermissions, otherwise the object's own guid; with neither, no ACL fields are
     * set.
     */
    private void setAcls(Map<String, Object> metadata) {
        // The raw inheritsRolesFrom entry is removed below and replaced by the flat
        // LW_INHERITS_ROLES_FROM field.
        Optional<String> inheritsRolesFrom = getInheritedPermissions(metadata);
        String inheritsRolesFromGuid;
        if (inheritsRolesFrom.isPresent()) {
            inheritsRolesFromGuid = inheritsRolesFrom.get();
        } else if (metadata.containsKey("guid")) {
            inheritsRolesFromGuid = (String) metadata.get("guid");
        } else {
            return;
        }

        metadata.put(LW_INHERITS_ROLES_FROM, inheritsRolesFromGuid);
        metadata.remove("inheritsRolesFrom");
        // A guid with no entry in the role-assignment map throws, because indexing without an ACL
        // would make the document visible to anyone.
        List<String> usersAndGroups = gson.fromJson(sharepointMapdb.getRoleAssignments().get(inheritsRolesFromGuid), LIST_OF_STRING_TYPE);
        if (usersAndGroups == null) {
            throw new RuntimeException("Missing users and groups from inheritedRolesFromGuid=" + inheritsRolesFromGuid + ". This can happen if you excluded the parent container of this object. Metadata=" + metadata);
        }
        // An empty list is valid but adds no _lw_acl field.
        if (!usersAndGroups.isEmpty()) {
            metadata.put("_lw_acl", usersAndGroups);
        }
    }

    /**
     * Climbs from an item to its folder, and from folder to parent folder, as long as the current
     * object lacks unique role assignments and its fileDirRef names a known folder; then takes
     * inheritsRolesFrom.value from the object where the climb stopped.
     */
    private Optional<String> getInheritedPermissions(Map metadata) {
        // Boolean.TRUE.equals treats a missing or null hasUniqueRoleAssignments as false, so such
        // objects keep climbing.
        if (!Boolean.TRUE.equals(metadata.get("hasUniqueRoleAssignments")) && metadata.containsKey(FILE_DIR_REF) && sharepointMapdb.getFolders().containsKey(metadata.get(FILE_DIR_REF))) {
            return getInheritedPermissions(gson.fromJson(sharepointMapdb.getFolders().get(metadata.get(FILE_DIR_REF)), Map.class));
        }

        // An absent or value-less inheritsRolesFrom is logged and returns empty, letting setAcls
        // fall back to the object's own guid.
        Map inheritsRolesFromMap = (Map) metadata.get("inheritsRolesFrom");
        if (inheritsRolesFromMap == null || !inheritsRolesFromMap.containsKey("value")) {
            LOG.error("No inheritsRolesFrom value on {}", metadata);
            return Optional.empty();
        } else {
            return Optional.of((String) inheritsRolesFromMap.get("value"));
        }
    }

    /**
     * Adds the guid of every ancestor folder reachable through fileDirRef into parentGuids,
     * stopping at the first folder missing from the index.
     */
    private void getParentFolderGuids(Map metadata, Set<String> parentGuids) {
        if (metadata.containsKey(FILE_DIR_REF) && sharepointMapdb.getFolders().containsKey(metadata.get(FILE_DIR_REF))) {
            Map parentMetadata = gson.fromJson(sharepointMapdb.getFolders().get(metadata.get(FILE_DIR_REF)), Map.class);
            parentGuids.add((String) parentMetadata.get("guid"));
            getParentFolderGuids(parentMetadata, parentGuids);
        }
    }

    /**
     * Used for welcome pages so a failing download yields an empty document instead of an
     * exception.
     */
    private SharepointDocument getSharepointDocumentAndLoadEmptyIfFails(String url, String siteCollectionUrl) {
        SharepointDocument siteDocument;
        try {
            siteDocument = client.getDocument(url, false, siteCollectionUrl);
        } catch (Exception e1) {
            // Fall back to an empty document so the site is still indexed
            siteDocument = getSharepointDocumentFromByteArray("".getBytes());
        }
        return siteDocument;
    }

    /**
     * Indexes a list as metadata only, with an empty body; lastModified appears only in the log
     * and the record gets the current time.
     */
    private Content fetchList(String origURI, long lastModified, Map<String, String> signatureMap, String signature) {
        LOG.info("Fetch {}/{} - List - listUrl={}, lastModified={}, signature={}", itemCounter.getAndIncrement(), totalCount,  origURI, lastModified, signature);

        // Lists are keyed by long, so the string index in the signature is parsed with
        // Long.parseLong.
        Map<String, Object> metadata = gson.fromJson(sharepointMapdb.getLists().get(Long.parseLong(signatureMap.get(MAPDB_INDEX))), Map.class);
        setAcls(metadata);

        metadata.putIfAbsent("_lw_sp_object_type", signatureMap.get(TYPE));
        // The guid is moved to LW_SHAREPOINT_LIST_GUID_S, the field handleDelete uses for list
        // deletes.
        String guid = (String) metadata.remove("guid");
        if (StringUtils.isNotBlank(guid)) {
            metadata.put(LW_SHAREPOINT_LIST_GUID_S, guid);
        }

        // Normalize the metadata fields
        metadata = SharepointUtil.getNormalizedMetadata(metadata);

        Content content = new Content(origURI, System.currentTimeMillis(), "".getBytes());
        metadata.forEach((key, value) -> content.set(key, value));
        return content;
    }

    /**
     * Decides whether a file's contents are skipped by extension: with a non-empty include list
     * anything not matching is excluded, otherwise only names matching the exclude list are
     * excluded. Link items are judged by their target URL in URLUrl_s.
     */
    private boolean isFileExtensionExcluded(String origURL, String contentTypeName, Map<String, Object> metadata) {
        String filename;
        // We need to get the link target to extract its extension. Otherwise, we use the 'origURL'.
        if (StringUtils.containsIgnoreCase(contentTypeName, "link") && metadata != null && metadata.containsKey("URLUrl_s")) {
            filename = (String) metadata.get("URLUrl_s");
        } else {
            filename = origURL;
        }

        // The include list takes priority; the exclude list is consulted only when the include
        // list is missing or empty.
        String[] includeFileContentsFileExtensions = config.getStringArray("includeContentsExtensions");
        if (includeFileContentsFileExtensions == null || includeFileContentsFileExtensions.length == 0) {
            String[] excludeFileContentsExtensions = config.getStringArray("excludeContentsExtensions");
            if (excludeFileContentsExtensions != null) {
                for (String excludeFileContentsFileExtension : excludeFileContentsExtensions) {
                    excludeFileContentsFileExtension = StringUtils.trim(excludeFileContentsFileExtension);
                    // Entries without a dot get one prepended, so "pdf" and ".pdf" behave alike;
                    // matching is a case-insensitive suffix test, so "Report.PDF" matches "pdf".
                    if (excludeFileContentsFileExtension.indexOf('.') == -1) {
                        excludeFileContentsFileExtension = ".".concat(excludeFileContentsFileExtension);
                    }
                    if (StringUtils.isNotBlank(excludeFileContentsFileExtension)) {
                        if (StringUtils.endsWithIgnoreCase(filename, excludeFileContentsFileExtension)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            for (String includeFileContentsFileExtension : includeFileContentsFileExtensions) {
                includeFileContentsFileExtension = StringUtils.trim(includeFileContentsFileExtension);
                if (includeFileContentsFileExtension.indexOf('.') == -1) {
                    includeFileContentsFileExtension = ".".concat(includeFileContentsFileExtension);
                }
                if (StringUtils.isNotBlank(includeFileContentsFileExtension)) {
                    if (StringUtils.endsWithIgnoreCase(filename, includeFileContentsFileExtension)) {
                        return false;
                    }
                }
            }
            // With an include list, a name matching none of its entries is excluded; e.g. includes
            // ["pdf"] excludes "notes.txt".
            return true;
        }
        return false;
    }

    /**
     * Null or non-positive sizes are never disallowed. Example: max 1000 and min -1 reject size
     * 1500 but keep 500; -1 on either bound disables it.
     */
    private boolean isFileSizeDisallowed(Long fileSize) {
        return fileSize != null && fileSize > 0 && (this.maxSizeBytes > -1 && fileSize > this.maxSizeBytes || this.minSizeBytes > -1 && fileSize < this.minSizeBytes);
    }

    /**
     * Builds a list item record from the index: ACLs, parent folder guids, flattened fields, then
     * a body chosen by extension, file and size rules, plus child links for any attachments.
     */
    private Content fetchListItem(String origURI, long lastModified, Map<String, String> signatureMap, String signature) throws Exception {
        LOG.info("Fetch {}/{} - ListItem - Url={}, lastModified={}, signature={}", itemCounter.getAndIncrement(), totalCount,  origURI, lastModified, signature);

        // The counter was already advanced by the log line, so this saves the progress file once
        // every 10000 items, e.g. when the count reaches 10000 or 20000.
        if (itemCounter.get() % 10000 == 0) {
            this.saveCounter();
        }

        // This index is reused below for the attachment links so fetchAttachment can find this
        // parent item.
        long mapdbIndex = Long.parseLong(signatureMap.get(MAPDB_INDEX));
        Map<String, Object> metadata = gson.fromJson(sharepointMapdb.getListItems().get(mapdbIndex), Map.class);
        // siteUrl is moved to LW_SHAREPOINT_SITE_URL_S; the value is null when the index had no
        // siteUrl.
        metadata.put(LW_SHAREPOINT_SITE_URL_S, metadata.remove("siteUrl"));
        String siteCollectionUrl = (String) metadata.get("siteCollectionUrl");
        Object sizeObj = metadata.get("size");
        // Size may be stored as a number or a decimal string; parsing through Double handles both,
        // e.g. "2048.0" becomes 2048.
        Long size = (sizeObj == null) ? null : new Double(Double.parseDouble(String.valueOf(sizeObj))).longValue();

        // We need to set the list with the parent GUIDs in order to know what to delete if a list or list items are deleted
        setAcls(metadata);

        metadata.putIfAbsent("_lw_sp_object_type", signatureMap.get(TYPE));
        String listItemGuid = (String) metadata.get("guid");
        // The set holds the item's own guid plus every ancestor folder guid, so deleting a folder
        // by guid also deletes the items inside it.
        Set<String> parentGuids = Sets.newHashSet(listItemGuid);
        getParentFolderGuids(metadata, parentGuids);
        metadata.put(LW_SHAREPOINT_LISTITEM_GUID, parentGuids);

        // Flatten the metadata
        Map<String, Object> additionalFields = (Map) metadata.remove("additionalFields");
        // Custom column values are lifted to the top level so they become ordinary fields after
        // normalization.
        if (additionalFields != null) {
            metadata.putAll(additionalFields);
        }

        // Add fileDirRef so that the folder information is saved with each file so that it can be searched
        if (metadata.containsKey(FILE_DIR_REF)) {
            metadata.put(LW_FILE_DIR_REF, metadata.get(FILE_DIR_REF));
        }

        // Normalize the metadata fields
        metadata = SharepointUtil.getNormalizedMetadata(metadata);

        // Read after normalization, so the key here is the normalized content type name field.
        String contentTypeName = (String) metadata.get(CONTENT_TYPE_NAME_S);
        Content content;
        // Excluded extensions win over every other rule: the item gets an empty body and a reason
        // field.
        if (this.isFileExtensionExcluded(origURI, contentTypeName, metadata)) {
            content = new Content(origURI, lastModified, signature, "".getBytes());
            metadata.put(FILE_CONTENTS_EXCLUDED_S, "excluded extension");
        } else if (Boolean.TRUE.equals(metadata.get(HAS_FILE_B)) || (StringUtils.isNotBlank(contentTypeName) && CONTENT_TYPE_NAMES_REQUIRE_DOWNLOAD.contains(contentTypeName))) {
            if (this.isFileSizeDisallowed(size)) {
                content = new Content(origURI, lastModified, signature, "".getBytes());
                metadata.put(FILE_CONTENTS_EXCLUDED_S, "file size");
            } else {
                SharepointDocument sharepointDocument = client.getDocument(origURI, false, siteCollectionUrl);
                // When the splitter accepts this content type, the body goes into embedded content
                // from the splitter instead of raw bytes.
                if (doSplit(origURI, sharepointDocument.getContentType())) {
                    content = new Content(origURI, lastModified, signature, CONTAINER);
                    content.setSignature(signature);
                    content.setEmbeddedContent(splitter.split(origURI, sharepointDocument.getContentType(), sharepointDocument.getInputStreamCallable(), this.config.getFullConfig(), metadata));
                } else {
                    content = new Content(origURI, lastModified, signature, sharepointDocument.getBytes());
                }
            }
        } else {
            content = new Content(origURI, lastModified, signature, "".getBytes());
        }

        metadata.forEach((key, value) -> content.set(key, value));

        // When the item has attachments, each one becomes an outgoing link whose JSON carries type
        // "attachment" and the parent's mapdbIndex, so a later fetch routes it to fetchAttachment.
        if (metadata.containsKey("attachments_b") && (Boolean) metadata.get("attachments_b")) {
            // Attachments are keyed by the list item's guid as read before normalization.
            List attachments = gson.fromJson(sharepointMapdb.getListItemAttachments().get(listItemGuid), List.class);
            for (Object attachmentObj : attachments) {
                Map attachment = (Map) attachmentObj;
                // The index is stored as a number, so after the Gson round trip it arrives in the
                // signature as a Double.
                attachment.put(MAPDB_INDEX, mapdbIndex);
                attachment.put(TYPE, "attachment");
                // we need to have strings in order to persist the object
                content.addLinkMap((String) attachment.get("id"), gson.toJson(attachment));
            }
        }

        return content;
    }

    /**
     * Builds an attachment record from its parent list item: ACL and other _lw_ fields, parent
     * links and guids are copied from the parent, then the file is downloaded unless its extension
     * is excluded.
     */
    private Content fetchAttachment(String origURI, long lastModified, Map<String, String> signatureMap, String signature) throws Exception {
        LOG.info("Fetch {}/{} - Attachment - url={}, lastModified={}, signature={}", itemCounter.getAndIncrement(), totalCount,  origURI, lastModified, signature);

        // Parsed through Double because the index was written as a JSON number; e.g. 42 comes back
        // as 42.0, which Long.parseLong would reject.
        long mapdbIndex = new Double(Double.parseDouble(String.valueOf(signatureMap.get(MAPDB_INDEX)))).longValue();
        Map<String, Object> parentListItemMetadata = gson.fromJson(sharepointMapdb.getListItems().get(mapdbIndex), Map.class);
        String siteCollectionUrl = (String) parentListItemMetadata.get("siteCollectionUrl");

        // ACLs are resolved on the parent so the _lw_ fields copied below include the parent's
        // _lw_acl.
        setAcls(parentListItemMetadata);

        // Starts from an empty map so only the selected parent fields reach the attachment, not
        // all of the parent's columns.
        Map<String, Object> metadata = Maps.newHashMap();
        if (parentListItemMetadata.get("fileRef") != null) {
            metadata.put("parent_file_ref", parentListItemMetadata.get("fileRef"));
        }
        if (parentListItemMetadata.get("viewUrl") != null) {
            metadata.put("parent_view_url", parentListItemMetadata.get("viewUrl"));
        }
        // Removing siteUrl from the parent map also keeps it out of the _lw_ copy loop below.
        metadata.put(LW_SHAREPOINT_SITE_URL_S, parentListItemMetadata.remove("siteUrl"));

        // We need to set the parentGuid in order to index it for searching for deletion of deleted folders or list items, so that we can delete attachments
        Set<String> parentGuids = Sets.newHashSet((String) parentListItemMetadata.get("guid"));
        getParentFolderGuids(parentListItemMetadata, parentGuids);
        metadata.put(LW_SHAREPOINT_LISTITEM_GUID, parentGuids);

        // Copies every _lw_ field from the parent, such as ACLs and inherited-roles fields, so the
        // attachment shares the parent's access rules.
        for (Map.Entry<String, Object> listField : parentListItemMetadata.entrySet()) {
            if (listField.getKey().startsWith("_lw_")) {
                metadata.put(listField.getKey(), listField.getValue());
            }
        }

        metadata.putIfAbsent("_lw_sp_object_type", signatureMap.get(TYPE));

        // Normalize the metadata fields
        metadata = SharepointUtil.getNormalizedMetadata(metadata);

        Content content;
        // No content type name is passed, so the extension test always uses the attachment URL.
        if (this.isFileExtensionExcluded(origURI, null, metadata)) {
            content = new Content(origURI, lastModified, signature, "".getBytes());
            metadata.put(FILE_CONTENTS_EXCLUDED_S, "excluded extension");
        } else {
            // Unlike list items, attachments skip the size checks and pass true as the second
            // argument of getDocument.
            SharepointDocument sharepointDocument = client.getDocument(origURI, true, siteCollectionUrl);
            if (doSplit(origURI, sharepointDocument.getContentType())) {
                content = new Content(origURI, lastModified, signature, CONTAINER);
                content.setSignature(signature);
                content.setEmbeddedContent(splitter.split(origURI, sharepointDocument.getContentType(), sharepointDocument.getInputStreamCallable(), this.config.getFullConfig(), metadata));
            } else {
                content = new Content(origURI, lastModified, signature, sharepointDocument.getBytes());
            }
        }
        // Fields are set after the body is chosen, so the exclusion reason added above is
        // included.
        metadata.forEach((key, value) -> content.set(key, value));

        return content;
    }

    /**
     * Indexes a file reached over WebDAV using the metadata and ACLs of the site whose index is in
     * the signature, always through the splitter as a container record.
     */
    private Content fetchWebdavFile(String origURI, long lastModified, Map<String, String> signatureMap, String signature) throws Exception {
        LOG.info("Fetch {}/{} - Webdav File - url={}, lastModified={}, signature={}", itemCounter.getAndIncrement(), totalCount,  origURI, lastModified, signature);

        // Sites are keyed by string, so the signature's mapdbIndex is used without parsing.
        Map<String, Object> siteMetadata = gson.fromJson(sharepointMapdb.getSites().get(signatureMap.get(MAPDB_INDEX)), Map.class);
        String siteCollectionUrl = (String) siteMetadata.get("siteCollectionUrl");

        // We need to set the list with the parent GUIDs in order to know what to delete if a list or list items are deleted
        setAcls(siteMetadata);
        // Same object-identity handling as fetchSiteImpl, so deleting the site by identity also
        // removes its WebDAV files.
        List siteParentObjectIdentities = (List) siteMetadata.get(LW_SHAREPOINT_SITE_OI_SS);
        if (siteParentObjectIdentities == null) {
            siteParentObjectIdentities = Lists.newArrayList();
        }
        String oi = (String) siteMetadata.remove("objectIdentity");
        if (oi != null && !siteParentObjectIdentities.contains(oi)) {
            siteParentObjectIdentities.add(oi);
        }
        siteMetadata.put(LW_SHAREPOINT_SITE_OI_SS, siteParentObjectIdentities);

        // Downloaded through the WebDAV call instead of getDocument, and without the extension or
        // size checks used for list items.
        SharepointDocument siteDocument = client.getWebdavDocument(origURI);
        Content content = new Content(origURI, System.currentTimeMillis(), signature, CONTAINER);
        siteMetadata.putIfAbsent("_lw_sp_object_type", "webdavFile");
        siteMetadata = SharepointUtil.getNormalizedMetadata(siteMetadata);
        // Unlike the list item and attachment paths, no doSplit check is made here and the
        // splitter is always called.
        content.setEmbeddedContent(splitter.split(origURI, siteDocument.getContentType(), siteDocument.getInputStreamCallable(), this.config.getFullConfig(), siteMetadata));
        siteMetadata.forEach((key, value) -> content.set(key, value));
        return content;
    }

    /**
     * A missing splitter means no splitting, so callers keep raw bytes.
     */
    private boolean doSplit(String origURI, String contentType) {
        return null != this.splitter && this.splitter.shouldSplit(origURI, contentType);
    }

    /**
     * The supplier creates a new stream over the same bytes on each call, so the content can be
     * read more than once; the content type is left null.
     */
    private SharepointDocument getSharepointDocumentFromByteArray(byte[] content) {
        return new SharepointDocument(() -> new ByteArrayInputStream(content), null);
    }
}
