// Stands in for the classic crawler: what a fetcher returns for a link: the body, fields, links to crawl next, embedded documents or a delete.
package crawler.common;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Content {

  /**
   * Returned when a fetch was stopped; the crawl ends without recording it.
   */
  public static final Content INTERRUPTED = new Content("interrupted", 0L, "Interrupted");

  private final String id;
  private final long lastModified;
  private String signature;
  private final byte[] data;
  private final Map<String, Object> fields = new LinkedHashMap<>();
  private final Map<String, String> links = new LinkedHashMap<>();
  private List<Content> embeddedContent = Collections.emptyList();
  private String deleteByField;

  public Content(String id, long lastModified, String text) {
    this(id, lastModified, null, text);
  }

  public Content(String id, long lastModified, byte[] data) {
    this(id, lastModified, null, data);
  }

  public Content(String id, long lastModified, String signature, String text) {
    this(id, lastModified, signature, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
  }

  public Content(String id, long lastModified, String signature, byte[] data) {
    this.id = id;
    this.lastModified = lastModified;
    this.signature = signature;
    this.data = data;
  }

  /**
   * A link to crawl next.
   */
  public void addLink(String link) {
    links.putIfAbsent(link, null);
  }

  /**
   * A link to crawl next, with the signature its fetch gets.
   */
  public void addLinkMap(String link, String signature) {
    links.put(link, signature);
  }

  public void set(String field, Object value) {
    fields.put(field, value);
  }

  /**
   * Makes this content a delete of the documents whose field holds this content's id.
   */
  public void setDeleteByField(String field) {
    this.deleteByField = field;
  }

  public void setEmbeddedContent(List<Content> embeddedContent) {
    this.embeddedContent = embeddedContent;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getId() {
    return id;
  }

  public long getLastModified() {
    return lastModified;
  }

  public String getSignature() {
    return signature;
  }

  public byte[] getData() {
    return data;
  }

  public Map<String, Object> getFields() {
    return fields;
  }

  public Map<String, String> getLinks() {
    return links;
  }

  public List<Content> getEmbeddedContent() {
    return embeddedContent;
  }

  public String getDeleteByField() {
    return deleteByField;
  }
}
