/*
 * Stores taxonomy terms per site collection in SharepointMapdb as a map from term GUID to JSON
 * text. It serves parsed TaxonomyTerm objects through TermsCache. getTerm reads from the map that
 * save stores, parses the JSON for one GUID with JsonSpResponse, and caches the result under
 * "<siteCollectionUrl>-<termGuid>".
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.TermsCache;
import com.ixsadex.connector.plugins.sharepoint.mapdb.SharepointMapdb;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTerm;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Basic cache for taxonomy terms
 */
@Slf4j
public class TermsStorageMapDb {

  private final SharepointMapdb sharepointMapdb;
  private final TermsCache termsCache;

  @Inject
  public TermsStorageMapDb(final SharepointMapdb sharepointMapdb, TermsCache termsCache) {
    this.sharepointMapdb = sharepointMapdb;
    this.termsCache = termsCache;
  }

  public void save(final String siteCollectionUrl, final Map<String, String> siteCollectionTerms) {
    sharepointMapdb.setTermsForSiteCollection(siteCollectionUrl, siteCollectionTerms);
  }

  public TaxonomyTerm getTerm(String siteCollectionUrl, String termGuid) throws SharePointException {
    try {
      // Because the key includes the site collection URL, the same term GUID read in two site
      // collections is parsed and cached separately.
      return termsCache.get(siteCollectionUrl + "-" + termGuid, () -> getTermFromMapDb(siteCollectionUrl, termGuid));
    } catch (ExecutionException | UncheckedExecutionException e) {
      // Any loader failure, including a JSON parse error, is rethrown as a SharePointException;
      // TaxonomyResolver logs it and ends that term's path.
      throw SharePointException.create(String.format("Error retrieving term %s", termGuid), e);
    }
  }

  private TaxonomyTerm getTermFromMapDb(String siteCollectionUrl, String termGuid) throws JsonProcessingException {
    String term = sharepointMapdb.getTermsForSiteCollection(siteCollectionUrl).get(termGuid);

    return JsonSpResponse.readValue(term, TaxonomyTerm.class);
  }

}
