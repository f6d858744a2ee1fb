/*
 * Wraps zip4j to build split zip archives from a folder or a list of files, to inspect an existing
 * archive and to extract one. Each method opens its own ZipFile on the given path and closes it
 * before returning, so no state is kept between calls.
 */
package com.ixsadex.fusion.connector.compress;

import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZipUtil {

    private static final Logger logger = LoggerFactory.getLogger(ZipUtil.class);

    private ZipUtil() {
    }

    /**
     * splitSize is the largest size of one part in bytes; the returned list holds every part that
     * zip4j reports for the archive after writing it.
     */
    public static List<File> createSplitZipFileFromFolder(File zipFile, File folderToZip, long splitSize) throws IOException {
        Stopwatch took = Stopwatch.createStarted();
        try (ZipFile zip = new ZipFile(zipFile)) {
            // Uses default ZipParameters, and the true flag makes zip4j write a split archive
            // rather than a single file.
            zip.createSplitZipFileFromFolder(folderToZip, new ZipParameters(), true, splitSize);
            logger.info("Creating zip file {} from {} took {}", zipFile, folderToZip, took);
            return zip.getSplitZipFiles();
        }
    }

    public static List<File> createSplitZipFile(File zipFile, List<File> filesToZip, long splitSize) throws IOException {
        Stopwatch took = Stopwatch.createStarted();
        try (ZipFile zip = new ZipFile(zipFile)) {
            zip.createSplitZipFile(filesToZip, new ZipParameters(), true, splitSize);
            logger.info("Creating zip file {} from {} files took {}", zipFile, filesToZip, took);
            return zip.getSplitZipFiles();
        }
    }

    public static boolean isSplitArchive(File zipFile) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            return zip.isSplitArchive();
        }
    }

    public static List<File> getSplitZipFiles(File zipFile) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            return zip.getSplitZipFiles();
        }
    }

    public static void unzipFile(File zipFile, File outputTo) throws IOException {
        Stopwatch took = Stopwatch.createStarted();
        try (ZipFile zip = new ZipFile(zipFile)) {
            // Extracts every entry under the absolute form of outputTo.
            zip.extractAll(outputTo.getAbsolutePath());
            logger.info("Successfully extracted zip file {} which took {}", zipFile, took);
        }
    }
}
