// Stands in for the classic crawler: a data source's crawl configuration, and the View through which a crawl component reads its part.
package crawler.common.config;

import com.google.inject.Injector;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.splitter.Splitter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class CrawlConfig {

  private final DataSource dataSource;
  private final Map<String, Object> staticProperties;
  private final Injector injector;
  private final Splitter splitter = new Splitter();

  public CrawlConfig(DataSource dataSource, Map<String, Object> staticProperties, Injector injector) {
    this.dataSource = dataSource;
    this.staticProperties = staticProperties;
    this.injector = injector;
  }

  /**
   * The prefix of the fetcher's properties ("f." + name).
   */
  public String getFetcherConfigKey() {
    return "f";
  }

  public String getConnectorType() {
    return dataSource.getType();
  }

  public Injector getInjector() {
    return injector;
  }

  /**
   * The content collection the data source indexes into: its "collection" property, else its id.
   */
  public String getCollectionId() {
    Object collection = dataSource.getProperty("collection");
    return collection == null ? dataSource.getId() : collection.toString();
  }

  /**
   * A data source property, else the type's fixed crawler setting of that name.
   */
  Object getGlobal(String name) {
    Object value = dataSource.getProperty(name);
    return value != null ? value : staticProperties.get(name);
  }

  /**
   * The properties of one component (KEY.name) and the global ones of its crawl configuration; a
   * value is converted to the type asked for, and a missing one gives the default passed, or null
   * (false for booleans).
   */
  public static class View<T> {

    private final CrawlConfig config;
    private final String prefix;

    public View(CrawlConfig config, String key) {
      this.config = config;
      this.prefix = key + ".";
    }

    public CrawlConfig getFullConfig() {
      return config;
    }

    public String getID() {
      return config.dataSource.getId();
    }

    public Splitter getSplitter() {
      return config.splitter;
    }

    public Object get(String name, Object defaultValue) {
      Object value = config.dataSource.getProperty(prefix + name);
      return value != null ? value : defaultValue;
    }

    public String getString(String name) {
      return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
      Object value = get(name, defaultValue);
      return value == null ? null : value.toString();
    }

    public Integer getInteger(String name) {
      return getInteger(name, null);
    }

    public Integer getInteger(String name, Integer defaultValue) {
      Object value = get(name, defaultValue);
      return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public Long getLong(String name) {
      return getLong(name, null);
    }

    public Long getLong(String name, Long defaultValue) {
      Object value = get(name, defaultValue);
      return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public boolean getBoolean(String name) {
      return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
      return toBoolean(get(name, defaultValue));
    }

    public String[] getStringArray(String name) {
      return toStringArray(get(name, null));
    }

    public Object getGlobal(String name) {
      return config.getGlobal(name);
    }

    public boolean getGlobalBoolean(String name) {
      Object value = config.getGlobal(name);
      return value != null && toBoolean(value);
    }

    public String[] getGlobalStringArray(String name) {
      return toStringArray(config.getGlobal(name));
    }

    private static boolean toBoolean(Object value) {
      return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * A list or array as strings; a single value as an array of one.
     */
    private static String[] toStringArray(Object value) {
      if (value == null) {
        return null;
      }
      if (value instanceof Object[]) {
        value = Arrays.asList((Object[]) value);
      }
      if (value instanceof Collection) {
        return ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new);
      }
      return new String[] {value.toString()};
    }
  }
}
