/*
 * Holds the fixed stage names that ScopeErrorInput stores in its stage field and also embeds in
 * its "scope-error_" id.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

/**
 * Stage names used by {@link ScopeErrorInput}.
 */
public final class ScopeErrorStages {
  public static final String ROOT_URL = "root-url";
  public static final String CHECKPOINT = "checkpoint";
  public static final String TERM_STORE = "term-store";
  public static final String SITE_COLLECTION_REPLAY = "site-collection-replay";
  public static final String CANDIDATE_EMIT = "candidate-emit";
  public static final String CHANGE_READ = "change-read";
  public static final String SITE_COLLECTION_CRAWL = "site-collection-crawl";

  /**
   * The private constructor keeps the class as a holder of constants that is never instantiated.
   */
  private ScopeErrorStages() {
  }
}
