/*
 * Describes a SharePoint crawler data source to the connector framework. It names
 * SharepointFetcher as the fetcher, lists the fetcher property names it exposes and how they are
 * grouped, supplies fixed crawl settings, and builds its configuration schema from
 * SharepointConfig. The no-argument constructor passes fixed SharePoint text to AndaType. The
 * three-argument form lets a subclass keep every list here and supply its own repository name,
 * description and title. Whether an input string belongs to this source is left to the SharePoint
 * suggestion checker.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.config.SharepointConfig;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SharepointAndaType extends AndaType {

  public SharepointAndaType() {
    super("Repository", "A crawler for SharePoint- using SharePoint Rest.", "Sharepoint (v1 optimized)");
  }

  public SharepointAndaType(String repoName, String desc, String title) {
    super(repoName, desc, title);
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return SharepointFetcher.class;
  }

  /**
   * Names handed through to the fetcher. Many of them reappear with an "f." prefix in the crawl
   * performance list. maxSizeBytes, minSizeBytes and the two contents extension filters also
   * appear in the limit documents list, so a rename has to be made in each list.
   */
  @Override
  public String[] getFetcherProperties() {
    return new String[] {
        "maxSizeBytes",
        "minSizeBytes",
        "prefetch_num_threads",
        "max_prefetch_parallel_jobs",
        "fetch_all_site_collections",
        "max_site_collections",
        "max_list_items_per_site_collection",
        "max_sites_per_site_collection",
        "list_view_threshold",
        "prefetch_file_download_timeout_secs",
        "excludeContentsExtensions",
        "includeContentsExtensions",
        "max_connections_per_host",
        "max_connections",
        "pooled_connection_idle_timeout",
        "pooled_connection_ttl",
        "connect_timeout",
        "request_timeout",
        "retry_attempts",
        "retry_max_wait_ms",
        "retry_backoff_delay_ms",
        "retry_backoff_max_delay_ms",
        "retry_backoff_delay_factor",
        "validate_on_save",
        "fetch_webdav_files",
        "content_commit_after",
        "acl_commit_after"
    };
  }

  /**
   * Tuning settings shown together. Entries prefixed with "f." point at fetcher properties from
   * the list above, and the others are crawl-level names.
   */
  @Override
  protected String[] getCrawlPerformanceProps() {
    return new String[] {
        "chunkSize", "fetchThreads", "fetchDelayMS", "emitThreads", "retryEmit",
        "failFastOnStartLinkFailure", "parserRetryCount", "f.prefetch_num_threads", "f.max_prefetch_parallel_jobs",
        "f.max_connections_per_host", "f.max_connections", "f.pooled_connection_idle_timeout",
        "f.pooled_connection_ttl", "f.connect_timeout",
        "f.request_timeout", "f.retry_attempts", "f.retry_max_wait_ms", "f.retry_backoff_delay_ms",
        "f.retry_backoff_max_delay_ms", "f.retry_backoff_delay_factor", "f.acl_commit_after",
        "f.content_commit_after"
    };
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    // Double-brace initialization creates an anonymous LinkedHashMap subclass, which keeps groups
    // in insertion order. Only an Authentication group is defined here, and validate_on_save
    // appears both in it and in the fetcher property list.
    return new LinkedHashMap<String, String[]>() {{
      put("Authentication", new String[]{"username", "password", "fba_enabled", "domain",
          "avoid_ssl_hostname_verification", "sharepoint_services_timeout",
          "enable_http_headers_debugging", "remove_prepended_ids", "log_sharepoint_xml", "replace_invalid_xml_entities",
          "proxyType", "proxyHost", "proxyPort", "validate_on_save"});
    }};
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // Fixed values that are not offered for editing. Tree restriction is switched off, only http
    // and https schemes are accepted and outlinks are retained. restrictToTreeIgnoredHostPrefixes
    // maps to null, which HashMap permits.
    return new HashMap<String, Object>() {{
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("legalURISchemes", new String[]{"http", "https"});
      put("reevaluateCrawlDBOnStart", false);
      put("fetchDelayMSPerHost", false);
      put("aliasExpiration", 1);
      put("retainOutlinks", true);
      put("trackEmbeddedIDs", false);
    }};
  }

  @Override
  protected String[] getLimitDocumentsProps() {
    return new String[] {
        "includeRegexes",
        "excludeRegexes",
        "includeExtensions",
        "excludeExtensions",
        "excludeContentsExtensions",
        "includeContentsExtensions",
        "depth",
        "maxItems",
        "maxSizeBytes",
        "minSizeBytes",
        "delete",
        "deleteErrorsAfter"
    };
  }

  @Override
  protected String[] getRecrawlRulesProps() {
    return new String[] {
        "refreshAll",
        "refreshStartLinks",
        "refreshErrors",
        "refreshOlderThan",
        "refreshIDPrefixes",
        "refreshIDRegexes",
        "refreshScript",
        "forceRefresh"
    };
  }

  /**
   * Returning true turns on security trimming for this type and for SharepointOnlineAndaType,
   * which inherits this method.
   */
  @Override
  protected boolean enableSecurityTrimming() {
    return true;
  }

  @Override
  public ObjectType getSchema() {
    // The schema is generated from the SharepointConfig class, so configuration fields are changed
    // there rather than here.
    return SchemaGenerator.processObject(SharepointConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.SHAREPOINT.test(input);
  }
}
