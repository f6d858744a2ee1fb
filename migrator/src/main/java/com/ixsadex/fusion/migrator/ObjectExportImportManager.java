/*
 * Downloads object exports from an HTTP API into files in a work folder, and uploads a prepared
 * import file back through a multipart POST. The constructor builds three URLs from the address,
 * the port and configuration. saveExport and testExport both go through export, which refuses to
 * replace an existing file and streams the response body to disk with FileDownloadResponseHandler.
 * uploadImport needs overwrite_import.json to exist already and checks the "status" field of the
 * JSON reply. Every failure path is logged and thrown as MigratorException, and each call opens
 * and closes its own HTTP client.
 */
package com.ixsadex.fusion.migrator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectExportImportManager {
    private static final Logger LOG = LoggerFactory.getLogger(ObjectExportImportManager.class);

    private final File workFolder;
    private final String exportUrl;
    private final String importUrl;
    private final String fullExportUrl;


    public ObjectExportImportManager(String apiAddress, String apiPort, File workFolder) {
        this.workFolder = workFolder;

        final String objectsUrl = String.format("http://%s:%s/api/v1/objects/", apiAddress, apiPort);
        // When use.filter.policy is true, "filterPolicy=none&" goes before the type parameter; for
        // example, with object.export.overwrite set to "x" the URL ends
        // "export?filterPolicy=none&type=x", otherwise "export?type=x".
        this.exportUrl = String.format("%sexport?%stype=%s", objectsUrl,
                Main.config.getBoolean("use.filter.policy") ? "filterPolicy=none&" : "",
                Main.config.getString("object.export.overwrite"));

        // The full export always sends filterPolicy=none and no type parameter.
        this.fullExportUrl = String.format("%sexport?filterPolicy=none", objectsUrl);
        this.importUrl = String.format("%simport?importPolicy=overwrite", objectsUrl);
    }

    public void saveExport() {
        export("overwrite_export.json", "overwrite policy import", exportUrl);
    }

    public void testExport() {
        export("test_export.json", "testing migration", fullExportUrl);
    }

    private void export(String fileName, String message, String url) {
        File overwriteExport = new File(workFolder, fileName);
        // An existing file is never replaced; the check throws before any request is sent.
        if (overwriteExport.exists()) {
            logErrorAndThrow("Object export file %s already exists", overwriteExport.getAbsolutePath());
        }


        final CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            LOG.info("Exporting objects for {}: {}", message, url);
            URL exportOverwrite = new URL(url);
            HttpGet get = new HttpGet(exportOverwrite.toURI());
            // The handler writes the body to overwriteExport and returns the status line; any
            // status of 300 or more makes it throw instead.
            String status = httpclient.execute(get, new FileDownloadResponseHandler(overwriteExport));
            LOG.info("Exporting objects finished: {}", status);
        } catch (Exception e) {
            logErrorAndThrow("Can't export data from %s", e, url);
        } finally {
            // closeQuietly in finally releases the client on both success and failure.
            IOUtils.closeQuietly(httpclient);
        }
    }

    public void uploadImport() {
        File overwriteImport = new File(workFolder, "overwrite_import.json");
        // This file is the one TransformationManager writes at the end of the object
        // transformation chain, so that step must run first.
        if (!overwriteImport.exists()) {
            logErrorAndThrow("Object import file %s doesn't exist", overwriteImport.getAbsolutePath());
        }

        final CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            LOG.info("Importing objects with overwrite import policy: {}", importUrl);
            URL importOverwrite = new URL(importUrl);
            HttpPost httppost = new HttpPost(importOverwrite.toURI());

            FileBody importData = new FileBody(overwriteImport);
            // The server receives the file in a single part named "importData".
            HttpEntity reqEntity = MultipartEntityBuilder.create()
                    .addPart("importData", importData)
                    .build();
            httppost.setEntity(reqEntity);
            // BasicResponseHandler returns the body as a string and throws for statuses of 300 or
            // more, so the outer catch reports those as import failures.
            String status = httpclient.execute(httppost, new BasicResponseHandler());
            LOG.info("Importing objects finished: {}", status);

            ObjectMapper mapper = new ObjectMapper();

            String importStatus;
            try {
                JsonNode statusJson = mapper.readValue(status, JsonNode.class);
                // If "status" is missing, get returns null and the resulting NullPointerException
                // is caught by the outer catch, not by the IOException catch.
                importStatus = statusJson.get("status").textValue();
            } catch (IOException e) {
                logErrorAndThrow("Can't parse input output", e);
                // logErrorAndThrow always throws; this return only satisfies definite assignment
                // of importStatus.
                return;
            }

            // The reply must match this text exactly; any other status text, or a null one, fails
            // the import.
            if (!"Import was completed".equals(importStatus)) {
                logErrorAndThrow("Import errored %s", importStatus);
            }
        } catch (Exception e) {
            logErrorAndThrow("Can't import data to %s", e, importUrl);
        } finally {
            IOUtils.closeQuietly(httpclient);
        }
    }

    static class FileDownloadResponseHandler implements ResponseHandler<String> {

        private final File target;

        public FileDownloadResponseHandler(File target) {
            this.target = target;
        }

        @Override
        public String handleResponse(
                final HttpResponse response) throws IOException {

            // Redirects (3xx) are treated as errors here along with 4xx and 5xx.
            if (response.getStatusLine().getStatusCode() >= 300) {
                // We need to deal with non-2xx codes manually.
                EntityUtils.consume(response.getEntity());
                logErrorAndThrow("Error calling Object export service: %s", response.getStatusLine().toString());
            }

            InputStream source = response.getEntity().getContent();

            // copyInputStreamToFile creates missing parent folders and closes the source stream
            // after copying.
            FileUtils.copyInputStreamToFile(source, target);
            return response.getStatusLine().toString();
        }
    }

    private static void logErrorAndThrow(String patterns, String... arguments) {
        logErrorAndThrow(patterns, null, arguments);
    }

    /**
     * The varargs are cast to Object[] so that each string fills one %s; the method always throws,
     * so callers that need a value afterwards add an unreachable return.
     */
    private static void logErrorAndThrow(String patterns, Exception cause, String... arguments) {
        String message = String.format(patterns, (Object[]) arguments);
        if (cause != null) {
            LOG.error(message, cause);
        } else {
            LOG.error(message);
        }

        throw new MigratorException(message);
    }
}
