// Stands in for the classic crawler: splits a container document (a zip archive) into its embedded documents.
package crawler.common.splitter;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Splitter {

  public boolean shouldSplit(String uri, String contentType) {
    return contentType != null && contentType.startsWith("application/zip");
  }

  /**
   * The embedded documents of the stream, each with the metadata as fields: one per file of a zip
   * archive (id URI#NAME), else one holding the whole stream.
   */
  public List<Content> split(String uri, String contentType, Callable<InputStream> input, CrawlConfig config,
                             Map<String, Object> metadata) throws Exception {
    List<Content> embedded = new ArrayList<>();
    try (InputStream in = input.call()) {
      if (shouldSplit(uri, contentType)) {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
          if (!entry.isDirectory()) {
            embedded.add(new Content(uri + "#" + entry.getName(), entry.getTime(), zip.readAllBytes()));
          }
        }
      } else {
        embedded.add(new Content(uri, System.currentTimeMillis(), in.readAllBytes()));
      }
    }
    embedded.forEach(content -> metadata.forEach(content::set));
    return embedded;
  }
}
