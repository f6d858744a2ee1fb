/*
 * Runs a small embedded Jetty web server for browsing a SharePoint export that already sits on
 * disk. main binds the -p and -d options into fields with args4j, then run opens one
 * SharepointMapdb store on the export directory and starts the server on its own thread. A single
 * handler dispatches on the request path. Two download paths stream raw files from the
 * "file-export" subdirectory. Every other path writes an HTML page: a header of links with entry
 * counts, then a section chosen by the path, built by the helper methods from the same store.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * Holds the parsed command-line settings; the server and all its page rendering are set up inside
 * run, which uses these fields.
 */
public class SharepointExportWeb {

    /**
     * Shared by the request handler and every helper. Pretty printing only changes toJson output,
     * which formatJsonToHtml shows indented inside pre tags; parsing is unaffected.
     */
    static Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * args4j overwrites this default only when -p is given, so the server binds 50505 otherwise.
     */
    @Option(name = "-p", usage = "Port the server will run on. If you leave it default, it will pick 50505.")
    private int port = 50505;

    /**
     * Because the option is required, parseArgument throws CmdLineException when -d is absent, and
     * main then prints usage before rethrowing.
     */
    @Option(name = "-d", usage = "The full path of where you generated the export output", required = true)
    private String exportDirectoryPath;

    /**
     * Entry point: fills the annotated fields from args, then hands control to run.
     */
    public static void main(String[] args) throws Exception {
        SharepointExportWeb sharepointExportWeb = new SharepointExportWeb();
        // The parser reads the @Option annotations on this instance and writes parsed values
        // straight into its fields.
        CmdLineParser parser = new CmdLineParser(sharepointExportWeb);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            // On a bad or missing option, the usage text and the parser message both go to
            // standard output. The exception is then rethrown, so main ends with it instead of
            // starting a server with unset fields.
            parser.printUsage(System.out);
            System.out.println(e.getLocalizedMessage());
            throw e;
        }
        // run returns right after starting the server thread. That thread is created from the main
        // thread and so is non-daemon, which keeps the JVM alive after main returns.
        sharepointExportWeb.run();
    }

    /**
     * Builds the paths, opens the store once for every request, and starts the server thread. The
     * lambda and the anonymous handler capture exportDir and sharepointMapdb, so all requests
     * share one open store.
     */
    private void run() throws Exception {
        File exportDirectory = new File(exportDirectoryPath);
        // Downloadable content lives here. List item files are named by their numeric index, and
        // attachments by "<index>_attachment_<n>".
        File exportDir = new File(exportDirectory, "file-export");
        SharepointMapdb sharepointMapdb = new SharepointMapdb(exportDirectory);
        // The store must be opened before the server starts, because the handler reads its treeMap
        // fields from the first request on.
        sharepointMapdb.open(true);
        Server server = new Server(port);
        // The server is configured, started and joined on this thread. join blocks until the
        // server stops, so the thread lives as long as the server does.
        Thread serverThread =
            new Thread(() -> {
                // Any exception from setting up, starting or joining the server is caught here.
                // The thread's interrupt flag is set and the thread then ends; nothing is printed.
                try {
                    server.setHandler(
                        new AbstractHandler() {
                            // Called by Jetty for every request, whatever the path. It first marks
                            // the request as handled with status 200, then chooses a download or
                            // an HTML page by comparing target, ignoring case.
                            @Override
                            public void handle(
                                String target,
                                Request baseRequest,
                                HttpServletRequest request,
                                HttpServletResponse response)
                                throws IOException, ServletException {
                                // Status 200 is set before dispatch, so unknown paths and
                                // downloads whose file is absent still answer 200. The download
                                // case then has an empty body.
                                response.setStatus(HttpServletResponse.SC_OK);
                                // Marking the request handled tells Jetty that this handler
                                // produced the response.
                                baseRequest.setHandled(true);
                                // Attachment download. The file name joins the two parameters, so
                                // listItemId=42 and attachment=0 select
                                // "file-export/42_attachment_0". The name parameter only sets the
                                // file name the browser is offered.
                                if (StringUtils.equalsIgnoreCase(target, "/download-list-item-attachment")) {
                                    String listItemIndex = request.getParameter("listItemId");
                                    String attachmentIndex = request.getParameter("attachment");
                                    String name = request.getParameter("name");
                                    // Headers are set before the existence check, so a missing
                                    // file still returns these headers with an empty body.
                                    response.setHeader("Content-Disposition", "inline; filename=\"" + name + "\"");
                                    response.setContentType("application/octet-stream");
                                    File file = new File(exportDir, listItemIndex + "_attachment_" + attachmentIndex);
                                    // Both checks must pass before anything is copied. exists
                                    // rejects absent files, and isInsideDirectory rejects paths
                                    // whose canonical form escapes exportDir, for example a
                                    // listItemId containing "../".
                                    if (file.exists() && isInsideDirectory(exportDir, file)) {
                                        FileUtils.copyFile(file, response.getOutputStream());
                                    }
                                    // The return skips the HTML branch, so binary output is never
                                    // mixed with page markup.
                                    return;
                                } else if (StringUtils.equalsIgnoreCase(target, "/download-list-item")) {
                                    String listItemIndex = request.getParameter("listItemId");
                                    // Long.parseLong throws NumberFormatException for a missing or
                                    // non-numeric listItemId. That exception leaves handle before
                                    // any body is written.
                                    String listItemJson = sharepointMapdb.listItems.treeMap.get(Long.parseLong(listItemIndex));
                                    // For an index with no stored JSON, the lookup gives null and
                                    // Gson's fromJson on a null string returns null. The null
                                    // check below then skips the filename header.
                                    Map listItemProperties = GSON.fromJson(listItemJson, Map.class);
                                    if (listItemProperties != null) {
                                        String fileRef = (String) listItemProperties.get("fileRef");
                                        // Only the last path segment of fileRef is offered as the
                                        // download name, e.g. "/sites/a/Shared
                                        // Documents/report.docx" becomes "report.docx".
                                        response.setHeader("Content-Disposition", "inline; filename=\"" + FilenameUtils.getName(fileRef) + "\"");
                                    }
                                    response.setContentType("application/octet-stream");
                                    // The stored file for a list item is named by its bare index,
                                    // e.g. "file-export/42".
                                    File file = new File(exportDir, listItemIndex);
                                    if (file.exists() && isInsideDirectory(exportDir, file)) {
                                        FileUtils.copyFile(file, response.getOutputStream());
                                    }
                                    return;
                                } else {
                                    response.setContentType("text/html;charset=utf-8");
                                    response.getWriter().println("<html><body>");
                                    response.getWriter().println("<h2>Sharepoint export viewer</h2>");
                                    response
                                        .getWriter()
                                        .println("<p><b>Export Directory:</b> <pre>" + exportDirectoryPath + "</pre></p>");
                                    // Each link label carries the entry count of its map, so the
                                    // header doubles as a summary of the export.
                                    response.getWriter().println("<p><a href=\"/export-details\">export details</a></p>");
                                    response
                                        .getWriter()
                                        .println(
                                            "<p><a href=\"/site-collections\">site-collections ("
                                                + sharepointMapdb.siteCollections.treeMap.size()
                                                + ")</a></p>");
                                    response
                                        .getWriter()
                                        .println("<p><a href=\"/sites\">sites (" + sharepointMapdb.sites.treeMap.size() + ")</a></p>");
                                    response
                                        .getWriter()
                                        .println("<p><a href=\"/lists\">lists (" + sharepointMapdb.lists.treeMap.size() + ")</a></p>");
                                    response
                                        .getWriter()
                                        .println(
                                            "<p><a href=\"/list-items\">list-items ("
                                                + sharepointMapdb.listItems.treeMap.size()
                                                + ")</a></p>");
                                    response
                                        .getWriter()
                                        .println(
                                            "<p><a href=\"/attachments\">list-item-attachments ("
                                                + sharepointMapdb.listItemAttachments.treeMap.size()
                                                + ")</a></p>");
                                    response
                                        .getWriter()
                                        .println(
                                            "<p><a href=\"/role-definitions\">role-definitions ("
                                                + sharepointMapdb.roleDefinitions.treeMap.size()
                                                + ")</a></p>");
                                    response
                                        .getWriter()
                                        .println(
                                            "<p><a href=\"/role-assignments\">role-assignments ("
                                                + sharepointMapdb.roleAssignments.treeMap.size()
                                                + ")</a></p>");
                                    // The three taxonomy maps can be null in the store. Their
                                    // links appear only when the map exists, while the other maps
                                    // are dereferenced unconditionally.
                                    if (sharepointMapdb.taxonomyTermGroups != null) {
                                        response
                                            .getWriter()
                                            .println(
                                                "<p><a href=\"/taxonomyTermGroups\">taxonomyTermGroups ("
                                                    + sharepointMapdb.taxonomyTermGroups.treeMap.size()
                                                    + ")</a></p>");
                                    }
                                    if (sharepointMapdb.taxonomyTermSetCollections != null) {
                                        response
                                            .getWriter()
                                            .println(
                                                "<p><a href=\"/taxonomyTermSetCollections\">taxonomyTermSetCollections ("
                                                    + sharepointMapdb.taxonomyTermSetCollections.treeMap.size()
                                                    + ")</a></p>");
                                    }
                                    if (sharepointMapdb.siteCollectionTerms != null) {
                                        response
                                            .getWriter()
                                            .println(
                                                "<p><a href=\"/siteCollectionTerms\">siteCollectionTerms ("
                                                    + sharepointMapdb.siteCollectionTerms.treeMap.size()
                                                    + ")</a></p>");
                                    }
                                    // Linking to "/" shows only the header, because no section
                                    // below matches that target.
                                    response.getWriter().println("<p><a href=\"/\">Clear</a></p>");
                                    response.getWriter().println("<hr/>");
                                    response.getWriter().println("<p><br/><br/></p>");
                                    // Section choice. Exact paths are compared with
                                    // equalsIgnoreCase. The attachments, list-items, taxonomy and
                                    // role-assignments sections use startsWithIgnoreCase, so any
                                    // path that begins with their prefix, in any case, also
                                    // selects them.
                                    if (target.equalsIgnoreCase("/site-collections")) {
                                        response
                                            .getWriter()
                                            .println(
                                                "<h2>Site collections ("
                                                    + sharepointMapdb.siteCollections.treeMap.size()
                                                    + ")</h2>");
                                        // Keys are site-collection ids and values are the stored
                                        // text for each one. Each entry links to the
                                        // /site-collection detail page, with both key and value
                                        // HTML-escaped.
                                        for (String siteCollection : sharepointMapdb.siteCollections.treeMap.keySet()) {
                                            response
                                                .getWriter()
                                                .println(
                                                    "<p><a href=\"/site-collection?siteCollectionId="
                                                        + escapeHtml(siteCollection)
                                                        + "\">"
                                                        + escapeHtml(sharepointMapdb.siteCollections.treeMap.get(siteCollection))
                                                        + "</a></p>");
                                        }
                                    } else if (target.equalsIgnoreCase("/export-details")) {
                                        response.getWriter().println("<h2>Export Details</h2>");
                                        // Lists every stored export detail as a name followed by
                                        // its value in a pre block.
                                        for (String exportDetail : sharepointMapdb.exportMap.treeMap.keySet()) {
                                            response
                                                .getWriter()
                                                .println(
                                                    "<p>"
                                                        + escapeHtml(exportDetail)
                                                        + " <pre>"
                                                        + escapeHtml(sharepointMapdb.exportMap.treeMap.get(exportDetail))
                                                        + "</pre></p>");
                                        }
                                    } else if (target.equalsIgnoreCase("/sites")) {
                                        response.getWriter().println("<h2>Sites (" + sharepointMapdb.sites.treeMap.size() + ")</h2>");
                                        // Keys are site ids. Each links to the /site detail page
                                        // that prints the stored value.
                                        for (String site : sharepointMapdb.sites.treeMap.keySet()) {
                                            response
                                                .getWriter()
                                                .println(
                                                    "<p><a href=\"/site?siteId=" + escapeHtml(site) + "\">" + escapeHtml(sharepointMapdb.sites.treeMap.get(site)) + "</a></p>");
                                        }
                                    } else if (target.equalsIgnoreCase("/lists")) {
                                        // Lists are paged by numeric key. pageNum defaults to 0
                                        // and pageSize to 1000, and a non-numeric value makes
                                        // Integer.parseInt throw.
                                        response.getWriter().println("<h2>Lists (" + sharepointMapdb.lists.treeMap.size() + ")</h2>");
                                        Integer pageNum =
                                            request.getParameter("pageNum") == null ? 0 : Integer.parseInt(request.getParameter("pageNum"));
                                        Integer pageSize =
                                            request.getParameter("pageSize") == null ? 1000 : Integer.parseInt(request.getParameter("pageSize"));
                                        // The form resubmits to /lists with the current paging
                                        // values filled in, so the user can change one number and
                                        // reload.
                                        response
                                            .getWriter()
                                            .println(
                                                " <form action=\"/lists\" method=\"get\">\n"
                                                    + "  Page num: <input type=\"text\" name=\"pageNum\" value=\""
                                                    + pageNum
                                                    + "\"><br>\n"
                                                    + "  Page size: <input type=\"text\" name=\"pageSize\" value=\""
                                                    + pageSize
                                                    + "\"><br>\n"
                                                    + "  <input type=\"submit\" value=\"Submit\">\n"
                                                    + "</form> <table style=\"cell-padding:4px\">");
                                        int length = sharepointMapdb.lists.treeMap.size();
                                        // Keys are looked up directly from pageNum*pageSize+1 up
                                        // to the smaller of length and pageNum*pageSize+pageSize.
                                        // For example, pageNum=2, pageSize=10 and 25 lists give
                                        // keys 21 through 25. The loop variable is a long because
                                        // the lists map is keyed by Long, so get boxes it to a
                                        // matching key.
                                        for (long listIndex = pageNum * pageSize + 1;
                                             listIndex <= length && listIndex <= (pageNum * pageSize) + pageSize;
                                             listIndex++) {
                                            String listJson = sharepointMapdb.lists.treeMap.get(listIndex);
                                            // Each list's JSON is parsed only to pull two fields
                                            // for the link label. Missing fields print as "null"
                                            // through String.format.
                                            Map listProperties = GSON.fromJson(listJson, Map.class);
                                            String str =
                                                String.format(
                                                    "Index=%d, FormUrl=%s, ItemCount=%s",
                                                    listIndex, listProperties.get("defaultDisplayFormUrl"), listProperties.get("itemCount"));
                                            // The link carries the numeric index, and the /list
                                            // detail page parses it back with Long.parseLong.
                                            response
                                                .getWriter()
                                                .println("<p><a href=\"/list?listId=" + listIndex + "\">" + escapeHtml(str) + "</a></p>");
                                        }
                                    } else if (target.equalsIgnoreCase("/role-definitions")) {
                                        response
                                            .getWriter()
                                            .println(
                                                "<h2>Role Definitions ("
                                                    + sharepointMapdb.roleDefinitions.treeMap.size()
                                                    + ")</h2>");
                                        // Keys are used both as link ids and as the first escaped
                                        // part of each link; the stored value is the link text.
                                        for (String siteCollectionGuid : sharepointMapdb.roleDefinitions.treeMap.keySet()) {
                                            response
                                                .getWriter()
                                                .println(
                                                    "<p><a href=\"/role-definition?id="
                                                        + escapeHtml(siteCollectionGuid)
                                                        + "\">"
                                                        + escapeHtml(sharepointMapdb.roleDefinitions.treeMap.get(siteCollectionGuid))
                                                        + "</a></p>");
                                        }
                                    } else if (StringUtils.startsWithIgnoreCase(target, "/attachments")) {
                                        response
                                            .getWriter()
                                            .println(
                                                "<h2>List Item Attachments ("
                                                    + sharepointMapdb.listItemAttachments.treeMap.size()
                                                    + ")</h2>");
                                        Integer pageNum =
                                            request.getParameter("pageNum") == null ? 0 : Integer.parseInt(request.getParameter("pageNum"));
                                        Integer pageSize =
                                            request.getParameter("pageSize") == null ? 1000 : Integer.parseInt(request.getParameter("pageSize"));
                                        // A missing search becomes the empty string.
                                        // containsIgnoreCase treats "" as contained in any
                                        // non-null string, so the default view lists every
                                        // attachment entry.
                                        String search = request.getParameter("search") == null ? "" : request.getParameter("search");
                                        response
                                            .getWriter()
                                            .println(
                                                " <form action=\"/attachments\" method=\"get\">\n"
                                                    + "  Page num: <input type=\"text\" name=\"pageNum\" value=\""
                                                    + pageNum
                                                    + "\"><br>\n"
                                                    + "  Page size: <input type=\"text\" name=\"pageSize\" value=\""
                                                    + pageSize
                                                    + "\"><br>\n"
                                                    + "  Or <br>\n"
                                                    + "  Search string: <input type=\"text\" style=\"width:400px\" name=\"search\" value=\""
                                                    + StringEscapeUtils.escapeHtml4(search)
                                                    + "\"><br>\n"
                                                    + "  <input type=\"submit\" value=\"Submit\">\n"
                                                    + "</form> <table style=\"cell-padding:4px\"><tr>"
                                                    + "<td><b>List Item Guid</b></td><td><b>Attachment</b></td><</tr>");
                                        int length = sharepointMapdb.listItemAttachments.treeMap.size();
                                        for (String listItemGuid : sharepointMapdb.listItemAttachments.treeMap.keySet()) {
                                            // The match runs against the raw stored JSON, so a
                                            // search finds text in any field of the attachment
                                            // list, not only in the ids that are displayed.
                                            if (StringUtils.containsIgnoreCase(sharepointMapdb.listItemAttachments.treeMap.get(listItemGuid), search)) {
                                                writeAttachment(response, listItemGuid, sharepointMapdb);
                                            }
                                        }
                                        response.getWriter().println("</table>");
                                    } else if (StringUtils.startsWithIgnoreCase(target, "/list-items")) {
                                        response
                                            .getWriter().println("<h2>List Items (" + sharepointMapdb.listItems.treeMap.size() + ")</h2>");
                                        Integer pageNum =
                                            request.getParameter("pageNum") == null ? 0 : Integer.parseInt(request.getParameter("pageNum"));
                                        Integer pageSize =
                                            request.getParameter("pageSize") == null ? 1000 : Integer.parseInt(request.getParameter("pageSize"));
                                        String search = request.getParameter("search") == null ? "" : request.getParameter("search");
                                        response
                                            .getWriter()
                                            .println(
                                                " <form action=\"/list-items\" method=\"get\">\n"
                                                    + "  Page num: <input type=\"text\" name=\"pageNum\" value=\""
                                                    + pageNum
                                                    + "\"><br>\n"
                                                    + "  Page size: <input type=\"text\" name=\"pageSize\" value=\""
                                                    + pageSize
                                                    + "\"><br>\n"
                                                    + "  Or <br>\n"
                                                    + "  Search string: <input type=\"text\" style=\"width:400px\" name=\"search\" value=\""
                                                    + StringEscapeUtils.escapeHtml4(search)
                                                    + "\"><br>\n"
                                                    + "  <input type=\"submit\" value=\"Submit\">\n"
                                                    + "</form> <table style=\"cell-padding:4px\"><tr>"
                                                    + "<td><b>Index</b></td><td><b>URL</b></td><td><b>Type</b></td><td><b>Has File to Download</b></td><td><b>Number of attachments</b></td></tr>");
                                        int length = sharepointMapdb.listItems.treeMap.size();
                                        if (StringUtils.isNotBlank(search)) {
                                            // The search scans the whole map in key order and does
                                            // a case-insensitive substring test on each stored
                                            // JSON string. The result is therefore not paged.
                                            for (long listItemIndex : sharepointMapdb.listItems.treeMap.keySet()) {
                                                if (StringUtils.containsIgnoreCase(sharepointMapdb.listItems.treeMap.get(listItemIndex), search)) {
                                                    writeListItem(response, listItemIndex, sharepointMapdb);
                                                }
                                            }
                                        } else {
                                            // The paging range starts at pageNum*pageSize and
                                            // stops before pageNum*pageSize+pageSize, also
                                            // stopping once the index passes length. With defaults
                                            // and 50 items, it visits indices 0 through 50.
                                            // Indices with no stored entry produce no row, because
                                            // writeListItem skips null JSON.
                                            for (long listItemIndex = pageNum * pageSize;
                                                 listItemIndex <= length && listItemIndex < (pageNum * pageSize) + pageSize;
                                                 listItemIndex++) {
                                                writeListItem(response, listItemIndex, sharepointMapdb);
                                            }
                                        }
                                        response.getWriter().println("</table>");
                                    } else if (StringUtils.startsWithIgnoreCase(target, "/taxonomyTermGroups")) {
                                        // One table row per key, with the stored term-group text
                                        // escaped beside it.
                                        response
                                            .getWriter()
                                            .println(
                                                "<h2>Tax Term Groups ("
                                                    + sharepointMapdb.taxonomyTermGroups.treeMap.size()
                                                    + ")</h2><table>");
                                        response
                                            .getWriter()
                                            .println(
                                                "<tr><td><b>Site Collection URL</td><td><b>Taxonomy Term Groups</b></td></tr>");
                                        for (String siteCollectionUrl : sharepointMapdb.taxonomyTermGroups.treeMap.keySet()) {
                                            response
                                                .getWriter()
                                                .println(
                                                    "<tr><td>"
                                                        + escapeHtml(siteCollectionUrl)
                                                        + "</td><td>"
                                                        + escapeHtml(sharepointMapdb.taxonomyTermGroups.treeMap.get(siteCollectionUrl))
                                                        + "</td></tr>");
                                        }
                                        response.getWriter().println("</table>");
                                    } else if (StringUtils.startsWithIgnoreCase(target, "/taxonomyTermSetCollections")) {
                                        // Same two-column layout as the term groups, keyed by term
                                        // group identity.
                                        response
                                            .getWriter()
                                            .println(
                                                "<h2>Tax Term Set Collections ("
                                                    + sharepointMapdb.taxonomyTermSetCollections.treeMap.size()
                                                    + ")</h2><table>");
                                        response
                                            .getWriter()
                                            .println(
                                                "<tr><td><b>Term group object identities</td>"
                                                    + "<td><b>Term set collection</b></td></tr>");
                                        for (String termGroupOid : sharepointMapdb.taxonomyTermSetCollections.treeMap.keySet()) {
                                            response
                                                .getWriter()
                                                .println(
                                                    "<tr><td>"
                                                        + escapeHtml(termGroupOid)
                                                        + "</td><td>"
                                                        + escapeHtml(sharepointMapdb.taxonomyTermSetCollections.treeMap.get(termGroupOid))
                                                        + "</td></tr>");
                                        }
                                        response.getWriter().println("</table>");
                                    } else if (StringUtils.startsWithIgnoreCase(target, "/siteCollectionTerms")) {
                                        response
                                            .getWriter()
                                            .println(
                                                "<h2>Site Collection Terms ("
                                                    + sharepointMapdb.siteCollectionTerms.treeMap.size()
                                                    + ")</h2>");
                                        // Each site-collection value is itself a map from term
                                        // guid to term. Each site collection gets a heading
                                        // followed by a table of its terms.
                                        for (String siteCollectionUrl : sharepointMapdb.siteCollectionTerms.treeMap.keySet()) {
                                            response
                                                .getWriter()
                                                .println(
                                                    "<h3>"
                                                        + escapeHtml(siteCollectionUrl)
                                                        + "</h3><table><tr>"
                                                        + "<td><b>Term Guid</td><td><b>Term</b></td></tr>");
                                            Map<String, String> termMap = sharepointMapdb.siteCollectionTerms.treeMap.get(siteCollectionUrl);
                                            for (String termGuid : termMap.keySet()) {
                                                response
                                                    .getWriter()
                                                    .println(
                                                        "<tr><td>"
                                                            + escapeHtml(termGuid)
                                                            + "</td><td>"
                                                            + escapeHtml(termMap.get(termGuid))
                                                            + "</td></tr>");
                                            }
                                        }
                                        response.getWriter().println("</table>");
                                    } else if (StringUtils.startsWithIgnoreCase(target, "/role-assignments")) {
                                        response
                                            .getWriter()
                                            .println(
                                                "<h2>Role Assignments ("
                                                    + sharepointMapdb.roleAssignments.treeMap.size()
                                                    + ")</h2>");
                                        Integer pageNum =
                                            request.getParameter("pageNum") == null ? 0 : Integer.parseInt(request.getParameter("pageNum"));
                                        Integer pageSize =
                                            request.getParameter("pageSize") == null ? 1000 : Integer.parseInt(request.getParameter("pageSize"));
                                        String search = request.getParameter("search") == null ? "" : request.getParameter("search");
                                        response
                                            .getWriter()
                                            .println(
                                                " <form action=\"/role-assignments\" method=\"get\">\n"
                                                    + "  Page num: <input type=\"text\" name=\"pageNum\" value=\""
                                                    + pageNum
                                                    + "\"><br>\n"
                                                    + "  Page size: <input type=\"text\" name=\"pageSize\" value=\""
                                                    + pageSize
                                                    + "\"><br>\n"
                                                    + "  Or <br>\n"
                                                    + "  Search string: <input type=\"text\" style=\"width:400px\" name=\"search\" value=\""
                                                    + StringEscapeUtils.escapeHtml4(search)
                                                    + "\"><br>\n"
                                                    + "  <input type=\"submit\" value=\"Submit\">\n"
                                                    + "</form> <table style=\"cell-padding:4px\"><tr>"
                                                    + "<td><b>Index</b></td><td><b>URL</b></td><td><b>Type</b></td>"
                                                    + "<td><b>Has File to Download</b></td><td><b>Number of attachments</b></td></tr>");
                                        int length = sharepointMapdb.roleAssignments.treeMap.size();
                                        // With a non-blank search, every assignment whose stored
                                        // JSON contains the text, ignoring case, is written, with
                                        // no paging.
                                        if (StringUtils.isNotBlank(search)) {
                                            for (String objectGuid : sharepointMapdb.roleAssignments.treeMap.keySet()) {
                                                if (StringUtils.containsIgnoreCase(sharepointMapdb.roleAssignments.treeMap.get(objectGuid), search)) {
                                                    writeRoleAssignment(response, objectGuid, sharepointMapdb);
                                                }
                                            }
                                        } else {
                                            // This counter is the position of the current key in
                                            // iteration order. A row is written only when the
                                            // position lies in [pageNum*pageSize,
                                            // pageNum*pageSize+pageSize), so pageNum=1 with
                                            // pageSize=1000 shows positions 1000 through 1999. The
                                            // loop still walks every key after the page is filled.
                                            long listItemIndex = 0;
                                            for (String objectIdentityOfItem : sharepointMapdb.roleAssignments.treeMap.keySet()) {
                                                if ((listItemIndex >= (pageNum * pageSize))
                                                    && listItemIndex < length
                                                    && listItemIndex < ((pageNum * pageSize + pageSize))) {
                                                    writeRoleAssignment(response, objectIdentityOfItem, sharepointMapdb);
                                                }
                                                listItemIndex++;
                                            }
                                        }
                                        response.getWriter().println("</table>");
                                    } else {
                                        // Detail pages for single entries, reached from the
                                        // section links. An unmatched path leaves just the header.
                                        // A key with no entry prints "null", because escapeHtml
                                        // passes the value through String.valueOf.
                                        if (StringUtils.equalsIgnoreCase(target, "/site")) {
                                            response.getWriter().println(escapeHtml(sharepointMapdb.sites.treeMap.get(request.getParameter("siteId"))));
                                        } else if (StringUtils.equalsIgnoreCase(target, "/list")) {
                                            // The listId parameter is parsed as a long to match
                                            // the lists map keys. A missing or non-numeric value
                                            // throws before anything more is written.
                                            response
                                                .getWriter()
                                                .println(
                                                    escapeHtml(sharepointMapdb.lists.treeMap.get(Long.parseLong(request.getParameter("listId")))));
                                        } else if (StringUtils.equalsIgnoreCase(target, "/list-item")) {
                                            String listItemIndex = request.getParameter("listItemId");
                                            // The stored file for this item has the same name as
                                            // its index. The Download link is shown only when that
                                            // file exists, and it points at /download-list-item
                                            // with the same index, so both paths resolve the same
                                            // file.
                                            File file = new File(exportDir, listItemIndex);
                                            String json = sharepointMapdb.listItems.treeMap.get(Long.parseLong(listItemIndex));
                                            Map listItemProperties = GSON.fromJson(json, Map.class);
                                            if (file.exists()) {
                                                String fileRef = (String) listItemProperties.get("fileRef");
                                                response
                                                    .getWriter()
                                                    .println(
                                                        "<p>"
                                                            + escapeHtml(fileRef)
                                                            + " <a target=\"_blank\" href=\"/download-list-item?listItemId="
                                                            + listItemIndex
                                                            + "\">Download</a></p>");
                                            }
                                            // Writes one row per top-level JSON field, then the
                                            // complete original JSON below, both escaped.
                                            formatJsonToHtml(response.getWriter(), listItemProperties);
                                            response.getWriter().println("<p>Full JSON for the list item:</h1><pre>" + escapeHtml(json) + "</pre>");
                                        } else if (StringUtils.equalsIgnoreCase(target, "/site-collection")) {
                                            response
                                                .getWriter()
                                                .println(
                                                    escapeHtml(sharepointMapdb.siteCollections.treeMap.get(request.getParameter("siteCollectionId"))));
                                        }
                                    }
                                    // All HTML branches reach this closing line. Only the two
                                    // download paths return earlier.
                                    response.getWriter().println("</body></html>");
                                }
                            }
                        });
                    // start binds the port and begins serving. join then blocks this thread until
                    // the server is stopped.
                    server.start();
                    server.join();
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                }
            });
        // Starting the thread lets run return at once; the server keeps running on that thread.
        serverThread.start();
    }

    /**
     * Containment test for download paths. Both sides are reduced to canonical paths, which
     * resolve "." and ".." segments and symbolic links, and then compared by string prefix. A
     * trailing separator is added to the base so a sibling such as "file-export2" does not pass as
     * a prefix match of "file-export". For example, base "/data/file-export/" and file
     * "/data/file-export/../secret" give canonical "/data/secret", so the result is false.
     * getCanonicalPath may throw IOException, which propagates to the handler.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Every stored value passes through here before it goes into HTML. String.valueOf turns null
     * into "null" and other objects into their toString text. escapeHtml4 then replaces &, <, >
     * and double quotes, and maps non-ASCII characters to named HTML 4 entities where they exist.
     */
    private static String escapeHtml(Object value) {
        return StringEscapeUtils.escapeHtml4(String.valueOf(value));
    }

    /**
     * Writes one single-cell table row holding an assignment's raw stored JSON, escaped inside pre
     * tags. It is used by both the search and the paged views.
     */
    private void writeRoleAssignment(
        HttpServletResponse response, String objectGuid, SharepointMapdb sharepointMapdb) throws IOException {
        String roleAssignmentJson = sharepointMapdb.roleAssignments.treeMap.get(objectGuid);
        response.getWriter().println("<tr><td><pre>" + escapeHtml(roleAssignmentJson) + "</pre></td></tr>");
    }

    /**
     * Writes one table row for a list item: its index, a link to its detail page labelled with the
     * item id, its content type name, the hasFile value and the attachments value. If no JSON is
     * stored for the index, parsing yields null and no row is written.
     */
    private void writeListItem(
        HttpServletResponse response, long listItemIndex, SharepointMapdb sharepointMapdb) throws IOException {
        String listItemJson = sharepointMapdb.listItems.treeMap.get(listItemIndex);
        Map listItemProperties = GSON.fromJson(listItemJson, Map.class);
        if (listItemProperties != null) {
            // The cast unboxes a Boolean, so every stored list item is required to carry a JSON
            // boolean "attachments" field. An absent field would give null and the unboxing would
            // throw.
            boolean attachments = (boolean) listItemProperties.get("attachments");
            response
                .getWriter()
                .println(
                    "<tr><td>"
                        + listItemIndex
                        + "</td><td><a href=\"/list-item?listItemId="
                        + listItemIndex
                        + "\">"
                        + escapeHtml(listItemProperties.get("id") != null ? listItemProperties.get("id") : "")
                        + "</a></td><td>"
                        + escapeHtml(listItemProperties.get("contentTypeName") != null ? listItemProperties.get("contentTypeName") : "")
                        + "</td><td>"
                        + escapeHtml(listItemProperties.get("hasFile") != null ? listItemProperties.get("hasFile") : "?")
                        + "</td><td>"
                        + attachments
                        + "</td></tr>");
        }
    }

    /**
     * Writes one row for a list item's attachments: the item's key, then every attachment id in
     * the second cell, one println each. The stored value must be a JSON array of objects, since
     * each element is cast to Map. A key with no stored value parses to null and produces no row.
     */
    private void writeAttachment(
        HttpServletResponse response,
        String listItemGuid,
        SharepointMapdb sharepointMapdb
    ) throws IOException {
        String json = sharepointMapdb.listItemAttachments.treeMap.get(listItemGuid);
        List attachments = GSON.fromJson(json, List.class);
        if (attachments != null) {
            response.getWriter().println("<tr><td>" + escapeHtml(listItemGuid) + "</td><td>");
            for (Object attachment : attachments) {
                Map attMap = (Map) attachment;
                // Only the id field of each attachment object is shown; the other fields stay in
                // the stored JSON.
                response.getWriter().println(escapeHtml(attMap.get("id")));
            }
            response.getWriter().println("</td></tr>");
        }
    }

    /**
     * Renders each top-level field as a row with the escaped key and the value re-serialized by
     * the pretty-printing GSON. Nested objects and arrays therefore appear indented. Since Gson
     * parses untyped JSON numbers into Map values as Double, a stored 5 is shown as 5.0. The
     * caller passes a raw Map from GSON.fromJson, so the key type is not checked at compile time.
     */
    public void formatJsonToHtml(PrintWriter writer, Map<String, Object> fields) {
        for (String key : fields.keySet()) {
            writer.print("<tr><td>");
            writer.print(escapeHtml(key));
            writer.print("</td><td><pre>");
            writer.print(escapeHtml(GSON.toJson(fields.get(key))));
            writer.print("</pre><br/></td></tr>");
        }
    }
}
