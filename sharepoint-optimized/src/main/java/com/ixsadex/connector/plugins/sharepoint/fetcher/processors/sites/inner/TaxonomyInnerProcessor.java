/*
 * Exports a site collection's taxonomy by walking its term groups, then each group's term sets,
 * then each set's terms through the term store client, identifying each level by the parent's
 * object identity. Each term is serialized to a JSON string and gathered in a map keyed by the
 * term's guid. The whole map is stored for the site collection in one save call after the walk.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites.inner;

import com.ixsadex.connector.plugins.sharepoint.client.TermStoreClient;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.TermsStorageMapDb;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTerm;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTermGroup;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTermSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxonomyInnerProcessor {
    private static final Logger logger = LoggerFactory.getLogger(TaxonomyInnerProcessor.class);
    private final TermStoreClient client;
    private final TermsStorageMapDb storageMapDb;

    @Inject
    public TaxonomyInnerProcessor(TermStoreClient client, TermsStorageMapDb storageMapDb) {
        this.client = client;
        this.storageMapDb = storageMapDb;
    }

    /**
     * A SharePointClientException from any fetch leaves the method before the save, so this call
     * then stores nothing for the site collection.
     */
    public void exportTaxonomies(String siteCollectionUrl) throws SharePointClientException {
        // Keyed by term guid; a guid seen twice keeps the last serialized term.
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
                    // Counts every term, including ones that later fail to serialize; for example
                    // the 50th and 100th terms log progress, the 51st does not.
                    if (++numTerms % 50 == 0) {
                        logger.info("Fetching taxonomies for site collection {} - termsFoundSoFar={}",
                                siteCollectionUrl, numTerms);
                    }
                    try {
                        siteCollectionTerms.put(term.guid(), JsonSpResponse.writeValueAsString(term));
                    } catch (SharepointRuntimeException e) {
                        // The term is left out of the saved map, but the export goes on with the
                        // next term.
                        logger.warn("Term was not serialized to string, and not saved in cache - {}", term);
                    }
                }
            }
        }

        // Runs even when no terms were found, so an empty map is saved in that case.
        storageMapDb.save(siteCollectionUrl, siteCollectionTerms);
        logger.info("The TermStore exporting process for siteCollection {} has finished", siteCollectionUrl);
    }

}
