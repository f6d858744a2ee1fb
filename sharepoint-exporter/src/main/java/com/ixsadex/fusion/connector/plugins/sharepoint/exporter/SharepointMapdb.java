/*
 * Owns the MapDB tables that persist SharePoint export state in an export directory, all opened
 * through one MultiFileMapdb. The constructor prepares the directory and a marker file, open binds
 * each table field in read-only or writable mode, and callers then read and write through the
 * fields or getters until finish or close commits. When no full export is complete, lists and list
 * items take a separate path: they are opened as sinks by createListsSink and createListItemsSink,
 * filled with the add methods, then loaded by the matching FromSink methods. Manual operations are
 * read once from a CSV file in the same directory and held in memory.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;
import org.mapdb.Serializer;
import org.mapdb.serializer.GroupSerializer;
import org.mapdb.serializer.SerializerJava;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointMapdb implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(SharepointMapdb.class);

    // Use same classloader for all tables using SERIALIZER_JAVA
    SerializerJava SERIALIZER_JAVA = new SerializerJava(MultiFileMapdb.class.getClassLoader());
    /*****************************
     * Begin mapdbs
     *****************************/
    // To add new mapdbs, create a field to hold the connection and a
    // corresponding open call in the open method.

    MultiFileMapdb multiFileMapdb;
    MultiFileMapdb.MapDBTable <String, String> siteCollections; // Key=full url, value=siteCollection json
    MultiFileMapdb.MapDBTable <String, String> sites; // Key=site oi, value=site collection oi
    MultiFileMapdb.MapDBTable <String, String> siteWebDavUrls;  // Key=siteWebDavUrl, value=siteCollectionUrl - Used for attachments
    MultiFileMapdb.MapDBTable <String, String> taxonomyTermGroups; // Key=term set group oi, value=json
    MultiFileMapdb.MapDBTable <String, String> taxonomyTermSetCollections; // Key=term set oi, value=json
    MultiFileMapdb.MapDBTable <String, Map <String, String>> siteCollectionTerms; // Key=site coll url, value=map (key=term set id, value terms in this group )
    MultiFileMapdb.MapDBTable <String, String> siteCollectionLastFetchToken; // Key=siteCollection, value=last fetch token
    /**
     * Assigned by open only when a full export is complete; otherwise createListsSink assigns it,
     * and it stays null until then.
     */
    MultiFileMapdb.MapDBTable <Long, String> lists;// Key=ListNextChangeToken(Java_long index), value=Sharepoint List
    MultiFileMapdb.MapDBTable <Long, String> listItems; // Key=ListNextChangeToken(), + # list item number, value=list object
    MultiFileMapdb.MapDBTable <String, String> listItemAttachments; // Key=webdav-url, value=Sharepoint List Item (SpListItem object)
    MultiFileMapdb.MapDBTable <String, String> roleDefinitions; // Key=siteUrl:roleDefinitionId, value=Sharepoint RoleDefinition
    MultiFileMapdb.MapDBTable <String, String> roleAssignments; // Sharepoint roleDefinition for Key=Sharepoint RoleAssignment.hashKey or ListItem
    MultiFileMapdb.MapDBTable <String, Boolean> allUsersRoleAssignments; // Key=principal name/oi, value= true
    // TODO look at inheritedRoles
    MultiFileMapdb.MapDBTable <String, String> inheritsRolesFrom; // These can be site:\lists\listGuid or site:\lists\List:item
    MultiFileMapdb.MapDBTable <String, Boolean> uniqueRoleAssignments; // Set

    /**
     * Replaced by a new empty map on every call to open.
     */
    ConcurrentMap <String, RolesUpdate> aclUpdates; // From change log, not saved as part of job state
    // Roles updates for a list item that were done after the full crawl
    MultiFileMapdb.MapDBTable <String, RoleInheritanceChange> roleInheritanceChanges; // Object with key=listItemGuid, value=weUniqueIsSet
    MultiFileMapdb.MapDBTable <String, String> exportMap; // After a full export this map holds the sp to fusion migration map
    MultiFileMapdb.MapDBTable <String, SiteCollectionDeletionRecord> siteCollectionDeletionRecords;
    /**
     * Holds one entry under key "long", the epoch milliseconds of the last writable open.
     */
    MultiFileMapdb.MapDBTable <String, Long> exportTime; // Export time
    /**
     * Holds one entry under key "boolean", set to true by finish; open reads it before opening any
     * other table.
     */
    MultiFileMapdb.MapDBTable <String, Boolean> fullExportComplete;
    MultiFileMapdb.MapDBTable <String, String> folders; // Key=ListGuid + "\Folder\ItemId + folder item id
    MultiFileMapdb.MapDBTable <String, String> siteCollectionUrlToOi; // Key=siteCollectionUrl, value=siteCollectionOi

    /*****************************
     * End mapdbs
     *****************************/
    File exportDirectory;
    /**
     * Marker file "sp-export-filename" written by the constructor and checked by exists().
     */
    File mapdbFileName;

    /**
     * Filled by loadManualOperations; a later line for the same site collection URL replaces an
     * earlier one.
     */
    Map<String, ManualOperation> manualOperations = Maps.newHashMap(); // key=SiteCollections

    public SharepointMapdb(File exportDirectory){
        this.exportDirectory = exportDirectory;
        // mkdirs returns false when the directory already exists, so the log line appears only
        // when it is first created.
        if (this.exportDirectory.mkdirs()){
            logger.info("Created export directory: {}", this.exportDirectory);
        }

        // No table is opened here; every table field stays null until open is called.
        multiFileMapdb = new MultiFileMapdb(exportDirectory);

        mapdbFileName = new File(exportDirectory, "sp-export-filename");
        // Writes and reads back the marker to check the directory can be written; the assert
        // compares only when JVM assertions are enabled, and an IOException is rethrown as
        // SharepointRuntimeException.
        try {
            FileUtils.writeStringToFile(mapdbFileName, "test", StandardCharsets.UTF_8);
            String res = FileUtils.readFileToString(mapdbFileName, StandardCharsets.UTF_8);
            assert "test".equals(res);
        } catch (IOException e) {
            throw new SharepointRuntimeException(e);
        }
    }
    /**
     * Each line has the form siteCollectionUrl;;;TASK_NAME with an optional ;;;timestamp. An
     * unknown task name, a blank line or a line without ";;;" is skipped with a warning. The finally
     * block still runs in every case, so the file is emptied, or created empty if missing.
     */
    public void loadManualOperations(){
        File manualOperationsFile = new File(exportDirectory, "manual-operations.csv");
        try {
            if (manualOperationsFile.exists()) {
                List<String> lines = FileUtils.readLines(manualOperationsFile, StandardCharsets.UTF_8);
                logger.info("Manual op file {} exists with {} lines", manualOperationsFile.getAbsolutePath(), lines.size());
                for (String line : lines) {
                    // A line "siteA;;;TASK;;;ts" splits into three parts; any parts past the third
                    // are ignored.
                    String[] lineSplit = line.split(";;;"); //Semicolon semicolon semicolon
                    if (lineSplit.length < 2) {
                        logger.warn("Skipping malformed manual operation line: '{}'", line);
                        continue;
                    }
                    ManualOperation manualOperation = new ManualOperation();
                    manualOperation.setSiteCollectionUrl(lineSplit[0]);
                    try {
                        manualOperation.setManualOperationTask(ManualOperation.ManualOperationTask.valueOf(lineSplit[1]));
                    } catch (IllegalArgumentException e) {
                        logger.warn("Skipping manual operation line with unknown task: '{}'", line);
                        continue;
                    }
                    if (lineSplit.length > 2){
                        manualOperation.setTimestampString(lineSplit[2]);
                    }
                    // Keyed by the site collection URL, so a duplicate URL keeps only its last
                    // valid line.
                    manualOperations.put(lineSplit[0], manualOperation);
                }

            }
        } catch (IOException e) {
            logger.error("Could not read the manual operations file: {}", manualOperationsFile.getAbsolutePath(), e);
        } finally {
            // Always clear the manual operations file to be read just once
            try {
                FileUtils.writeStringToFile(manualOperationsFile, "", StandardCharsets.UTF_8);
            } catch (IOException e) {
                logger.error("Could not clear the manual operations file: {}", manualOperationsFile.getAbsolutePath(), e);
            }
        }
    }

    public boolean exists(){
        // True once the constructor has written the marker; it says nothing about whether the
        // table files exist.
        return mapdbFileName.exists();
    }

    /**
     * Called when the full export started is complete so the map is written and committed
     * @param exportMap
     */
    void finish(Map<String, String> exportMap) {
        // Save contents of old map to new map
        for (Map.Entry<String, String> entry : exportMap.entrySet()){
            try {
                // The parameter shadows the exportMap field, so this.exportMap is the table being
                // filled; each row is put separately so a failing row is logged and skipped
                // without stopping the rest.
                this.exportMap.treeMap.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                logger.error("Could not save export map row '{}': '{}' due to error.", entry.getKey(), entry.getValue(), e);
            }
        }
        // Set before close so the flag and the copied rows are committed together.
        fullExportComplete.treeMap.put("boolean", true);
        close();
    }

    @Override
    public void close() {
        multiFileMapdb.commitAndClose();
        logger.info("SharePoint mapdb has been successfully committed and closed.");
    }

    public void clean() {
        multiFileMapdb.clear();
    }

    public void open() {
        // Opens writable, which also stamps exportTime.
        open(false);
    }

    public String exportToBlobStore(boolean preserveFullExportDb) throws IOException {
        // Delegates to MultiFileMapdb; the flag and the returned string pass through unchanged.
        return multiFileMapdb.exportToBlobStore(preserveFullExportDb);
    }

    public void loadLatestFromBlobStore(String blobUrl) throws IOException {
        multiFileMapdb.loadLatestFromBlobStore(blobUrl);
    }

    public void printSummary() {
        // Requires open to have run, since siteCollections is null before that; an empty table is
        // read as no earlier export, hence a full crawl.
        if (siteCollections.treeMap.isEmpty()){
            logger.info("Summary of sharepoint export mapdb {} - This is a full crawl.", multiFileMapdb.directory);
        } else {
            logger.info("Summary of sharepoint export mapdb {} - This is an incremental crawl - numExistingSiteCollections={}",
                    multiFileMapdb.directory, siteCollections.treeMap.size());
        }
    }

    /**
     * Non-static inner class, so it needs an enclosing SharepointMapdb instance, as in open.
     */
    public class CouldNotMoveMapDBToReadOnly extends RuntimeException {
        public CouldNotMoveMapDBToReadOnly(String message) {
            super(message);
        }
    }

    /**
     * Open the mapdb tables. Opening read-only requires a completed full export.
     */
    public void open(boolean readOnly) {
        // Set before any table is opened so that each open call below sees the chosen mode.
        multiFileMapdb.readOnly = readOnly;
        // Opened first because the read-only check and the lists/listItems decision both depend on
        // it.
        fullExportComplete = multiFileMapdb.open("fullExportComplete", Serializer.STRING, Serializer.BOOLEAN);
        if (readOnly && !fullExportIsComplete()) {
            throw new CouldNotMoveMapDBToReadOnly("Cannot open read-only mapdb because full export was not completed");
        }
        siteCollections = multiFileMapdb.open("siteCollections", Serializer.STRING, Serializer.STRING);
        sites = multiFileMapdb.open("sites", Serializer.STRING, Serializer.STRING);
        siteWebDavUrls = multiFileMapdb.open("siteWebDavUrls", Serializer.STRING, Serializer.STRING);
        taxonomyTermGroups = multiFileMapdb.open("taxonomyTermGroups", Serializer.STRING, Serializer.STRING);
        taxonomyTermSetCollections = multiFileMapdb.open("taxonomyTermSetCollections", Serializer.STRING, Serializer.STRING);
        siteCollectionDeletionRecords = multiFileMapdb.open("siteCollectionDeletionRecords", Serializer.STRING, (GroupSerializer) SERIALIZER_JAVA);
        exportTime = multiFileMapdb.open("exportTime", Serializer.STRING, Serializer.LONG);
        exportMap = multiFileMapdb.open("exportMap", Serializer.STRING, (GroupSerializer) SERIALIZER_JAVA);

        // Only if a full export is complete
        if (fullExportComplete != null && fullExportIsComplete()) {
            lists = multiFileMapdb.open("lists", Serializer.LONG, Serializer.STRING);
            listItems = multiFileMapdb.open("listItems", Serializer.LONG, Serializer.STRING);
        }
        uniqueRoleAssignments = multiFileMapdb.open("uniqueRoleAssignments", Serializer.STRING, Serializer.BOOLEAN);
        roleInheritanceChanges = multiFileMapdb.open("roleInheritanceChanges", Serializer.STRING, (GroupSerializer) SERIALIZER_JAVA);
        inheritsRolesFrom = multiFileMapdb.open("inheritsRolesFrom", Serializer.STRING, Serializer.STRING);
        roleDefinitions = multiFileMapdb.open("roleDefinitions", Serializer.STRING, Serializer.STRING);
        roleAssignments = multiFileMapdb.open("roleAssignments", Serializer.STRING, Serializer.STRING);
        allUsersRoleAssignments = multiFileMapdb.open("allUsersRoleAssignments", Serializer.STRING, Serializer.BOOLEAN);
        listItemAttachments = multiFileMapdb.open("listItemAttachments", Serializer.STRING, Serializer.STRING);
        aclUpdates = Maps.newConcurrentMap();
        folders = multiFileMapdb.open("folders", Serializer.STRING, Serializer.STRING);
        siteCollectionLastFetchToken = multiFileMapdb.open("siteCollectionLastFetchToken", Serializer.STRING, Serializer.STRING);
        siteCollectionUrlToOi = multiFileMapdb.open("siteCollectionUrlToOi", Serializer.STRING, Serializer.STRING);
        // The store name differs from the field name and must stay as is to find data stored under
        // it; this table uses MapDB's own Java serializer, not SERIALIZER_JAVA.
        siteCollectionTerms = multiFileMapdb.open("siteCollectionTermGroupsMap", Serializer.STRING, Serializer.JAVA);
        if (!readOnly) {
            // Only a writable open records the current time, so a read-only open leaves the stored
            // timestamp alone.
            exportTime.treeMap.put("long", Instant.now().toEpochMilli());
        }
    }

    public boolean fullExportIsComplete() {
        // False when the table or its map is missing or the flag is absent or false.
        return fullExportComplete != null
                && fullExportComplete.treeMap != null
                && Boolean.TRUE.equals(fullExportComplete.treeMap.get("boolean"));
    }

    public ConcurrentMap <String, String> getSites() {
        return sites.treeMap;
    }

    public void createListsSink() {
        if (!fullExportIsComplete()) {
            // The trailing true opens the table with a sink for batch loading; after a complete
            // full export, open has already assigned lists and nothing changes here.
            lists = multiFileMapdb.open("lists", Serializer.LONG, Serializer.STRING, true);
        }
    }

    public void addListToSink (long listIndex, String listJson){
        // Writes go to the sink while one exists, otherwise straight into the tree map, so the
        // same call works in both modes.
        if (lists.sink == null){
            // Insert
            lists.treeMap.put(listIndex, listJson);
        } else {
            // Batch insert
            lists.sink.put(listIndex, listJson);
        }
    }

    public void createListsFromSink(){
        // Without a sink the rows are already in the tree map, so there is nothing to load.
        if (lists.sink != null) {
            lists.loadMapFromSink();
        }
    }

    public ConcurrentMap <Long, String> getLists() {
        return lists.treeMap;
    }


    public void createListItemsSink() {
        if (!fullExportIsComplete()) {
            listItems = multiFileMapdb.open("listItems", Serializer.LONG, Serializer.STRING, true);
        }
    }

    public void addListItem(Long listItemIndex, String listItemJson) {
        // Same sink-or-tree-map choice as addListToSink; createListItemsSink must run first when
        // no full export is complete.
        if (listItems.sink == null) {
            listItems.treeMap.put(listItemIndex, listItemJson);
        } else {
            listItems.sink.put(listItemIndex, listItemJson);
        }
    }

    public void createListItemsFromSink() {
        if (listItems.sink != null) {
            listItems.loadMapFromSink();
        }
    }

    public ConcurrentMap <Long, String> getListItems() {
        return listItems.treeMap;
    }

    public ConcurrentMap <String, String> getRoleAssignments() {
        return roleAssignments.treeMap;
    }

    public ConcurrentMap <String, String> getFolders() {
        return folders.treeMap;
    }

    public ConcurrentMap <String, String> getListItemAttachments() {
        return listItemAttachments.treeMap;
    }

    public ConcurrentMap <String, Boolean> getAllUsersRoleAssignments() {
        return allUsersRoleAssignments.treeMap;
    }

    public Map<String, String> getTermsForSiteCollection(String siteCollectionUrl) {
        // On a miss an empty HashMap is stored under the URL and returned, so later calls for the
        // same URL find an entry.
        Map<String, String> terms = siteCollectionTerms.treeMap.get(siteCollectionUrl);
        if (terms == null) {
            terms = Maps.newHashMap();
            siteCollectionTerms.treeMap.put(siteCollectionUrl, terms);
        }
        return terms;
    }

    public void setTermsForSiteCollection(String siteCollectionUrl, Map<String, String> terms) {
        siteCollectionTerms.treeMap.put(siteCollectionUrl, terms);
    }

    public MultiFileMapdb.MapDBTable <String, String> getSiteCollectionUrlToOi() {
        // Returns the table wrapper itself, unlike the other getters, which return its treeMap.
        return siteCollectionUrlToOi;
    }
}
