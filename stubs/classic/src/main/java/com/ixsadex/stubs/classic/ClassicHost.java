// The classic connectors host's example: registers a connector type, builds a data source from a JSON file and runs one job of the connector on it, printing what comes back.
package com.ixsadex.stubs.classic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.AndaConnector;
import com.ixsadex.connectors.anda.AndaContentProvider;
import com.ixsadex.connectors.anda.AndaSecurityFilter;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.AndaUtils;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.registry.ConnectorRegistry;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.Fetcher;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;

/**
 * Usage: ClassicHost COMMAND TYPE_CLASS [DATASOURCE_JSON [CLASS [ARG]]] with the commands
 * <pre>
 *   register        TYPE_CLASS [INPUT]        the type's registration and schema; with INPUT, whether it handles it and the data source it suggests
 *   validate        TYPE_CLASS DS             the data source against the schema, then the fetcher's own check (exit 1 when refused)
 *   fetch           TYPE_CLASS DS             fetches the start links and every link the contents return, one JSON line a content
 *   reset           TYPE_CLASS DS CONNECTOR_CLASS
 *   content         TYPE_CLASS DS PROVIDER_CLASS CONTENT_ID   the content's size and text
 *   security-filter TYPE_CLASS DS FILTER_CLASS PRINCIPAL
 * </pre>
 * DS is a JSON file {"id": ..., "properties": {...}}. SolrCloud is reached through the system property
 * com.ixsadex.apollo.solr.zk.connect, plugins through connectors.plugins.dir.
 */
public class ClassicHost {

  static final ObjectMapper JSON = new ObjectMapper();
  static final String BULK_DELETE = ";;_LW_BULK_DELETE";

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("Usage: ClassicHost register|validate|fetch|reset|content|security-filter TYPE_CLASS [DATASOURCE_JSON [CLASS [ARG]]]");
      System.exit(2);
    }
    Injector injector = Guice.createInjector();
    AndaUtils.setInjector(injector);
    int exitCode = 1;
    try {
      exitCode = run(injector, args, System.out);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      injector.getInstance(SolrClientFactory.class).close();
    }
    System.exit(exitCode);
  }

  /**
   * Runs the command; returns the exit code.
   */
  @SuppressWarnings("unchecked")
  public static int run(Injector injector, String[] args, PrintStream out) throws Exception {
    if (System.getProperty("var.dir") != null) {
      new File(System.getProperty("var.dir")).mkdirs();
    }
    ConnectorRegistry registry = injector.getInstance(ConnectorRegistry.class);
    AndaType type = (AndaType) injector.getInstance(Class.forName(args[1]));
    String typeId = type.getSchema().type;
    if (args[0].equals("register")) {
      Map<String, Object> registration = new LinkedHashMap<>(Map.of("type", typeId));
      registration.putAll(type.registration());
      registration.put("schema", type.getSchema());
      if (args.length > 2) {
        registration.put("canHandleInput", type.canHandleInput(args[2]));
        registration.put("suggestion", type.suggestDSConfig(args[2], typeId));
      }
      out.println(JSON.writeValueAsString(registration));
      return 0;
    }
    ObjectType schema = type.getSchema();
    Map<String, Object> file = JSON.readValue(new File(args[2]), Map.class);
    DataSource dataSource = new DataSource(typeId, "lucid." + typeId, schema);
    dataSource.setId((String) file.get("id"));
    ((Map<String, Object>) file.getOrDefault("properties", Map.of())).forEach(dataSource::setProperty);
    ObjectType propertiesSchema = (ObjectType) schema.properties.get("properties");
    propertiesSchema.applyDefaults(dataSource.getProperties());
    registry.putDataSource(dataSource);
    CrawlConfig config = AndaUtils.initConfig(dataSource, type);
    CrawlConfig.View<Fetcher> view = new CrawlConfig.View<>(config, config.getFetcherConfigKey());
    switch (args[0]) {
      case "validate":
        List<String> errors = propertiesSchema.validate(dataSource.getProperties(), "");
        try {
          injector.getInstance(type.getFetcherClass()).validateConfig(view);
        } catch (CrawlConfigException e) {
          e.getErrors().forEach((key, message) -> errors.add(key + ": " + message));
        }
        out.println(JSON.writeValueAsString(Map.of("valid", errors.isEmpty(), "errors", errors)));
        return errors.isEmpty() ? 0 : 1;
      case "fetch":
        SolrClientFactory solr = injector.getInstance(SolrClientFactory.class);
        return fetch(injector.getInstance(type.getFetcherClass()), view, dataSource,
            solr.listCollections().contains(config.getCollectionId()) ? solr.client(config.getCollectionId()) : null, out);
      case "reset":
        ((AndaConnector) injector.getInstance(Class.forName(args[3]))).reset(dataSource.getId());
        out.println(JSON.writeValueAsString(Map.of("reset", dataSource.getId())));
        return 0;
      case "content":
        AndaContentProvider provider = (AndaContentProvider) injector.getInstance(Class.forName(args[3]));
        try (InputStream content = (InputStream) provider.getContent(dataSource, args[4], new Subject(System.getProperty("user.name")), null)) {
          byte[] data = content.readAllBytes();
          out.println(JSON.writeValueAsString(Map.of("id", args[4], "bytes", data.length, "text", new String(data, StandardCharsets.UTF_8))));
        }
        return 0;
      case "security-filter":
        AndaSecurityFilter filter = (AndaSecurityFilter) injector.getInstance(Class.forName(args[3]));
        // The host's filter cache is not handed on: the classic filters build the filter each time.
        out.println(JSON.writeValueAsString(Map.of("type", filter.getTypeName(),
            "filter", filter.buildSecurityFilter(dataSource, new Subject(args[4]), null).getFilter())));
        return 0;
      default:
        throw new IllegalArgumentException("Unknown command " + args[0]);
    }
  }

  /**
   * Fetches the start links, then every link the contents return (each once), the lines of the bulk
   * import files they name (_lw_dump_full_import=FILE, _lw_dump_incremental_import=FILE) as links
   * too, until none is left or a fetch is interrupted. The crawl database keeps each link's last
   * modified time for the next crawl. With an index (the data source's collection, when the SolrCloud has it), each
   * content is indexed there with its fields, but for a bulk import link's; a delete (ID;;_LW_BULK_DELETE) removes
   * the document ID, or with its delete field the documents whose field holds ID; committed at the end.
   */
  @SuppressWarnings("unchecked")
  static int fetch(Fetcher fetcher, CrawlConfig.View<Fetcher> view, DataSource dataSource, SolrClient index, PrintStream out) throws Exception {
    File crawlDbFile = AndaConnector.crawlDb(dataSource.getId());
    Map<String, Long> crawlDb = new LinkedHashMap<>();
    if (crawlDbFile.exists()) {
      ((Map<String, Number>) JSON.readValue(crawlDbFile, Map.class)).forEach((id, time) -> crawlDb.put(id, time.longValue()));
    }
    Deque<String[]> frontier = new ArrayDeque<>();
    Set<String> seen = new HashSet<>();
    for (String startLink : view.getGlobalStringArray("startLinks")) {
      enqueue(frontier, seen, startLink, null);
    }
    fetcher.init(view);
    try {
      for (String[] next; (next = frontier.poll()) != null; ) {
        Content content = fetcher.fetch(next[0], crawlDb.getOrDefault(next[0], 0L), next[1]);
        if (content == Content.INTERRUPTED) {
          out.println(JSON.writeValueAsString(Map.of("interrupted", next[0])));
          return 1;
        }
        out.println(JSON.writeValueAsString(describe(content)));
        // a bulk import link's content is the fetcher's placeholder
        if (index != null && !next[0].startsWith("_lw_dump_")) {
          String deleted = content.getId().replace(BULK_DELETE, "");
          if (content.getDeleteByField() != null) {
            index.deleteByQuery("{!term f=" + content.getDeleteByField() + "}" + deleted);
          } else if (!deleted.equals(content.getId())) {
            index.deleteById(deleted);
          } else {
            SolrInputDocument document = new SolrInputDocument("id", content.getId());
            content.getFields().forEach(document::addField);
            index.add(document);
          }
        }
        crawlDb.put(next[0], content.getLastModified());
        for (Map.Entry<String, String> link : content.getLinks().entrySet()) {
          if (link.getKey().startsWith("_lw_dump_")) {
            bulkImport(frontier, seen, link.getKey().substring(link.getKey().indexOf('=') + 1),
                (List<String>) dataSource.getProperties().getOrDefault("bulkImportCsvFormat", List.of()));
          }
          enqueue(frontier, seen, link.getKey(), link.getValue());
        }
      }
    } finally {
      fetcher.shutdown();
      if (index != null) {
        index.commit();
      }
      crawlDbFile.getParentFile().mkdirs();
      JSON.writeValue(crawlDbFile, crawlDb);
    }
    return 0;
  }

  /**
   * Each tab-separated line ID, OP, then the columns named by the CSV format, becomes a link to ID
   * (ID;;_LW_BULK_DELETE when OP is DELETE) whose signature is the JSON of the named columns.
   */
  static void bulkImport(Deque<String[]> frontier, Set<String> seen, String file, List<String> csvFormat) throws Exception {
    for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
      String[] columns = line.split("\t");
      if (columns.length < 2) {
        continue;
      }
      Map<String, String> signature = new LinkedHashMap<>();
      for (int i = 0; i < csvFormat.size() && i + 2 < columns.length; i++) {
        signature.put(csvFormat.get(i), columns[i + 2]);
      }
      String id = "DELETE".equalsIgnoreCase(columns[1]) ? columns[0] + BULK_DELETE : columns[0];
      enqueue(frontier, seen, id, JSON.writeValueAsString(signature));
    }
  }

  private static void enqueue(Deque<String[]> frontier, Set<String> seen, String id, String signature) {
    if (seen.add(id)) {
      frontier.add(new String[] {id, signature});
    }
  }

  /**
   * A content as printed: its id, times, signature, body (text when short), fields, links, embedded
   * documents and delete field.
   */
  static Map<String, Object> describe(Content content) {
    Map<String, Object> description = new LinkedHashMap<>();
    description.put("id", content.getId());
    description.put("lastModified", content.getLastModified());
    description.put("signature", content.getSignature());
    byte[] data = content.getData();
    description.put("bytes", data == null ? null : data.length);
    if (data != null && data.length <= 200) {
      description.put("text", new String(data, StandardCharsets.UTF_8));
    }
    description.put("fields", content.getFields());
    description.put("links", content.getLinks().size());
    List<Object> embedded = new ArrayList<>();
    content.getEmbeddedContent().forEach(e -> embedded.add(describe(e)));
    description.put("embedded", embedded);
    description.put("deleteByField", content.getDeleteByField());
    return description;
  }
}
