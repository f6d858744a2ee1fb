/*
 * Stores each site collection's terms in SharepointMapdb as JSON strings keyed by term GUID, and
 * serves single terms through TermsCache. A term must have been saved before getTerm can find it;
 * the cache then holds parsed terms so repeat lookups skip MapDB and JSON parsing.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache.TermsCache;
import com.ixsadex.fusion.connector.plugins.sharepoint.mapdb.SharepointMapdb;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.TaxonomyTerm;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TermsStorageMapDb {
  private final SharepointMapdb sharepointMapdb;
  private final TermsCache termsCache;

  @Inject
  public TermsStorageMapDb(SharepointMapdb sharepointMapdb,
                           TermsCache termsCache) {
    this.sharepointMapdb = sharepointMapdb;
    this.termsCache = termsCache;
  }


  /**
   * Hands the whole term map for a collection to SharepointMapdb. termsCache is not touched, so
   * terms already read stay cached until invalidated, for example by CacheCloseableManager.close.
   */
  public void save(String siteCollectionUrl, Map<String, String> siteCollectionTerms) {
    sharepointMapdb.setTermsForSiteCollection(siteCollectionUrl, siteCollectionTerms);
  }

  /**
   * Keys the cache by collection URL and GUID joined with '-'; a miss reads the term from MapDB
   * and parses it. Any failure, a JSON parse error included, is rethrown as SharePointException,
   * which TaxonomyResolver logs and treats as the end of a parent chain.
   */
  public TaxonomyTerm getTerm(String siteCollectionUrl, String termGuid) throws SharePointException {
    try {
      return termsCache.get(
          siteCollectionUrl + "-" + termGuid,
          () -> getTermFromMapDb(siteCollectionUrl, termGuid)
      );
    } catch (ExecutionException | UncheckedExecutionException e) {
      throw SharePointException.create(String.format("Error retrieving term %s", termGuid), e);
    }
  }

  /**
   * Fetches the collection's stored map, takes the entry for termGuid and deserializes its JSON
   * into a TaxonomyTerm.
   */
  private TaxonomyTerm getTermFromMapDb(String siteCollectionUrl, String termGuid) throws JsonProcessingException {
    String term = (String) sharepointMapdb.getTermsForSiteCollection(siteCollectionUrl).get(termGuid);
    return JsonSpResponse.readValue(term, TaxonomyTerm.class);
  }
}
