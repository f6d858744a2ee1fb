// Stands in for the classic connectors host: a crawler-based (Anda) connector type, the form and fetcher it registers.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.models.DataSource;

import crawler.fetch.Fetcher;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AndaType {

  private final String category;
  private final String description;
  private final String title;

  protected AndaType(String category, String description, String title) {
    this.category = category;
    this.description = description;
    this.title = title;
  }

  public abstract Class<? extends Fetcher> getFetcherClass();

  public abstract ObjectType getSchema();

  /**
   * The fetcher's own properties, without the "f." prefix.
   */
  public String[] getFetcherProperties() {
    return new String[0];
  }

  /**
   * The fetcher's properties by form section.
   */
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    return new LinkedHashMap<>();
  }

  /**
   * Crawler settings the type fixes for all its data sources.
   */
  public Map<String, Object> getGlobalStaticProperties() {
    return Collections.emptyMap();
  }

  public boolean canHandleInput(String input) {
    return false;
  }

  /**
   * A data source of this type that starts from the input.
   */
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    DataSource dataSource = new DataSource(dataSourceType, "lucid." + dataSourceType, getSchema());
    dataSource.setProperty("startLinks", Collections.singletonList(input));
    return dataSource;
  }

  protected String[] getCrawlPerformanceProps() {
    return new String[0];
  }

  protected String[] getLimitDocumentsProps() {
    return new String[0];
  }

  protected String[] getRecrawlRulesProps() {
    return new String[0];
  }

  protected boolean enableSecurityTrimming() {
    return false;
  }

  /**
   * What the host registers for this type: its title, category and description, fetcher, form
   * sections and fixed crawler settings.
   */
  public Map<String, Object> registration() {
    Map<String, Object> registration = new LinkedHashMap<>();
    registration.put("title", title);
    registration.put("category", category);
    registration.put("description", description);
    registration.put("fetcher", getFetcherClass().getName());
    registration.put("fetcherProperties", getFetcherProperties());
    Map<String, String[]> sections = new LinkedHashMap<>(getFetcherPropertyGroups());
    Map.of("Crawl Performance", getCrawlPerformanceProps(), "Limit Documents", getLimitDocumentsProps(),
        "Recrawl Rules", getRecrawlRulesProps()).forEach((section, properties) -> {
          if (properties.length > 0) {
            sections.put(section, properties);
          }
        });
    registration.put("sections", sections);
    registration.put("staticProperties", getGlobalStaticProperties());
    registration.put("securityTrimming", enableSecurityTrimming());
    return registration;
  }
}
