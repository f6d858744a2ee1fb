/*
 * Copies one ToFetchFile, then each of its attachments, from SharePoint into the exporter's
 * download directory. It uses the SharepointClient taken from the exporter at construction. Output
 * files are named by item id, so exporting the same id again overwrites the earlier copies.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Exports individual Sharepoint files and their attachments to the fileDownloadDir
public class FileExporter {
  private static final Logger logger = LoggerFactory.getLogger(FileExporter.class);

  private final SharepointExporter exporter;
  private final SharepointClient   sharepointClient;

  public FileExporter(SharepointExporter exporter){
    this.exporter = exporter;
    this.sharepointClient = exporter.sharepointClient;
  }

  public void export(ToFetchFile file){
    try {
      // When hasFile is false, only an error is logged, and the attachments below are still
      // exported.
      if(file.hasFile) {
        InputStream fileContents = sharepointClient.getFile(file.url, true);

        try {
          File destination = new File(exporter.fileDownloadDir, file.id + "");
          logger.info("Copying \"{}\" to \"{}\"", file.url, destination.getAbsolutePath());
          // A copy failure is logged and skipped, so the attachment loop still runs.
          FileUtils.copyToFile(fileContents, destination);
        } catch (IOException e) {
          logger.error("Could not download list item {}", file.url, e);
        } finally {
          IOUtils.closeQuietly(fileContents);
        }
      } else {
        logger.error("Could not download list item {}", file.url);
      }

      for(int attachmentIndex = 0; attachmentIndex < file.attachments.size(); attachmentIndex++){
        String      attachmentUrl = file.attachments.get(attachmentIndex);
        // This fetch is outside the inner try, so a failure here skips the remaining attachments
        // and reaches the caller as a SharepointRuntimeException.
        InputStream attachment    = sharepointClient.getFile(attachmentUrl, true);

        try {
          // Names attachments by position: id 42 with two attachments writes "42_attachment_0" and
          // "42_attachment_1".
          File destination = new File(exporter.fileDownloadDir, file.id + "_attachment_" + attachmentIndex);
          logger.info("Copying \"{}\" to \"{}\"", attachmentUrl, destination.getAbsolutePath());
          FileUtils.copyToFile(attachment, destination);
        } catch (IOException e) {
          logger.error("Could not download attachment {} from list item {}", attachmentUrl, file.url, e);
        } finally {
          IOUtils.closeQuietly(attachment);
        }
      }
    } catch(Exception e){
      throw new SharepointRuntimeException(e);
    }
  }
}
