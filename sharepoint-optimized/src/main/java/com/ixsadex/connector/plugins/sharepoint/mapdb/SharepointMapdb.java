package com.ixsadex.connector.plugins.sharepoint.mapdb;

import com.ixsadex.connector.plugins.sharepoint.helper.ExportDirectoryProvider;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * The fetcher's local store, a MapDB file in the connector's export directory: the taxonomy terms of each site
 * collection (term guid to term JSON), kept across jobs.
 */
@Slf4j
public class SharepointMapdb implements AutoCloseable {

    private final File file;
    private DB db;
    private ConcurrentMap<String, Map<String, String>> siteCollectionTerms;

    @Inject
    public SharepointMapdb(ExportDirectoryProvider exportDirectoryProvider) {
        this.file = new File(exportDirectoryProvider.get(), "sharepoint-optimized.mapdb");
    }

    /**
     * Opens the store, creating it when missing; a damaged file throws {@link org.mapdb.DBException.DataCorruption}.
     */
    @SuppressWarnings("unchecked")
    public synchronized void open() {
        db = DBMaker.fileDB(file).make();
        siteCollectionTerms = (ConcurrentMap<String, Map<String, String>>) db
                .hashMap("siteCollectionTerms", Serializer.STRING, Serializer.JAVA).createOrOpen();
    }

    /** Closes the store and deletes its file, so the next open starts empty. */
    public synchronized void clean() {
        close();
        if (file.exists() && !file.delete()) {
            log.warn("Could not delete the store {}", file);
        }
        if (siteCollectionTerms != null) {
            open();
        }
    }

    public void printSummary() {
        log.info("Store {}: terms of {} site collections", file, siteCollectionTerms.size());
    }

    public void setTermsForSiteCollection(String siteCollectionUrl, Map<String, String> terms) {
        siteCollectionTerms.put(siteCollectionUrl, new HashMap<>(terms));
        db.commit();
    }

    public Map<String, String> getTermsForSiteCollection(String siteCollectionUrl) {
        return siteCollectionTerms.getOrDefault(siteCollectionUrl, Collections.emptyMap());
    }

    @Override
    public synchronized void close() {
        if (db != null && !db.isClosed()) {
            db.close();
        }
    }
}
