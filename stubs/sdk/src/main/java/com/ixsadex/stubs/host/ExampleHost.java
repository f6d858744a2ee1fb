// Stands in for the connectors service that loads the plugins (not in the code): loads one plugin, builds
// its config from a JSON file, creates its components through Guice and runs one command, printing each
// item it emits as one JSON line.
package com.ixsadex.stubs.host;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Guice;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.component.Component;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.content.MetadataEnabledInputStream;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemResults;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemsComponent;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.PreFetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.StartContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.StopContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin.ComponentDefinition;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin.FetcherDef;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.security.Subject;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.plugin.FusionPluginFactory;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.schema.validator.TreeSchemaValidator;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.pf4j.DefaultPluginManager;
import org.pf4j.FusionPluginDescriptorFinder;
import org.pf4j.PluginDescriptorFinder;
import org.pf4j.PluginFactory;
import org.pf4j.PluginManager;

/**
 * Usage: ExampleHost PLUGIN_DIR CONFIG_JSON COMMAND [ARG], where PLUGIN_DIR holds the plugin's
 * META-INF/MANIFEST.MF and COMMAND is one of
 * <ul>
 * <li>validate: the config against the plugin's schema, then the plugin's validator;</li>
 * <li>fetch [FETCHER]: runs the plugin's phase-based fetcher (the older form, see fetchPhases), else every
 * fetcher (or the named one) to the end: start, preFetch, fetch of each
 * candidate until none is left (the first input has no id), postFetch, stop. The checkpoints and the
 * items fetched are kept in CONFIG_JSON.state (a delete drops the one of its id): the next fetch starts from
 * the checkpoints (from the seed when there are none) and, unless the fetcher is INCREMENTAL, fetches every
 * kept item again with the metadata it was last emitted with;</li>
 * <li>security-filter PRINCIPAL, suggest INPUT, directory-items PATH.</li>
 * </ul>
 */
public class ExampleHost {

  private static final ObjectMapper JSON = new ObjectMapper()
      .enable(DeserializationFeature.USE_LONG_FOR_INTS)
      .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

  private final List<Map<String, Object>> emitted = new ArrayList<>();
  private final ConnectorPlugin plugin;
  private final Map<String, Object> data;
  private final ConnectorConfig<?> config;

  private ExampleHost(Path pluginDir, Path configFile) throws Exception {
    plugin = load(pluginDir);
    data = JSON.readValue(configFile.toFile(), Map.class);
    config = ConnectorConfig.schematize(plugin.getSchema(), withObjects(plugin.getSchema(), data));
  }

  /**
   * Object properties left out become empty objects, so the nested config of each gives its defaults.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> withObjects(ObjectType schema, Map<String, Object> data) {
    Map<String, Object> filled = new LinkedHashMap<>(data);
    schema.getProperties().forEach((key, property) -> {
      if (property instanceof ObjectType object && (filled.get(key) == null || filled.get(key) instanceof Map)) {
        filled.put(key, withObjects(object, (Map<String, Object>) Objects.requireNonNullElse(filled.get(key), Map.of())));
      }
    });
    return filled;
  }

  public static void main(String[] args) throws Exception {
    run(args);
    // The command is done: also end the threads a plugin's libraries leave idling (e.g. the MS Graph
    // client's request pool, which would hold the JVM for a minute).
    System.exit(0);
  }

  /**
   * Runs one command (the arguments of main) and returns the items it printed.
   */
  public static List<Map<String, Object>> run(String... args) throws Exception {
    ExampleHost host = new ExampleHost(Paths.get(args[0]), Paths.get(args[1]));
    String arg = args.length > 3 ? args[3] : null;
    switch (args[2]) {
      case "validate" -> host.validate();
      case "fetch" -> host.fetch(arg, Paths.get(args[1] + ".state"));
      case "security-filter" -> {
        SecurityFilter filter = host.create(host.plugin.getSecurityFilterDef()).buildSecurityFilter(new Subject(arg));
        host.emit(item("securityFilter", arg, "filter", filter.getFilter()));
      }
      case "suggest" -> host.emit(item("suggestion", arg, "suggestion",
          host.create(host.plugin.getConfigSuggesterDef()).suggest(arg)));
      case "directory-items" -> host.directoryItems(arg);
      default -> throw new IllegalArgumentException("Unknown command " + args[2]);
    }
    return host.emitted;
  }

  /**
   * A ConnectorPluginProvider class is created directly; any other plugin class through pf4j, with the
   * project's descriptor finder and plugin factory.
   */
  private static ConnectorPlugin load(Path pluginDir) throws Exception {
    String pluginClass = new FusionPluginDescriptorFinder().find(pluginDir).getPluginClass();
    if (ConnectorPluginProvider.class.isAssignableFrom(Class.forName(pluginClass))) {
      return ((ConnectorPluginProvider) Class.forName(pluginClass).getDeclaredConstructor().newInstance()).get();
    }
    PluginManager pluginManager = new DefaultPluginManager(pluginDir.toAbsolutePath().getParent()) {
      @Override
      protected PluginDescriptorFinder createPluginDescriptorFinder() {
        return new FusionPluginDescriptorFinder();
      }

      @Override
      protected PluginFactory createPluginFactory() {
        return new FusionPluginFactory();
      }
    };
    String pluginId = pluginManager.loadPlugin(pluginDir);
    pluginManager.startPlugin(pluginId);
    return ((ConnectorPluginModule) pluginManager.getPlugin(pluginId).getPlugin()).getConnectorPlugin();
  }

  /**
   * Each component gets its own injector, with the config bound as ConnectorConfig and as the plugin's
   * config class, and the modules the plugin registered it with.
   */
  @SuppressWarnings("unchecked")
  private <C extends Component> C create(ComponentDefinition<? extends Class<? extends C>> definition) {
    if (definition == null) {
      throw new IllegalArgumentException("The plugin has no such component");
    }
    Module host = binder -> {
      binder.bind(ConnectorConfig.class).toInstance(config);
      binder.bind((Class<Object>) plugin.getConfigClass()).toInstance(config);
      binder.bind(Logger.class).toInstance(LogManager.getLogger(definition.getType()));
    };
    return Guice.createInjector(Stream.concat(Stream.of(host), definition.getModules().stream()).toList())
        .getInstance(definition.getType());
  }

  private void validate() {
    List<ValidationError> errors = new ArrayList<>(new TreeSchemaValidator(plugin.getSchema(), data).getErrors());
    if (errors.isEmpty() && plugin.getValidatorComponentDef() != null) {
      ValidationComponent validator = create(plugin.getValidatorComponentDef());
      errors.addAll(validator.validateConfig(() -> true).getErrors());
    }
    errors.forEach(error -> emit(item("validationError", error.getField(), "code", error.getCode(), "value",
        error.getValue(), "message", error.getMessage())));
    if (errors.isEmpty()) {
      emit(item("valid", config.id()));
    }
  }

  private void directoryItems(String path) {
    DirectoryItemsComponent component = create(plugin.getDirItemsComponentDef());
    String pageToken = null;
    do {
      DirectoryItemResults page = component.getDirectoryItems(pageToken, 100, 60000, path);
      page.getItems().forEach(directory -> emit(item("directoryItem", directory.getId(), "name", directory.getName())));
      pageToken = page.getNextPageToken();
    } while (pageToken != null);
  }

  /**
   * Candidates go to the queue of their target fetcher (their own by default), once per id and job;
   * fetchers run in the order the plugin registered them.
   */
  @SuppressWarnings("unchecked")
  private void fetch(String fetcherName, Path stateFile) throws Exception {
    if (plugin.getFetcherDef() != null) {
      fetchPhases(stateFile);
      return;
    }
    Map<String, Object> state = Files.exists(stateFile) ? JSON.readValue(stateFile.toFile(), Map.class) : new LinkedHashMap<>();
    Logging.setDiagnostics(Boolean.TRUE.equals(config.diagnosticLogging()));
    JobRunInfo job = new JobRunInfo(UUID.randomUUID().toString());
    Map<String, Deque<FetchInput>> queues = new HashMap<>();
    Map<String, Set<String>> queued = new HashMap<>();
    List<FetcherDef> fetchers = fetcherName == null ? plugin.getFetcherDefs()
        : List.of(plugin.getFetcherDefByName(fetcherName).orElseThrow(() -> new IllegalArgumentException("No fetcher " + fetcherName)));
    for (FetcherDef def : fetchers) {
      String phase = def.getPhase().getName();
      Map<String, Object> phaseState = (Map<String, Object>) state.computeIfAbsent(phase, k -> new LinkedHashMap<>());
      Map<String, Object> checkpoints = (Map<String, Object>) phaseState.computeIfAbsent("checkpoints", k -> new LinkedHashMap<>());
      Map<String, Object> items = (Map<String, Object>) phaseState.computeIfAbsent("items", k -> new LinkedHashMap<>());
      Deque<FetchInput> queue = queues.computeIfAbsent(phase, k -> new ArrayDeque<>());
      Set<String> ids = queued.computeIfAbsent(phase, k -> new HashSet<>());
      if (checkpoints.isEmpty()) {
        queue.addFirst(new FetchInput(null, new LinkedHashMap<>(), new LinkedHashMap<>()));
      }
      // An incremental fetcher starts again from its checkpoints alone; any other also fetches every kept item.
      boolean incremental = def.getPhase().getFetcherType() == FetcherType.INCREMENTAL;
      Stream.of(checkpoints, incremental ? Map.<String, Object>of() : items)
          .flatMap(kept -> kept.entrySet().stream()).filter(kept -> ids.add(kept.getKey()))
          .forEach(kept -> queue.add(input(kept.getKey(), (Map<String, Object>) kept.getValue())));

      Consumer<Map<String, Object>> sink = item -> {
        Map<String, Object> emitted = record(item);
        String id = (String) emitted.get("id");
        String target = (String) emitted.getOrDefault("targetPhase", phase);
        Map<String, Object> targetState = (Map<String, Object>) state.computeIfAbsent(target, k -> new LinkedHashMap<>());
        Map<String, Object> kept = (Map<String, Object>) targetState.computeIfAbsent("items", k -> new LinkedHashMap<>());
        switch ((String) emitted.get("type")) {
          case "candidate" -> {
            if (queued.computeIfAbsent(target, k -> new HashSet<>()).add(id)) {
              queues.computeIfAbsent(target, k -> new ArrayDeque<>()).add(input(id, emitted));
              if (!Boolean.TRUE.equals(emitted.get("transient"))) {
                kept.put(id, keep(emitted));
              }
            }
          }
          case "checkpoint" -> ((Map<String, Object>) targetState.computeIfAbsent("checkpoints", k -> new LinkedHashMap<>()))
              .put(id, keep(emitted));
          case "content", "document" -> kept.computeIfPresent(id, (k, v) -> keep(emitted));
          case "delete" -> {
            kept.remove(id);
            ((Map<String, Object>) targetState.getOrDefault("checkpoints", new HashMap<>())).remove(id);
          }
          default -> { }
        }
      };

      ContentFetcher fetcher = (ContentFetcher) create(def);
      fetcher.start(new ContentFetcher.StartContext(job, null, sink));
      fetcher.preFetch(new ContentFetcher.PreFetchContext(job, null, sink));
      for (FetchInput input = queue.poll(); input != null; input = queue.poll()) {
        try {
          fetcher.fetch(new ContentFetcher.FetchContext(job, input, sink));
        } catch (RuntimeException e) {
          sink.accept(item("error", input.getId(), "error", String.valueOf(e)));
        }
      }
      fetcher.postFetch(new ContentFetcher.PostFetchContext(job, null, sink));
      fetcher.stop(new ContentFetcher.StopContext(job, null, sink));
    }
    JSON.writerWithDefaultPrettyPrinter().writeValue(stateFile.toFile(), state);
  }

  /**
   * The older, phase-based form (the plugin's unnamed fetcher): start declares the phases; each phase in turn
   * is pre-fetched, then each candidate emitted for it is fetched, once per id and job, until none is left.
   * The metadata a fetch stores with updateItemMetadata is kept in the state file and added to the item's
   * metadata whenever the item is a candidate again, in this job or a later one.
   */
  @SuppressWarnings("unchecked")
  private void fetchPhases(Path stateFile) throws Exception {
    Map<String, Object> stored = Files.exists(stateFile) ? JSON.readValue(stateFile.toFile(), Map.class) : new LinkedHashMap<>();
    Map<String, Deque<com.ixsadex.fusion.connector.plugin.api.message.fetcher.FetchInput>> queues = new LinkedHashMap<>();
    Set<String> queued = new HashSet<>();
    BiConsumer<String, Map<String, Object>> candidate = (id, emitted) -> {
      emit(emitted);
      String target = (String) emitted.get("targetPhase");
      if (queued.add(target + "/" + id)) {
        Map<String, Object> metadata = new LinkedHashMap<>((Map<String, Object>) emitted.get("metadata"));
        metadata.putAll((Map<String, Object>) stored.getOrDefault(id, Map.of()));
        queues.computeIfAbsent(target, k -> new ArrayDeque<>()).add(com.ixsadex.fusion.connector.plugin.api.message.fetcher.FetchInput
            .builder().withId(id).withTargetPhase(target).withFields((Map<String, ?>) emitted.get("fields")).withMetadata(metadata).build());
      }
    };
    Fetcher fetcher = create(plugin.getFetcherDef());
    for (Phase phase : fetcher.start(new StartContext() { }).getPhases()) {
      fetcher.preFetch(new PreFetchContext() {
        @Override
        public Phase getPhase() {
          return phase;
        }

        @Override
        public void emitCandidate(String id, String targetPhase, Map<?, ?> fields, Map<?, ?> metadata) {
          candidate.accept(id, item("candidate", id, "targetPhase", targetPhase, "fields", fields, "metadata", metadata));
        }
      });
      Deque<com.ixsadex.fusion.connector.plugin.api.message.fetcher.FetchInput> queue = queues.computeIfAbsent(phase.getName(), k -> new ArrayDeque<>());
      for (var input = queue.poll(); input != null; input = queue.poll()) {
        var fetching = input;
        try {
          fetcher.fetch(new FetchContext() {
            @Override
            public Phase getPhase() {
              return phase;
            }

            @Override
            public com.ixsadex.fusion.connector.plugin.api.message.fetcher.FetchInput getFetchInput() {
              return fetching;
            }

            @Override
            public void emitCandidate(String id, String targetPhase, Map<?, ?> fields) {
              candidate.accept(id, item("candidate", id, "targetPhase", targetPhase, "fields", fields, "metadata", Map.of()));
            }

            @Override
            public void emitContent(Supplier<InputStream> content, Map<String, Object> fields) {
              record(item("content", fetching.getId(), "fields", fields, "content", content));
            }

            @Override
            public void emitDelete(String id, Set<String> reasons) {
              emit(item("delete", id, "reasons", reasons));
            }

            @Override
            public void emitSkip(String id, Set<String> reasons) {
              emit(item("skip", id, "reasons", reasons));
            }

            @Override
            public void emitError(String id, String message) {
              emit(item("error", id, "error", message));
            }

            @Override
            public void updateItemMetadata(String id, Map<String, Object> metadata) {
              ((Map<String, Object>) stored.computeIfAbsent(id, k -> new LinkedHashMap<>())).putAll(metadata);
              emit(item("itemMetadata", id, "metadata", metadata));
            }
          });
        } catch (RuntimeException e) {
          emit(item("error", fetching.getId(), "error", String.valueOf(e)));
        }
      }
    }
    fetcher.stop(new StopContext() { });
    JSON.writerWithDefaultPrettyPrinter().writeValue(stateFile.toFile(), stored);
  }

  @SuppressWarnings("unchecked")
  private static FetchInput input(String id, Map<String, Object> item) {
    return new FetchInput(id, new LinkedHashMap<>((Map<String, Object>) item.getOrDefault("metadata", Map.of())),
        new LinkedHashMap<>((Map<String, Object>) item.getOrDefault("fields", Map.of())));
  }

  private static Map<String, Object> keep(Map<String, Object> item) {
    Map<String, Object> kept = new LinkedHashMap<>();
    kept.put("metadata", item.getOrDefault("metadata", Map.of()));
    kept.put("fields", item.getOrDefault("fields", Map.of()));
    return kept;
  }

  /**
   * Content is read when it is emitted; a stream that fails makes emit() throw.
   */
  private Map<String, Object> record(Map<String, Object> item) {
    Map<String, Object> emitted = new LinkedHashMap<>(item);
    if (emitted.get("content") instanceof Supplier<?> content) {
      try (InputStream in = (InputStream) content.get()) {
        if (in instanceof MetadataEnabledInputStream typed) {
          emitted.putIfAbsent("contentType", typed.getContentType());
        }
        emitted.put("content", Base64.getEncoder().encodeToString(in.readAllBytes()));
      } catch (Exception e) {
        throw new ContentEmitException("Could not read the content of " + item.get("id"), e);
      }
    }
    emit(emitted);
    return emitted;
  }

  private void emit(Map<String, Object> item) {
    emitted.add(item);
    try {
      System.out.println(JSON.writeValueAsString(item));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, Object> item(String type, String id, Object... attributes) {
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("type", type);
    if (id != null) {
      item.put("id", id);
    }
    for (int i = 0; i < attributes.length; i += 2) {
      item.put((String) attributes[i], attributes[i + 1]);
    }
    return item;
  }
}
