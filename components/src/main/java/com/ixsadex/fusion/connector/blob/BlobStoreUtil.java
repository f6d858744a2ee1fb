/*
 * Moves files between local disk and the Fusion admin blob API over HTTP. Downloads stream a GET
 * response body into a local file, and uploads stream a local file as a PUT body to a URL built
 * from ZkUtil's admin endpoint. Each call opens and closes its own HTTP client, so calls share no
 * connection state. A status from 200 to 299 counts as success and any other status raises
 * IOException, except that both download methods treat 404 as an absent blob and return without
 * writing a file.
 */
package com.ixsadex.fusion.connector.blob;

import com.google.common.base.Stopwatch;
import com.ixsadex.fusion.connector.zk.ZkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Manager for dealing with blob downloads / uploads with the Fusion Admin Blob API
 */
public final class BlobStoreUtil {

    private static final Logger logger = LoggerFactory.getLogger(BlobStoreUtil.class);

    private BlobStoreUtil() {
    }

    public static void downloadFileFromBlobStore(String blobUrl, File saveToFile) throws IOException {
        // Started before the request, so the success log reports the time of the whole download
        // through the stopwatch's string form.
        Stopwatch took = Stopwatch.createStarted();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            logger.info("Getting blob {} from fusion API at: {}", saveToFile, blobUrl);
            HttpGet blobDownload = new HttpGet(blobUrl);
            try (CloseableHttpResponse resp = client.execute(blobDownload)) {
                // A 404 returns normally and leaves saveToFile untouched, so a caller learns that
                // the blob was absent only by checking for the file.
                if (resp.getStatusLine().getStatusCode() == 404) {
                    logger.info("No exporter blob found so far, so this is a full crawl.");
                } else if (resp.getStatusLine().getStatusCode() >= 200 &&
                        resp.getStatusLine().getStatusCode() <= 299) {
                    // Streams the body straight to disk; commons-io creates missing parent
                    // directories and overwrites an existing file.
                    FileUtils.copyInputStreamToFile(resp.getEntity().getContent(), saveToFile);
                    logger.info("Successfully downloaded file {} from the blob store to file {} which took {}",
                            blobUrl, saveToFile, took);
                } else {
                    throw new IOException("Could not download blob - Failed response from fusion admin api service: " + resp.getStatusLine());
                }
            }
        }
    }

    /**
     * Uploads in list order, each file under its own name, and returns the PUT URLs in that order;
     * an empty list gives an empty result. The first failure throws, and any files before it stay
     * uploaded.
     */
    public static List<String> saveFilesToBlobStore(List<File> toSave) throws IOException {
        List<String> res = new ArrayList<>();
        for (File nextFile : toSave) {
            res.add(saveToBlobStore(nextFile, nextFile.getName()));
        }
        return res;
    }

    /**
     * Returns the URL the file was PUT to, which also addresses the blob for a later GET.
     */
    public static String saveToBlobStore(File toSave, String filename) throws IOException {
        Stopwatch took = Stopwatch.createStarted();

        try (CloseableHttpClient client = HttpClients.createDefault();
             InputStream is = new FileInputStream(toSave)) {
            String putUri = "http://" + ZkUtil.getAdminEndpoint() + "/api/v1/blobs/" + filename + "?resourceType=file";
            logger.info("Uploading blob {} ({} bytes) to fusion API at: {}", toSave, toSave.length(), putUri);
            HttpPut blobUpload = new HttpPut(putUri);
            // The entity reads from the open file stream, so the body is streamed rather than held
            // in memory; try-with-resources keeps the stream open until the response has been
            // handled.
            blobUpload.setEntity(new InputStreamEntity(is));
            try (CloseableHttpResponse resp = client.execute(blobUpload)) {
                if (resp.getStatusLine().getStatusCode() >= 200 &&
                        resp.getStatusLine().getStatusCode() <= 299) {
                    logger.info("Successfully uploaded {} to the blob store and took {} with status {}",
                            toSave, took, resp.getStatusLine());
                    return putUri;

                } else {
                    throw new IOException("Could not upload blob - Failed response from fusion admin api service: " + resp.getStatusLine());
                }
            }
        }
    }

    /**
     * Follows the same steps and status handling as downloadFileFromBlobStore, including the quiet
     * return on 404.
     */
    public static void downloadSplitZipFileFromBlobStore(String blobUrl, File saveToFile) throws IOException {
        Stopwatch took = Stopwatch.createStarted();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            logger.info("Getting blob {} from fusion API at: {}", saveToFile, blobUrl);
            HttpGet blobDownload = new HttpGet(blobUrl);
            try (CloseableHttpResponse resp = client.execute(blobDownload)) {
                if (resp.getStatusLine().getStatusCode() == 404) {
                    logger.info("No exporter blob found so far, so this is a full crawl.");
                } else if (resp.getStatusLine().getStatusCode() >= 200 &&
                        resp.getStatusLine().getStatusCode() <= 299) {
                    FileUtils.copyInputStreamToFile(resp.getEntity().getContent(), saveToFile);
                    logger.info("Successfully downloaded file {} from the blob store to file {} which took {}",
                            blobUrl, saveToFile, took);
                } else {
                    throw new IOException("Could not download blob - Failed response from fusion admin api service: " + resp.getStatusLine());
                }
            }
        }
    }
}
