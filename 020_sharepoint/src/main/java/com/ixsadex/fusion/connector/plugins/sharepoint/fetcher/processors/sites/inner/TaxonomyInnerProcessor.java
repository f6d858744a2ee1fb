/*
 * Exports a site collection's whole term store into storage. It walks term groups, then each
 * group's term sets, then each set's terms, with one client call per level. Each term is
 * serialized to JSON and collected in memory under its guid, and the full map is saved in a single
 * call at the end.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.sites.inner;

import com.ixsadex.fusion.connector.plugins.sharepoint.client.TermStoreClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.TermsStorageMapDb;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.TaxonomyTerm;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.TaxonomyTermGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.TaxonomyTermSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TaxonomyInnerProcessor {

    private final TermStoreClient client;
    private final TermsStorageMapDb storageMapDb;

    @Inject
    public TaxonomyInnerProcessor(TermStoreClient client, TermsStorageMapDb storageMapDb) {
        this.client = client;
        this.storageMapDb = storageMapDb;
    }

    public void exportTaxonomies(String siteCollectionUrl) {
        // Collects guid-to-JSON entries for this site collection only; a term whose guid was
        // already seen overwrites the earlier entry.
        Map<String, String> siteCollectionTerms = new HashMap<>();

        List<TaxonomyTermGroup> termGroups = client.getTaxonomyTermGroups(siteCollectionUrl);
        logger.info("Start TermStore exporting for siteCollection {}", siteCollectionUrl);
        int numTerms = 0;
        for (TaxonomyTermGroup termGroup : termGroups) {
            List<TaxonomyTermSet> termSetCollectionList = client.getTaxonomyTermSets(siteCollectionUrl, termGroup.objectIdentity);
            for (TaxonomyTermSet termSet : termSetCollectionList) {
                List<TaxonomyTerm> terms = client.getTaxonomyTerms(siteCollectionUrl, termSet.objectIdentity);
                for (TaxonomyTerm term : terms) {
                    logger.debug("Taxonomy term: {}", term);
                    numTerms++;
                    // Logs progress every 50 terms, counted across all groups and sets, e.g. at
                    // 50, 100, 150.
                    if (numTerms % 50 == 0) {
                        logger.info("Fetching taxonomies for site collection {} - termsFoundSoFar={}", siteCollectionUrl, numTerms);
                    }
                    try {
                        siteCollectionTerms.put(term.guid(), JsonSpResponse.writeValueAsString(term));
                    } catch (SharepointRuntimeException e) {
                        logger.warn("Term was not serialized to string, and not saved in cache - {}", term);
                    }
                }
            }
        }
        // Saving happens only after every group has been read; an exception from a client call
        // ends the method before this line, and nothing is saved for that run.
        storageMapDb.save(siteCollectionUrl, siteCollectionTerms);
        logger.info("The TermStore exporting process for siteCollection {} has finished", siteCollectionUrl);
    }


}
