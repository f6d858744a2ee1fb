/*
 * Downloads an item's main file, when it has one, and each of its attachment URLs through the
 * SharePoint client into the exporter's download directory. Output files are named after the item
 * id. Each download stands alone: an empty stream or an IO error is logged and the remaining
 * downloads still run.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileExporter {
    private static final Logger logger = LoggerFactory.getLogger(FileExporter.class);
    private final SharepointExporter exporter;
    private final SharepointClient sharepointClient;

    /**
     * The client is taken from the exporter once here, while the download directory is read from
     * the exporter on every download.
     */
    public FileExporter(SharepointExporter exporter){
        this.exporter = exporter;
        this.sharepointClient = exporter.sharepointClient;
    }

    public void export(ToFetchFile file){

        // The main file is fetched only when hasFile is set, but the attachment loop below runs in
        // either case.
        if (file.hasFile) {
            //File Download
            Optional<InputStream> fileContents = sharepointClient.getFile(file.url);
            if (fileContents.isPresent()) {

                // try-with-resources closes the stream even when the copy throws.
                try (InputStream in = fileContents.get()) {
                    // The main file is named by the id alone, so item 42 becomes "42" and never
                    // collides with its attachments' suffixed names.
                    File destination = new File(exporter.fileDownloadDir, file.id+"");
                    logger.info("Copying \"{}\" to \"{}\"", file.url, destination.getAbsolutePath());
                    // Commons IO copyToFile creates missing parent directories and overwrites an
                    // existing file, so re-exporting an item replaces its earlier copy.
                    FileUtils.copyToFile(in, destination);
                } catch (IOException e) {
                    logger.error("Could not download list item {}", file.url, e);
                }
            } else {
                logger.error("Could not download list item {}", file.url);
            }
        }

        // The zero-based loop index goes into the file name, so the third attachment of item 42 is
        // saved as "42_attachment_2".
        for (int attachmentIndex = 0; attachmentIndex < file.attachments.size(); attachmentIndex++) {
            //Attachment Download
            String attachmentUrl = file.attachments.get(attachmentIndex);
            Optional<InputStream> attachment = sharepointClient.getFile(attachmentUrl);

            if (attachment.isPresent()) {

                try (InputStream in = attachment.get()) {
                    File destination = new File(exporter.fileDownloadDir, file.id + "_attachment_" + attachmentIndex);
                    logger.info("Copying \"{}\" to \"{}\"", attachmentUrl, destination.getAbsolutePath());
                    FileUtils.copyToFile(in, destination);
                } catch (IOException e) {
                    // The failure is only logged, and the loop goes on to the next attachment.
                    logger.error("Could not download attachment {} from list item {}", attachmentUrl, file.url, e);
                }
            } else {
                logger.error("Could not download attachment {} from list item {}", attachmentUrl, file.url);
            }
        }
    }
}
