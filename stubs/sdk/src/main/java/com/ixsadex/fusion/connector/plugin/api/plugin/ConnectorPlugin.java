package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.google.common.collect.Lists;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.api.component.Component;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemsComponent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.plugin.PluginMetadata;
import com.ixsadex.fusion.schema.SchemaGenerator;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public abstract class ConnectorPlugin {

  public static String PLUGIN_TYPE_SUFFIX_KEY = "plugin.type.suffix";
  /**
   * Read once when the class loads. If the property is unset, null is passed to the schema
   * generator for every plugin.
   */
  private static String PLUGIN_TYPE_SUFFIX = System.getProperty(PLUGIN_TYPE_SUFFIX_KEY);

  private final PluginMetadata pluginMetadata;
  private final Class<? extends ConnectorConfig<?>> configClass;

  private final ComponentDefinition<Class<? extends Fetcher>> fetcherDef;
  private final ComponentDefinition<Class<? extends ConfigSuggesterComponent>> configSuggesterDef;
  private final ComponentDefinition<Class<? extends SecurityFilterComponent>> securityFilterDef;
  private final ComponentDefinition<Class<? extends ValidationComponent>> validatorComponentDef;
  private final ComponentDefinition<Class<? extends DirectoryItemsComponent>> dirItemsComponentDef;

  private final ObjectType schema;

  private final List<FetcherDef> fetcherDefs;
  private final boolean concurrentFetchers;

  public Class getConfigClass() {
    return configClass;
  }

  public ComponentDefinition<Class<? extends Fetcher>> getFetcherDef() {
    return fetcherDef;
  }

  /**
   * Returns the first definition whose phase name matches. Later definitions with the same name
   * are never returned. A null phaseName throws NullPointerException.
   */
  public Optional<FetcherDef> getFetcherDefByName(String phaseName) {
    return fetcherDefs.stream()
      .filter(def -> phaseName.equals(def.getPhase().getName()))
      .findFirst();
  }

  /**
   * This is the builder's own list, not a copy, so it is shared with that builder.
   */
  public List<FetcherDef> getFetcherDefs() {
    return fetcherDefs;
  }

  public boolean concurrentFetchers() {
    return concurrentFetchers;
  }

  public ComponentDefinition<Class<? extends SecurityFilterComponent>> getSecurityFilterDef() {
    return securityFilterDef;
  }

  public ComponentDefinition<Class<? extends ValidationComponent>> getValidatorComponentDef() {
    return validatorComponentDef;
  }

  public ComponentDefinition<Class<? extends DirectoryItemsComponent>> getDirItemsComponentDef() {
    return dirItemsComponentDef;
  }

  public ComponentDefinition<Class<? extends ConfigSuggesterComponent>> getConfigSuggesterDef() {
    return configSuggesterDef;
  }

  /**
   * This is private and the class is abstract, so instances only come from Builder.build() through
   * an anonymous subclass.
   */
  private ConnectorPlugin(PluginMetadata pluginMetadata,
                          Class<? extends ConnectorConfig<?>> configClass,
                          ComponentDefinition<Class<? extends Fetcher>> fetcherDef,
                          List<FetcherDef> fetcherDefs,
                          boolean concurrentFetchers,
                          ComponentDefinition<Class<? extends ConfigSuggesterComponent>> configSuggesterDef,
                          ComponentDefinition<Class<? extends SecurityFilterComponent>> securityFilterDef,
                          ComponentDefinition<Class<? extends ValidationComponent>> validatorComponentDef,
                          ComponentDefinition<Class<? extends DirectoryItemsComponent>> dirItemsComponentDef) {
    this.pluginMetadata = pluginMetadata;
    this.configClass = configClass;
    this.fetcherDef = fetcherDef;
    this.fetcherDefs = fetcherDefs;
    this.concurrentFetchers = concurrentFetchers;
    this.configSuggesterDef = configSuggesterDef;
    this.securityFilterDef = securityFilterDef;
    this.validatorComponentDef = validatorComponentDef;
    this.dirItemsComponentDef = dirItemsComponentDef;
    // The schema is generated once, here. Any failure in generation surfaces from build().
    this.schema = SchemaGenerator.generate(configClass, PLUGIN_TYPE_SUFFIX);
  }

  public ObjectType getSchema() {
    return schema;
  }

  public PluginMetadata getPluginMetadata() {
    return pluginMetadata;
  }

  public static class ComponentDefinition<T extends Class<? extends Component>> {
    private final T type;
    private final List<Module> modules;

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array. Passing no modules gives
     * an empty list.
     */
    public ComponentDefinition(T type, Module... modules) {
      this.type = type;
      this.modules = Arrays.asList(modules);
    }

    /**
     * The list is stored as given, without copying.
     */
    public ComponentDefinition(T type, List<Module> modules) {
      this.type = type;
      this.modules = modules;
    }

    public T getType() {
      return type;
    }

    public List<Module> getModules() {
      return modules;
    }
  }

  public static Builder builder(PluginMetadata pluginMetadata, Class<? extends ConnectorConfig<?>> configClass) {
    return new Builder(pluginMetadata, configClass);
  }

  /**
   * For plugins handed over by a ConnectorPluginProvider, which have no plugin metadata.
   */
  public static Builder builder(Class<? extends ConnectorConfig<?>> configClass) {
    return new Builder(null, configClass);
  }

  public static class FetcherDef extends ComponentDefinition<Class<? extends Fetcher>> {
    private final Phase phase;

    /**
     * The fetcher type is resolved at construction time. A class that cannot be resolved fails
     * right away with IllegalArgumentException, not at lookup.
     */
    public FetcherDef(String name, ComponentDefinition<Class<? extends Fetcher>> fetcherComponentDef) {
      super(fetcherComponentDef.getType(), fetcherComponentDef.getModules());
      final FetcherType fetcherType = FetcherType.resolveFetcherType(fetcherComponentDef.getType())
        .orElseThrow(() -> new IllegalArgumentException("Fetcher is not a known type"));
      phase = new Phase(fetcherType, name);
    }

    /**
     * The fetcher type is given, so the class is not resolved.
     */
    public FetcherDef(String name, FetcherType fetcherType, ComponentDefinition<Class<? extends Fetcher>> fetcherComponentDef) {
      super(fetcherComponentDef.getType(), fetcherComponentDef.getModules());
      phase = new Phase(fetcherType, name);
    }

    public Phase getPhase() {
      return phase;
    }

    public static Builder builder(String name, Class<? extends Fetcher> klass, final Module... modules) {
      return new Builder(name, new ComponentDefinition<Class<? extends Fetcher>>(klass, modules) {});
    }

    public static class Builder {
      private final String name;
      private final ComponentDefinition<Class<? extends Fetcher>> fetcherComponentDef;
      private FetcherType fetcherType;

      public Builder(String name, ComponentDefinition<Class<? extends Fetcher>> fetcherComponentDef) {
        this.name = name;
        this.fetcherComponentDef = fetcherComponentDef;
      }

      public Builder withFetcherType(FetcherType fetcherType) {
        this.fetcherType = fetcherType;
        return this;
      }

      /**
       * Without a fetcher type, the type is resolved from the class, as the two-argument constructor does.
       */
      public FetcherDef build() {
        return fetcherType == null ? new FetcherDef(name, fetcherComponentDef) : new FetcherDef(name, fetcherType, fetcherComponentDef);
      }
    }
  }

  public static class Builder {
    private final Class<? extends ConnectorConfig<?>> configClass;
    private final PluginMetadata pluginMetadata;
    private ComponentDefinition<Class<? extends Fetcher>> fetcherComponentDef;
    private List<FetcherDef> fetcherDefs = Lists.newArrayList();
    private ComponentDefinition<Class<? extends ConfigSuggesterComponent>> configSuggesterComponentDef;
    private ComponentDefinition<Class<? extends SecurityFilterComponent>> securityFilterComponentDef;
    private ComponentDefinition<Class<? extends ValidationComponent>> validatorComponentDef;
    private ComponentDefinition<Class<? extends DirectoryItemsComponent>> dirItemsComponentDef;
    private boolean concurrentFetchers;

    public Builder(PluginMetadata pluginMetadata, Class<? extends ConnectorConfig<?>> configClass) {
      this.pluginMetadata = pluginMetadata;
      this.configClass = configClass;
    }

    /**
     * Concurrent fetchers stay off unless this is called.
     */
    public Builder withConcurrentFetchers() {
      this.concurrentFetchers = true;
      return this;
    }

    /**
     * This sets the single unnamed fetcher. Calling it again replaces the previous one.
     */
    public Builder withFetcher(Class<? extends Fetcher> klass, final Module... modules) {
      this.fetcherComponentDef = new ComponentDefinition<Class<? extends Fetcher>>(klass, modules) {};
      return this;
    }

    /**
     * Named fetchers accumulate in call order. Duplicate names are kept, but only the first is
     * found by getFetcherDefByName.
     */
    public Builder withFetcher(String name, Class<? extends Fetcher> klass, final Module... modules) {
      this.fetcherDefs.add(new FetcherDef(name, new ComponentDefinition<Class<? extends Fetcher>>(klass, modules) {}));
      return this;
    }

    /**
     * Adds a fetcher defined with FetcherDef.builder, after the ones already added.
     */
    public Builder withFetcher(FetcherDef fetcherDef) {
      this.fetcherDefs.add(fetcherDef);
      return this;
    }

    /**
     * This and the other single-component setters replace any earlier value. A component that is
     * never set stays null.
     */
    public Builder withConfigSuggester(Class<? extends ConfigSuggesterComponent> klass, final Module... modules) {
      this.configSuggesterComponentDef = new ComponentDefinition<Class<? extends ConfigSuggesterComponent>>(klass, modules) {};
      return this;
    }

    public Builder withSecurityFilter(Class<? extends SecurityFilterComponent> klass, final Module... modules) {
      this.securityFilterComponentDef = new ComponentDefinition<Class<? extends SecurityFilterComponent>>(klass, modules) {};
      return this;
    }

    public Builder withValidator(Class<? extends ValidationComponent> klass, final Module... modules) {
      this.validatorComponentDef = new ComponentDefinition<Class<? extends ValidationComponent>>(klass, modules) {};
      return this;
    }

    public Builder withDirectoryItems(Class<? extends DirectoryItemsComponent> klass, final Module... modules) {
      this.dirItemsComponentDef = new ComponentDefinition<Class<? extends DirectoryItemsComponent>>(klass, modules) {};
      return this;
    }

    /**
     * Each call creates a new plugin that shares the same fetcherDefs list. Fetchers added
     * afterwards through this builder appear in plugins already built.
     */
    public ConnectorPlugin build() {
      return new ConnectorPlugin(
        pluginMetadata,
        configClass,
        fetcherComponentDef, fetcherDefs,
        concurrentFetchers,
        configSuggesterComponentDef,
        securityFilterComponentDef,
        validatorComponentDef,
        dirItemsComponentDef) {
      };
    }
  }
}
