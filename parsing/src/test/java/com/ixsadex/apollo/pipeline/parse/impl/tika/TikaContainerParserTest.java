/*
 * Starts a tika-server inside this JVM on a free loopback port and runs TikaContainerParser
 * against it with a zip holding two small text files. The parse helper builds the zip, runs the
 * parser in one embedded-document mode and collects what its callback emits. The test checks
 * isParseable against an excluded type and the document count and fields that each mode yields.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ErrorHandling;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.TikaContainerParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.TikaContainerParserStageConfig.EmbeddedDocumentHandling;
import com.ixsadex.apollo.pipeline.parse.config.AsyncParsingConfiguration;
import com.ixsadex.apollo.pipeline.parse.impl.tika.container.TikaContainerClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tika.server.core.TikaServerCli;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parser against a real tika-server (started in this JVM on a free loopback port) with a zip of two texts.
 */
class TikaContainerParserTest {

  /**
   * Set only after the server accepts connections, so every test sees a reachable URL.
   */
  private static String tikaServer;

  @BeforeAll
  static void startTikaServer() throws Exception {
    // Binds port 0 to get a free port number, then closes the socket so the server can bind it.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // -noFork keeps the server in this thread of the test JVM; -h and -p set the host and port.
    String[] args = {"-noFork", "-h", "127.0.0.1", "-p", String.valueOf(port)};
    Thread server = new Thread(() -> {
      try {
        TikaServerCli.main(args);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // A daemon thread does not keep the JVM alive after the tests finish.
    server.setDaemon(true);
    server.start();
    // Retries a connection every 200 ms; the first success breaks out, and after 60 seconds the
    // last IOException is thrown.
    for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
      }
    }
    tikaServer = "http://127.0.0.1:" + port;
  }

  private static List<PipelineDocument> parse(EmbeddedDocumentHandling handling) throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      // Each entry holds "text of" plus its name, which the assertions look for.
      for (String name : List.of("a.txt", "b.txt")) {
        out.putNextEntry(new ZipEntry(name));
        out.write(("text of " + name).getBytes(StandardCharsets.UTF_8));
      }
    }
    TikaContainerParser parser = new TikaContainerParser(new TikaContainerClient(tikaServer),
        new AsyncParsingConfiguration(true), new MetricRegistry());
    List<PipelineDocument> emitted = new ArrayList<>();
    // parse must return true, and every emitted document is collected in order.
    assertTrue(parser.parse(new ByteArrayInputStream(zip.toByteArray()), new ParserContext("/docs/pack.zip", "application/zip"),
        new TikaContainerParserStageConfig("tika", false, null, handling, ErrorHandling.FAIL), (doc, ctx) -> emitted.add(doc)));
    return emitted;
  }

  @Test
  void parsesThroughTikaServerInEachEmbeddedMode() throws Exception {
    TikaContainerParser parser = new TikaContainerParser(new TikaContainerClient(tikaServer), new AsyncParsingConfiguration(true), new MetricRegistry());
    // Per the two assertions below, a content type in this list is not parseable, while the zip
    // is.
    TikaContainerParserStageConfig config = new TikaContainerParserStageConfig("tika", false, List.of("image/png"), null, null);
    assertTrue(parser.isParseable(new byte[0], new ParserContext("/docs/pack.zip", "application/zip"), config));
    assertFalse(parser.isParseable(new byte[0], new ParserContext("/docs/logo.png", "image/png"), config));

    List<PipelineDocument> split = parse(EmbeddedDocumentHandling.SPLIT_DOCUMENTS);
    // Split mode gives the container followed by each entry, so three documents, with a.txt at
    // index 1.
    assertEquals(3, split.size());
    // Trimmed because the extracted text carries surrounding whitespace.
    assertEquals("text of a.txt", split.get(1).getFirstFieldValue("X-TIKA:content").toString().trim());

    List<PipelineDocument> merged = parse(EmbeddedDocumentHandling.MERGE_DOCUMENTS);
    assertEquals(1, merged.size());
    // Merge mode gives one document, where each entry's fields carry a child prefix, so b.txt's
    // text is under child_2_X-TIKA:content.
    assertEquals("text of b.txt", merged.get(0).getFirstFieldValue("child_2_X-TIKA:content").toString().trim());

    List<PipelineDocument> skipped = parse(EmbeddedDocumentHandling.SKIP_EMBEDDED_DOCUMENTS);
    assertEquals(1, skipped.size());
    // Skip mode keeps only the container, so its Content-Type is the zip's.
    assertEquals("application/zip", skipped.get(0).getFirstFieldValue("Content-Type"));
  }
}
