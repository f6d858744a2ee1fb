/*
 * Runs a small embedded Jetty web server for browsing an export already written to disk. main
 * parses args4j options into the port and export directory, then run opens a SharepointMapdb over
 * that directory and installs one anonymous handler that answers every request. The handler
 * branches on the request path. Two download paths stream files from the file-export subfolder and
 * return early; every other path writes an HTML header of links with map sizes, then a section
 * chosen by the path. Listing pages read JSON strings from the maps, parse them with the shared
 * Gson instance and pass rows to the write helpers, which escape stored values before writing
 * them. The server runs on its own thread started by run, so main returns once that thread is
 * launched.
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

public class SharepointExportWeb {

  /**
   * Shared by every request. It parses stored JSON into raw Maps and Lists, and formatJsonToHtml
   * uses it to re-serialize single field values. Pretty printing only affects that re-serialized
   * output.
   */
  static Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  /**
   * The default -1 is passed unchanged to Jetty's Server constructor in run.
   */
  @Option(name = "-port", usage = "Port the server will run on. If you leave it default, it will pick a random one.")
  private int port = -1;

  /**
   * Because it is required, parseArgument throws CmdLineException when it is absent. It is the
   * parent of both the mapdb and the file-export folder, and it is shown on the index page.
   */
  @Option(name = "-exportDirectoryPath", usage = "The full path of where you generated the export output", required = true)
  private String exportDirectoryPath;


  public static void main(String[] args) throws Exception {
    SharepointExportWeb sharepointExportWeb = new SharepointExportWeb();

    // The parser binds the @Option fields of this instance, so parsed values land directly in port
    // and exportDirectoryPath.
    CmdLineParser parser = new CmdLineParser(sharepointExportWeb);

    try {
      parser.parseArgument(args);
    } catch (CmdLineException e) {
      // On bad or missing options, the usage and the message go to stdout and the exception is
      // rethrown. main then ends with it and run is never reached.
      parser.printUsage(System.out);
      System.out.println(e.getLocalizedMessage());
      throw e;
    }

    // run only opens the store and starts the server thread, then returns.
    sharepointExportWeb.run();
  }

  private void run() throws Exception {
    File exportDirectory = new File(exportDirectoryPath);
    File exportDir = new File(exportDirectory, "file-export"); // where the file exports are

    // The store is opened before the server starts and is shared by every request. Nothing in run
    // closes it, so it stays open for the life of the process.
    SharepointMapdb sharepointMapdb = new SharepointMapdb(exportDirectory);
    sharepointMapdb.open(true);

    Server server = new Server(port);

    // Handler setup, start and join all happen on this thread. join blocks it until the server
    // stops.
    Thread serverThread = new Thread(() -> {
      try {
        server.setHandler(new AbstractHandler() {
          @Override
          public void handle(
              String target,
              Request baseRequest,
              HttpServletRequest request,
              HttpServletResponse response) throws IOException, ServletException {

            // The status is set before any branch runs. Unknown paths, missing files and absent
            // records therefore still answer 200 with whatever body was written, unless an
            // exception escapes.
            response.setStatus(HttpServletResponse.SC_OK);

            // Marks the request as handled so Jetty does not pass it to any other handler.
            baseRequest.setHandled(true);

            // The attachment file name is listItemId + "_attachment_" + attachment. For
            // listItemId=42 and attachment=0 the file is file-export/42_attachment_0. The name
            // parameter only feeds the Content-Disposition header.
            if (StringUtils.equalsIgnoreCase(target, "/download-list-item-attachment")) {
              String listItemIndex = request.getParameter("listItemId");
              String attachmentIndex = request.getParameter("attachment");
              String name = request.getParameter("name");
              response.setHeader("Content-Disposition", "inline; filename=\"" + name + "\"");
              response.setContentType("application/octet-stream");
              File file = new File(exportDir, listItemIndex + "_attachment_" + attachmentIndex);

              // only serve files that stay inside the export directory
              if (file.exists() && file.getCanonicalPath().startsWith(exportDir.getCanonicalPath() + File.separator)) {
                // Bytes are copied only when both checks pass. Otherwise the body stays empty with
                // status 200.
                FileUtils.copyFile(file, response.getOutputStream());
              }

              return;
            }

            // Long.parseLong throws NumberFormatException when listItemId is missing or not
            // numeric.
            if (StringUtils.equalsIgnoreCase(target, "/download-list-item")) {
              String listItemIndex = request.getParameter("listItemId");
              String listItemJson = sharepointMapdb.listItems.get(Long.parseLong(listItemIndex));
              Map listItemProperties = GSON.fromJson(listItemJson, Map.class);
              if (listItemProperties != null) {
                String fileRef = (String) listItemProperties.get("fileRef");
                // The download name is the last segment of fileRef, so "/sites/a/Shared
                // Documents/report.pdf" becomes "report.pdf". This header is set only when the
                // record exists.
                response.setHeader("Content-Disposition", "inline; filename=\"" + FilenameUtils.getName(fileRef) + "\"");
              }
              response.setContentType("application/octet-stream");
              // The file for a list item is named by the raw index, so listItemId=42 reads
              // file-export/42.
              File file = new File(exportDir, listItemIndex);

              if (file.exists()) {
                FileUtils.copyFile(file, response.getOutputStream());
              }

              return;
            }

            // Every other path falls through to an HTML page. The link header is rebuilt on each
            // request by calling size() on each map.
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().println("<html><body>");
            response.getWriter().println("<h2>Sharepoint export viewer</h2>");
            response.getWriter().println("<p><b>Export Directory:</b> <pre>" + exportDirectoryPath + "</pre></p>");
            response.getWriter().println("<p><a href=\"/export-details\">export details</a></p>");
            response.getWriter().println("<p><a href=\"/site-collections\">site-collections (" + sharepointMapdb.siteCollections.size() + ")</a></p>");
            response.getWriter().println("<p><a href=\"/sites\">sites (" + sharepointMapdb.sites.size() + ")</a></p>");
            response.getWriter().println("<p><a href=\"/lists\">lists (" + sharepointMapdb.lists.size() + ")</a></p>");
            response.getWriter().println("<p><a href=\"/list-items\">list-items (" + sharepointMapdb.listItems.size() + ")</a></p>");
            response.getWriter().println("<p><a href=\"/attachments\">list-item-attachments (" + sharepointMapdb.listItemAttachments.size() + ")</a></p>");
            response.getWriter().println("<p><a href=\"/role-definitions\">role-definitions (" + sharepointMapdb.roleDefinitions.size() + ")</a></p>");
            response.getWriter().println("<p><a href=\"/role-assignments\">role-assignments (" + sharepointMapdb.roleAssignments.size() + ")</a></p>");
            response.getWriter().println("<p><a href=\"/\">Clear</a></p>");
            response.getWriter().println("<hr/>");
            response.getWriter().println("<p><br/><br/></p>");

            // Most sections match the path exactly. Attachments, list-items and role-assignments
            // match by prefix, so "/list-items/x" still lists items. "/list-item" does not start
            // with "/list-items", so it reaches its own exact branch further down.
            if (target.equalsIgnoreCase("/site-collections")) {
              response.getWriter().println("<h2>Site collections (" + sharepointMapdb.siteCollections.size() + ")</h2>");
              for (String siteCollection : sharepointMapdb.siteCollections.keySet()) {
                response.getWriter().println("<p><a href=\"/site-collection?siteCollectionId=" + escapeHtml(siteCollection) + "\">" + escapeHtml(sharepointMapdb.siteCollections.get(siteCollection)) + "</a></p>");
              }
            } else if (target.equalsIgnoreCase("/export-details")) {
              response.getWriter().println("<h2>Export Details</h2>");
              for (String exportDetail : sharepointMapdb.exportMap.keySet()) {
                response.getWriter().println("<p>" + escapeHtml(exportDetail) + " <pre>" + escapeHtml(sharepointMapdb.exportMap.get(exportDetail)) + "</pre></p>");
              }
            } else if (target.equalsIgnoreCase("/sites")) {
              response.getWriter().println("<h2>Sites (" + sharepointMapdb.sites.size() + ")</h2>");
              for (String site : sharepointMapdb.sites.keySet()) {
                response.getWriter().println("<p><a href=\"/site?siteId=" + escapeHtml(site) + "\">" + escapeHtml(sharepointMapdb.sites.get(site)) + "</a></p>");
              }
            } else if (target.equalsIgnoreCase("/lists")) {
              response.getWriter().println("<h2>Lists (" + sharepointMapdb.lists.size() + ")</h2>");

              // Defaults are page 0 and size 1000. Integer.parseInt throws on non-numeric values,
              // which ends the request before the page is completed.
              Integer pageNum = request.getParameter("pageNum") == null ? 0 : Integer.parseInt(request.getParameter("pageNum"));
              Integer pageSize = request.getParameter("pageSize") == null ? 1000 : Integer.parseInt(request.getParameter("pageSize"));
              response.getWriter().println(" <form action=\"/lists\" method=\"get\">\n"  +
                      "  Page num: <input type=\"text\" name=\"pageNum\" value=\"" + pageNum + "\"><br>\n" +
                      "  Page size: <input type=\"text\" name=\"pageSize\" value=\"" + pageSize + "\"><br>\n" +
                      "  <input type=\"submit\" value=\"Submit\">\n" +
                      "</form> <table style=\"cell-padding:4px\">");

              int length = sharepointMapdb.lists.size();
              // This walks index pageNum*pageSize+1 up to pageNum*pageSize+pageSize, and stops
              // at the map size (list indexes run from 1). With pageNum=2 and pageSize=1000 that is 2001 to 3000.
              for (long listIndex=(pageNum * pageSize) + 1; listIndex <= length;listIndex++) {
                if (listIndex > pageNum * pageSize + pageSize)
                  break;

                // List keys are Long, so the long loop index is autoboxed for the lookup.
                String listJson = sharepointMapdb.lists.get(listIndex);
                Map listProperties = GSON.fromJson(listJson, Map.class);
                // String.valueOf turns a missing itemCount into the text "null" instead of
                // failing.
                String str = String.format("Index=%d, FormUrl=%s, ItemCount=%s", listIndex, listProperties.get("defaultDisplayFormUrl"), String.valueOf(listProperties.get("itemCount")));
                response.getWriter().println("<p><a href=\"/list?listId=" + listIndex + "\">" + escapeHtml(str) + "</a></p>");
              }


            } else if (target.equalsIgnoreCase("/role-definitions")) {
              response.getWriter().println("<h2>Role Definitions (" + sharepointMapdb.roleDefinitions.size() + ")</h2>");
              for (String siteCollectionGuid : sharepointMapdb.roleDefinitions.keySet()) {
                response.getWriter().println("<p><a href=\"/role-definition?id=" + escapeHtml(siteCollectionGuid) + "\">" + escapeHtml(sharepointMapdb.roleDefinitions.get(siteCollectionGuid)) + "</a></p>");
              }
            } else if (StringUtils.startsWithIgnoreCase(target, "/attachments")) {
              response.getWriter().println("<h2>List Item Attachments (" + sharepointMapdb.listItemAttachments.size() + ")</h2>");

              // On this page, pageNum and pageSize are only echoed back into the form. The loop
              // below filters by search over every key. An empty search matches every non-null
              // value, since containsIgnoreCase with "" is true, so all attachments are listed.
              Integer pageNum = request.getParameter("pageNum") == null ? 0 : Integer.parseInt(request.getParameter("pageNum"));
              Integer pageSize = request.getParameter("pageSize") == null ? 1000 : Integer.parseInt(request.getParameter("pageSize"));
              String search = request.getParameter("search") == null ? "" : request.getParameter("search");
              response.getWriter().println(" <form action=\"/attachments\" method=\"get\">\n"  +
                      "  Page num: <input type=\"text\" name=\"pageNum\" value=\"" + pageNum + "\"><br>\n" +
                      "  Page size: <input type=\"text\" name=\"pageSize\" value=\"" + pageSize + "\"><br>\n" +
                      "  Or <br>\n" +
                      "  Search string: <input type=\"text\" style=\"width:400px\" name=\"search\" value=\"" + StringEscapeUtils.escapeHtml4(search) + "\"><br>\n" +
                      "  <input type=\"submit\" value=\"Submit\">\n" +
                      "</form> <table style=\"cell-padding:4px\"><tr><td><b>List Item Guid</b></td><td><b>Attachment</b></td><</tr>");

              int length = sharepointMapdb.listItemAttachments.size();
              // Each matching key becomes one table row through writeAttachment.
              for (String listItemGuid : sharepointMapdb.listItemAttachments.keySet()) {
                if (StringUtils.containsIgnoreCase(sharepointMapdb.listItemAttachments.get(listItemGuid), search)) {
                  writeAttachment(response, listItemGuid, sharepointMapdb);
                }
              }

              response.getWriter().println("</table>");

            } else if (StringUtils.startsWithIgnoreCase(target, "/list-items")) {
              response.getWriter().println("<h2>List Items (" + sharepointMapdb.listItems.size() + ")</h2>");

              Integer pageNum = request.getParameter("pageNum") == null ? 0 : Integer.parseInt(request.getParameter("pageNum"));
              Integer pageSize = request.getParameter("pageSize") == null ? 1000 : Integer.parseInt(request.getParameter("pageSize"));
              String search = request.getParameter("search") == null ? "" : request.getParameter("search");
              response.getWriter().println(" <form action=\"/list-items\" method=\"get\">\n"  +
                      "  Page num: <input type=\"text\" name=\"pageNum\" value=\"" + pageNum + "\"><br>\n" +
                      "  Page size: <input type=\"text\" name=\"pageSize\" value=\"" + pageSize + "\"><br>\n" +
                      "  Or <br>\n" +
                      "  Search string: <input type=\"text\" style=\"width:400px\" name=\"search\" value=\"" + StringEscapeUtils.escapeHtml4(search) + "\"><br>\n" +
                      "  <input type=\"submit\" value=\"Submit\">\n" +
                      "</form> <table style=\"cell-padding:4px\"><tr><td><b>Index</b></td><td><b>URL</b></td><td><b>Type</b></td><td><b>Has File to Download</b></td><td><b>Number of attachments</b></td></tr>");

              int length = sharepointMapdb.listItems.size();


              // A non-blank search scans every stored item and ignores paging. A blank or
              // whitespace-only search pages by index: pageNum=1 and pageSize=1000 write indexes
              // 1000 to 1999, stopping at the map size. Item indexes run densely from 1.
              if (StringUtils.isNotBlank(search)) {
                // Search results come out in the map's key iteration order, and each match is
                // written as one row.
                for (long listItemIndex : sharepointMapdb.listItems.keySet()) {
                  if (StringUtils.containsIgnoreCase(sharepointMapdb.listItems.get(listItemIndex), search)) {
                    writeListItem(response, listItemIndex, sharepointMapdb);
                  }
                }
              } else {
                for (long listItemIndex=(pageNum * pageSize); listItemIndex <= length;listItemIndex++) {
                  if (listItemIndex >= pageNum * pageSize + pageSize)
                    break;

                  writeListItem(response, listItemIndex, sharepointMapdb);
                }
              }

              response.getWriter().println("</table>");

            } else if (StringUtils.startsWithIgnoreCase(target, "/role-assignments")) {
              response.getWriter().println("<h2>Role Assignments (" + sharepointMapdb.roleAssignments.size() + ")</h2>");

              // Role assignment keys are strings, so paging here counts positions in keySet
              // iteration order instead of using keys as indexes.
              Integer pageNum = request.getParameter("pageNum") == null ? 0 : Integer.parseInt(request.getParameter("pageNum"));
              Integer pageSize = request.getParameter("pageSize") == null ? 1000 : Integer.parseInt(request.getParameter("pageSize"));
              String search = request.getParameter("search") == null ? "" : request.getParameter("search");
              response.getWriter().println(" <form action=\"/role-assignments\" method=\"get\">\n"  +
                      "  Page num: <input type=\"text\" name=\"pageNum\" value=\"" + pageNum + "\"><br>\n" +
                      "  Page size: <input type=\"text\" name=\"pageSize\" value=\"" + pageSize + "\"><br>\n" +
                      "  Or <br>\n" +
                      "  Search string: <input type=\"text\" style=\"width:400px\" name=\"search\" value=\"" + StringEscapeUtils.escapeHtml4(search) + "\"><br>\n" +
                      "  <input type=\"submit\" value=\"Submit\">\n" +
                      "</form> <table style=\"cell-padding:4px\"><tr><td><b>Index</b></td><td><b>URL</b></td><td><b>Type</b></td><td><b>Has File to Download</b></td><td><b>Number of attachments</b></td></tr>");

              int length = sharepointMapdb.roleAssignments.size();

              if (StringUtils.isNotBlank(search)) {
                for (String objectGuid : sharepointMapdb.roleAssignments.keySet()) {
                  if (StringUtils.containsIgnoreCase(sharepointMapdb.roleAssignments.get(objectGuid), search)) {
                    writeRoleAssignment(response, objectGuid, sharepointMapdb);
                  }
                }
              } else {
                // A position counter, not a key. With pageNum=1 and pageSize=2, positions 0 and 1
                // are skipped, positions 2 and 3 are written, and the loop stops at 4.
                long listItemIndex=0;
                for (String objectIdentityOfItem : sharepointMapdb.roleAssignments.keySet()) {
                  if (listItemIndex < pageNum * pageSize) {
                    listItemIndex++;
                    continue;
                  }

                  // This stops the walk once the counter reaches the map size, even if the page is
                  // not yet full.
                  if (listItemIndex >= length) {
                    break;
                  }

                  if (listItemIndex >= pageNum * pageSize + pageSize) {
                    break;
                  }

                  writeRoleAssignment(response, objectIdentityOfItem, sharepointMapdb);

                  listItemIndex++;
                }
              }

              response.getWriter().println("</table>");

            } else if (StringUtils.equalsIgnoreCase(target, "/site")) {
              // A missing or unknown siteId yields a null lookup, which escapeHtml prints as
              // "null".
              response.getWriter().println(escapeHtml(sharepointMapdb.sites.get(request.getParameter("siteId"))));
            } else if (StringUtils.equalsIgnoreCase(target, "/list")) {
              // Long.parseLong throws on a missing or non-numeric listId. The stored JSON is shown
              // escaped and unparsed.
              response.getWriter().println(escapeHtml(sharepointMapdb.lists.get(Long.parseLong(request.getParameter("listId")))));
            } else if (StringUtils.equalsIgnoreCase(target, "/list-item")) {
              String listItemIndex = request.getParameter("listItemId");
              File file = new File(exportDir, listItemIndex);
              // A missing record gives null JSON, which Gson turns into a null Map. Both blocks
              // below then skip.
              Map listItemProperties = GSON.fromJson(sharepointMapdb.listItems.get(Long.parseLong(listItemIndex)), Map.class);
              // The Download link appears only when the record parsed and a file for that index
              // exists in file-export.
              if (listItemProperties != null && file.exists()) {
                String fileRef = (String) listItemProperties.get("fileRef");
                response.getWriter().println("<p>" + escapeHtml(fileRef) + " <a target=\"_blank\" href=\"/download-list-item?listItemId=" + escapeHtml(listItemIndex) + "\">Download</a></p>");
              }

              if (listItemProperties != null) {
                // Every field of the record is written as a row. Nested values appear as
                // pretty-printed JSON.
                formatJsonToHtml(response.getWriter(), listItemProperties);
              }
            } else if (StringUtils.equalsIgnoreCase(target, "/site-collection")) {
              response.getWriter().println(escapeHtml(sharepointMapdb.siteCollections.get(request.getParameter("siteCollectionId"))));
            }

            // The closing tags are written for every HTML path, including unknown ones that only
            // show the link header.
            response.getWriter().println("</body></html>");
          }
        });


        // join keeps this thread alive for as long as the server runs.
        server.start();
        server.join();
      } catch (Exception e) {
        // A failure in start or join is printed, and this thread ends with the interrupt flag set.
        e.printStackTrace();
        Thread.currentThread().interrupt();
      }
    });

    // A thread created from main inherits non-daemon status, so the JVM keeps running after main
    // returns.
    serverThread.start();
  }

  /**
   * Writes one table row per assignment. The stored JSON is shown as escaped preformatted text
   * without being parsed.
   */
  private void writeRoleAssignment(HttpServletResponse response, String objectGuid, SharepointMapdb sharepointMapdb) throws IOException {
    String roleAssignmentJson = sharepointMapdb.roleAssignments.get(objectGuid);
    response.getWriter().println("<tr><td><pre>" + escapeHtml(roleAssignmentJson) + "</pre></td></tr>");
  }

  /**
   * String.valueOf turns null into "null" before escaping, so absent map values render as text
   * instead of throwing.
   */
  private static String escapeHtml(Object value) {
    return StringEscapeUtils.escapeHtml4(String.valueOf(value));
  }

  /**
   * Indexes with no stored record give null JSON, and Gson returns null, so no row is written.
   * Index 0 on the first page is skipped this way, because item indexes start at 1.
   */
  private void writeListItem(HttpServletResponse response, long listItemIndex, SharepointMapdb sharepointMapdb) throws IOException {
    String listItemJson = sharepointMapdb.listItems.get(listItemIndex);

    Map listItemProperties = GSON.fromJson(listItemJson, Map.class);
    if (listItemProperties == null) {
      return;
    }

    // The last cell of the row shows this true/false value.
    boolean attachments = (boolean)listItemProperties.get("attachments");

    // The link targets the numeric index, while its text is the record's id. A missing id or
    // contentTypeName shows as empty, and a missing hasFile shows as "?".
    response.getWriter().println("<tr><td>" + listItemIndex + "</td><td><a href=\"/list-item?listItemId=" + listItemIndex + "\">" + escapeHtml(listItemProperties.get("id") != null ? listItemProperties.get("id") : "") + "</a></td>" +
            "<td>" + escapeHtml(listItemProperties.get("contentTypeName") != null ? listItemProperties.get("contentTypeName") : "") + "</td><td>" + escapeHtml(listItemProperties.get("hasFile") != null ? listItemProperties.get("hasFile") : "?") + "</td><td>" + attachments + "</td></tr>");
  }


  /**
   * The stored value is a JSON array of attachment objects. Each element's id is written on its
   * own line inside a single cell, and a null parse writes no row.
   */
  private void writeAttachment(HttpServletResponse response, String listItemGuid, SharepointMapdb sharepointMapdb) throws IOException {
    String json = sharepointMapdb.listItemAttachments.get(listItemGuid);

    List attachments = GSON.fromJson(json, List.class);
    if (attachments != null) {
      response.getWriter().println("<tr><td>" + escapeHtml(listItemGuid) + "</td><td>");

      for (Object attachment : attachments) {
        Map attMap = (Map)attachment;
        response.getWriter().println( escapeHtml(attMap.get("id")));
      }

      response.getWriter().println("</td></tr>");
    }
  }


  /**
   * Writes one row per field. The key is escaped, and the value is re-serialized with the
   * pretty-printing Gson and then escaped, so nested objects appear indented. Numbers that Gson
   * parsed into a raw Map come back as doubles, so 5 prints as 5.0.
   */
  public void formatJsonToHtml(PrintWriter writer, Map<String, Object> fields) {
    for (String key : fields.keySet()) {
      writer.print("<tr><td>");
      writer.print(escapeHtml(key));
      writer.print("</td><td><pre>");
      writer.print(escapeHtml(GSON.toJson(fields.get(key))));
      writer.print("</pre></td></tr>");
    }
  }
}
