/*
 * Command-line tool that reads a finished export's MapDB store under the -d directory and mirrors
 * it as a folder tree of JSON files under "site-dump". main parses the options into a fresh
 * instance and then calls run, which recreates site-dump, writes the change-token map, and then
 * walks sites, lists, folders and list items in that order. For each record it creates a directory
 * from the record's server-relative URL or fileRef and writes the record's metadata there.
 * handleRoleAssignments is shared by the site, list and list-item passes, and export statistics
 * are written last.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class SharepointExportLibraryDump {


    /**
     * Parses each stored record into an untyped Map and writes it back pretty-printed; parsed JSON
     * booleans arrive as Boolean, which the casts below rely on.
     */
    static Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @Option(name = "-d", usage = "The full path of where you generated the export output", required = true)
    private String exportDirectoryPath;

    /**
     * With -s, the site, list and list-item metadata and the role-assignment files are skipped,
     * and each list item gets a small .txt file instead; records from the folders map still get
     * __folder__.json.
     */
    @Option(name = "-s", usage = "Skip writing sharepoint metadata as a json file alongside each object")
    private boolean skipMetadata;


    public static void main(String [] args) throws Exception {

        SharepointExportLibraryDump sharepointExportWeb = new SharepointExportLibraryDump();
        CmdLineParser parser = new CmdLineParser(sharepointExportWeb);

        try {
            parser.parseArgument(args);
        } catch( CmdLineException e ) {
            // handling of wrong arguments
            parser.printUsage(System.out);
            System.out.println(e.getLocalizedMessage());
            // Rethrows after printing usage so the tool stops here rather than running with a null
            // export path.
            throw e;
        }

        sharepointExportWeb.run();
    }




    private void run() throws Exception {
        File exportDirectory = new File(exportDirectoryPath);

        File exportDirectoryDump = new File(exportDirectory, "site-dump");
        // Removes any earlier dump so files from records no longer in the store do not survive
        // into this one.
        if(exportDirectoryDump.exists()) {
            FileUtils.deleteDirectory(exportDirectoryDump);
        }
        exportDirectoryDump.mkdirs();


        SharepointMapdb sharepointMapdb = new SharepointMapdb(exportDirectory);
        sharepointMapdb.open(true);

        File changeTokenMap = new File(exportDirectoryDump, "change-token-map.json");
        // Uses Jackson rather than the Gson instance, so the token map is written compact, not
        // pretty-printed.
        FileUtils.writeStringToFile(changeTokenMap, new ObjectMapper().writeValueAsString(sharepointMapdb.siteCollectionLastFetchToken.treeMap), StandardCharsets.UTF_8);

        Iterator<String> iterator = sharepointMapdb.sites.treeMap.valueIterator();

        while(iterator.hasNext()) {
            String nextValue = iterator.next();
            Map mapRes = GSON.fromJson(nextValue, Map.class);
            String serverRelativeUrl = (String) mapRes.get("serverRelativeUrl");
            System.out.println("site: " + serverRelativeUrl);

            // The path is joined by plain string concatenation, so the URL must begin with "/";
            // for example ".../site-dump" plus "/sites/a" gives ".../site-dump/sites/a".
            File dir = new File(exportDirectoryDump.getAbsolutePath() + serverRelativeUrl);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            handleRoleAssignments(exportDirectoryDump, sharepointMapdb, mapRes, serverRelativeUrl);
            if(!skipMetadata) {
                try {
                    FileUtils.writeStringToFile(new File(exportDirectoryDump.getAbsolutePath() + serverRelativeUrl + "/__site__.json"), GSON.toJson(mapRes), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        iterator = sharepointMapdb.lists.treeMap.valueIterator();
        while(iterator.hasNext()) {
            String nextValue = iterator.next();
            Map mapRes = GSON.fromJson(nextValue, Map.class);
            String serverRelativeUrl = (String) mapRes.get("serverRelativeUrl");
            System.out.println("list: " + serverRelativeUrl);
            File dir = new File(exportDirectoryDump.getAbsolutePath() + serverRelativeUrl);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            if(!skipMetadata) {
                try {
                    FileUtils.writeStringToFile(new File(exportDirectoryDump.getAbsolutePath() + serverRelativeUrl + "/__list__.json"), GSON.toJson(mapRes), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            handleRoleAssignments(exportDirectoryDump, sharepointMapdb, mapRes, serverRelativeUrl);
        }


        // Unlike the other passes, this one writes metadata even when skipMetadata is set and does
        // not handle role assignments.
        iterator = sharepointMapdb.folders.treeMap.valueIterator();
        while(iterator.hasNext()) {
            String nextValue = iterator.next();
            Map mapRes = GSON.fromJson(nextValue, Map.class);
            String fileRef = (String) mapRes.get("fileRef");
            System.out.println("folder: " + fileRef);
            File dir = new File(exportDirectoryDump.getAbsolutePath() + fileRef);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            try {
                FileUtils.writeStringToFile(new File(exportDirectoryDump.getAbsolutePath() + fileRef + "/__folder__.json"), GSON.toJson(mapRes), StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        iterator = sharepointMapdb.listItems.treeMap.valueIterator();
        while(iterator.hasNext()) {
            String nextValue = iterator.next();
            Map mapRes = GSON.fromJson(nextValue, Map.class);
            String fileRef = (String) mapRes.get("fileRef");
            String fileDirRef = (String) mapRes.get("fileDirRef");
            Boolean folder = (Boolean) mapRes.get("folder");
            // A missing or false folder flag sends the record down the list-item branch.
            if(Boolean.TRUE.equals(folder)) {
                System.out.println("folder: " + fileRef);
                File dir = new File(exportDirectoryDump.getAbsolutePath() + fileRef);
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                if(!skipMetadata) {
                    try {
                        FileUtils.writeStringToFile(new File(exportDirectoryDump.getAbsolutePath() + fileRef + "/__folder__.json"), GSON.toJson(mapRes), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                System.out.println("listitem: " + fileRef);
                // Only the parent folder (fileDirRef) is created for an item, and the suffix is
                // appended to fileRef with no slash, so "/sites/a/Docs/r.docx" yields
                // "r.docx__listitem__.json" inside "/sites/a/Docs".
                File dir = new File(exportDirectoryDump.getAbsolutePath() + fileDirRef);
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                if(!skipMetadata) {
                    try {
                        FileUtils.writeStringToFile(new File(exportDirectoryDump.getAbsolutePath() + fileRef + "__listitem__.json"), GSON.toJson(mapRes), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        // The text file holds "text-" followed by the fileRef, so each item still
                        // appears in the tree when metadata is skipped.
                        FileUtils.writeStringToFile(new File(exportDirectoryDump.getAbsolutePath() + fileRef + "__listitem__.txt"), "text-" + fileRef, StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Called for folders and items alike, keyed by fileRef, after the item's own file has
            // been written.
            handleRoleAssignments(exportDirectoryDump, sharepointMapdb, mapRes, fileRef);
        }


        // Written last, after every record has been dumped, from the store's export map.
        new ObjectMapper().writeValue(new File(exportDirectoryDump, "export-stats.json"), sharepointMapdb.exportMap.treeMap);
    }




    /**
     * Acts only when hasUniqueRoleAssignments is TRUE: it takes inheritsRolesFrom.value as the key
     * into the roleAssignments map, parses that stored JSON list, and writes it as
     * "__unique_role_assignments__.json" under the given path. Its IOExceptions are not caught
     * here, so a failed write ends run, unlike the metadata writes, which only print a stack
     * trace.
     */
    private void handleRoleAssignments(File exportDirectoryDump, SharepointMapdb sharepointMapdb, Map mapRes, String serverRelativeUrl) throws IOException {
        Boolean hasUniqueRoleAssignments = (Boolean) mapRes.get("hasUniqueRoleAssignments");
        if(Boolean.TRUE.equals(hasUniqueRoleAssignments)) {
            String inheritsRolesFrom = (String) ((Map)mapRes.get("inheritsRolesFrom")).get("value");
            List rolesList = GSON.fromJson(sharepointMapdb.roleAssignments.treeMap.get(inheritsRolesFrom), List.class);
            if(!skipMetadata) {
                FileUtils.writeStringToFile(new File(exportDirectoryDump.getAbsolutePath() + serverRelativeUrl + "/__unique_role_assignments__.json"), GSON.toJson(rolesList), StandardCharsets.UTF_8);
            }
        }
    }

}
