package com.ixsadex.apollo.pipeline.parse.impl.tika.container;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.TikaContainerParserStageConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a document to a tika-server container's {@code /rmeta/text} endpoint. Its JSON answer holds one metadata
 * object per document, the container first and then each embedded one; each becomes a PipelineDocument with one
 * field value per metadata value (the text is in "X-TIKA:content"). When embedded documents are skipped, only the
 * container is returned.
 */
public class TikaContainerClient {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpClient httpClient = HttpClient.newHttpClient();
  private final URI rmetaUri;

  /**
   * @param tikaServerUrl the tika-server's base URL, e.g. http://localhost:9998
   */
  public TikaContainerClient(String tikaServerUrl) {
    this.rmetaUri = URI.create(tikaServerUrl.replaceAll("/+$", "") + "/rmeta/text");
  }

  /**
   * @throws TikaContainerRequestException when the tika-server can't be reached or answers with an error
   * @throws TikaContainerParsingException when the tika-server could not parse the document (422)
   */
  public List<PipelineDocument> rmetaBody(TikaContainerParserStageConfig parserConfig, InputStream body) throws IOException {
    HttpRequest request = HttpRequest.newBuilder(rmetaUri)
        .header("Accept", "application/json")
        .PUT(HttpRequest.BodyPublishers.ofInputStream(() -> body))
        .build();
    HttpResponse<byte[]> response;
    try {
      response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
    } catch (IOException e) {
      throw new TikaContainerRequestException("Cannot reach the tika-server at " + rmetaUri, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new TikaContainerRequestException("Interrupted while waiting for the tika-server at " + rmetaUri, e);
    }
    String answer = new String(response.body(), StandardCharsets.UTF_8);
    if (response.statusCode() == 422) {
      throw new TikaContainerParsingException("The tika-server could not parse the document: " + answer);
    }
    if (response.statusCode() != 200) {
      throw new TikaContainerRequestException("The tika-server answered " + response.statusCode() + ": " + answer, null);
    }
    List<PipelineDocument> documents = new ArrayList<>();
    for (JsonNode metadata : MAPPER.readTree(answer)) {
      PipelineDocument document = new PipelineDocument();
      metadata.fields().forEachRemaining(entry -> {
        for (JsonNode value : entry.getValue().isArray() ? entry.getValue() : List.of(entry.getValue())) {
          document.addField(entry.getKey(), value.asText());
        }
      });
      documents.add(document);
      if (TikaContainerParserStageConfig.EmbeddedDocumentHandling.SKIP_EMBEDDED_DOCUMENTS.equals(parserConfig.embeddedDocumentHandling())) {
        break;
      }
    }
    return documents;
  }

  /**
   * The tika-server could not be asked.
   */
  public static class TikaContainerRequestException extends IOException {
    public TikaContainerRequestException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * The tika-server was asked but could not parse the document.
   */
  public static class TikaContainerParsingException extends IOException {
    public TikaContainerParsingException(String message) {
      super(message);
    }
  }
}
