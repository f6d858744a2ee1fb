package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTerm;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTermGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTermSetCollection;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Keeps the taxonomy terms of each site collection in mapdb and uses them to expand taxonomy
 * fields on list items, and on later runs to rewrite already indexed Solr documents whose terms
 * were renamed or removed.
 */
public class TaxonomyExporter {
  private static final Logger logger = LoggerFactory.getLogger(SiteCollectionExporter.class);

  public static final String ALL_TAXONOMY_TERM_GUIDS = "AllTaxonomyTermGuids";

  public static final String ALL_TAXONOMY_TERM_GUIDS_SS = ALL_TAXONOMY_TERM_GUIDS + "_ss";

  public static final String TERMS_F_ALL_TAXONOMY_TERM_GUIDS_SS = String.format("{!terms f=%s}", ALL_TAXONOMY_TERM_GUIDS_SS);

  private SharepointExporter exporter;
  private SharepointClient sharepointClient;
  private SharepointMapdb sharepointMapdb;

  public TaxonomyExporter(SharepointExporter exporter, SharepointClient sharepointClient, SharepointMapdb sharepointMapdb) {
    this.exporter = exporter;
    this.sharepointClient = sharepointClient;
    this.sharepointMapdb = sharepointMapdb;
  }

  public void exportTaxonomies(String siteCollectionUrl, String webApplicationUrl) {

    // This map will contain terms fetched from "Just Now" Sharepoint, and is pulled out of the DB, iif previous data
    // existed.
    Map<String, String> siteCollectionTerms = sharepointMapdb.getTermsForSiteCollection(siteCollectionUrl);
    // Copy of the stored terms, used to put back changed terms if the Solr rewrite fails.
    Map<String, String> storedTerms = Maps.newHashMap(siteCollectionTerms);

    // A run counts as incremental only when terms were already stored for this site collection. A
    // first run only stores terms and never touches Solr.
    boolean isIncremental = !siteCollectionTerms.isEmpty();
    Set<String> previousTaxGuids = Sets.newHashSet();
    Set<String> updatedTaxGuids = Sets.newHashSet();

    if (isIncremental) {
      // Add all the Taxonomy terms to the local "deleted terms" list. We will remove from here as we fetch
      // new/existing terms.
      previousTaxGuids.addAll(siteCollectionTerms.keySet());
    }

    logger.info("Fetching taxonomies for site collection {}", siteCollectionUrl);

    // fetch the taxonomy term groups
    List<SharepointTaxonomyTermGroup> termGroups = sharepointClient.getTaxonomyTermGroups(webApplicationUrl, siteCollectionUrl);

    for (SharepointTaxonomyTermGroup termGroup : termGroups) {

      // save the term group into mapdb
      sharepointMapdb.taxonomyTermGroups.put(termGroup.getGuid(), SharepointExporter.GSON.toJson(termGroup));

      // fetch the term sets for this term group
      MDC.put("termGroup", termGroup.getName());
      List<SharepointTaxonomyTermSetCollection> termSetCollectionList = sharepointClient.getTaxonomyTermSets(webApplicationUrl, siteCollectionUrl, termGroup.getObjectIdentity());

      for (SharepointTaxonomyTermSetCollection termSet : termSetCollectionList) {

        // save the term set into mapdb
        sharepointMapdb.taxonomyTermSetCollections.put(termSet.getGuid(), SharepointExporter.GSON.toJson(termSet));

        // fetch the terms for this term set
        MDC.put("termSet", termSet.getName());
        List<SharepointTaxonomyTerm> terms = sharepointClient.getTaxonomyTerms(webApplicationUrl, siteCollectionUrl, termSet.getObjectIdentity());

        for (SharepointTaxonomyTerm term : terms) {
          logger.debug("Taxonomy term: {}", term);
          if (isIncremental) {
            // The stored JSON is read before the put below overwrites it with the fresh term. New
            // GUIDs have no stored JSON, so they are never counted as updated.
            String taxJsonString = siteCollectionTerms.get(term.getGuid());
            if (StringUtils.isNotBlank(taxJsonString)) {
              SharepointTaxonomyTerm previousTaxTerm = SharepointExporter.GSON.fromJson(taxJsonString, SharepointTaxonomyTerm.class);

              // A term counts as updated only when its name changes, ignoring case. Other changes,
              // such as a new parent, are not tracked.
              if (!StringUtils.equalsIgnoreCase(previousTaxTerm.getName(), term.getName())) {
                updatedTaxGuids.add(term.getGuid());
              }
            }

            // Remove the term from the local "deleted Terms" list because it still exists in Sharepoint.
            previousTaxGuids.remove(term.getGuid());
          }

          // save the term into Mapdb
          siteCollectionTerms.put(term.getGuid(), SharepointExporter.GSON.toJson(term));
        }
      }
    }

    // Only do the processing and cleanup stuff if we were doing an incremental take
    if (isIncremental) {
      logger.info("Taxonomy incremental changes - updated count={}, deleted count={}", updatedTaxGuids.size(), previousTaxGuids.size());

      // Clean up the Siteurl Terms List by removing the deleted GUIDs
      for (String deletedTaxGuid : previousTaxGuids) {
        logger.info("Removing tax guid {} from the terms crawl database", deletedTaxGuid);
        // This removal must come before the Solr rewrite below, which keeps a GUID only if it is
        // still a key in siteCollectionTerms. A GUID left in here would survive in the documents.
        siteCollectionTerms.remove(deletedTaxGuid);
      }

      // The client is closed by the try block. Connect timeout is 10 s and socket timeout is 60 s.
      try (CloudSolrClient solrClient = new CloudSolrClient.Builder()
          .withZkHost(exporter.exporterMain.getSolrZkHosts())
          .withZkChroot(exporter.exporterMain.getSolrZkChroot())
          .withConnectionTimeout(10000)
          .withSocketTimeout(60000)
          .build()) {

        // These are the GUIDs to check and modify docs for.
        Set<String> changedGuids = Sets.newHashSet(previousTaxGuids);
        changedGuids.addAll(updatedTaxGuids);

        // Each pass takes up to 50 GUIDs and removes them from the set, so the loop ends once
        // every changed GUID has been queried.
        while (!changedGuids.isEmpty()) {
          List<SolrInputDocument> batchOfItemsNeedingUpdate = Lists.newArrayList();

          // Build the 'terms' list that we will query against, at most 50 GUIDs per batch
          StringBuilder nextTermBatch = new StringBuilder(TERMS_F_ALL_TAXONOMY_TERM_GUIDS_SS);
          Iterator<String> iter = changedGuids.iterator();
          for (int i = 0; i < 50 && iter.hasNext(); i++) {
            // A comma goes only before the second and later GUIDs. For example "{!terms
            // f=AllTaxonomyTermGuids_ss}a,b".
            if (nextTermBatch.length() > TERMS_F_ALL_TAXONOMY_TERM_GUIDS_SS.length()) {
              nextTermBatch.append(",");
            }
            nextTermBatch.append(iter.next());
            iter.remove();
          }

          SolrQuery query = new SolrQuery();
          query.set("q", nextTermBatch.toString());
          query.set("fq", "_lw_data_source_s:\"" + exporter.datasourceId + "\"");
          query.set("fl", "id,*.TaxonomyGuids_s");
          query.setRows(50);
          // Solr cursor paging requires a sort on the unique key. The 50 here is the page size,
          // separate from the 50 GUIDs per batch.
          query.setSort(SolrQuery.SortClause.asc("id"));

          String cursorMark = CursorMarkParams.CURSOR_MARK_START;
          boolean done = false;
          while (!done) {
            query.set("cursorMark", cursorMark);

            QueryResponse qr = solrClient.query(exporter.exporterMain.getSolrCollection(), query);
            String nextCursorMark = qr.getNextCursorMark();

            for (SolrDocument sd : qr.getResults()) {
              Object nextId = sd.getFirstValue("id");
              SolrInputDocument updateDoc = new SolrInputDocument();

              // This is the full set of GUIDs that will go in the "AllTaxonomyTermGUIDs" field
              Set<String> allTermGuids = Sets.newHashSet();

              for (String fieldName : sd.getFieldNames()) {
                if (StringUtils.endsWith(fieldName, ".TaxonomyGuids_s")) {
                  // New field val
                  String listItemFieldName = fieldName.substring(0, fieldName.lastIndexOf("."));
                  String taxGuids = (String) sd.getFirstValue(fieldName);
                  List<String> newMultiGuids = Lists.newArrayList();
                  List<String> newMultiLabels = Lists.newArrayList();

                  // The stored value uses ';' between values and '|' between the levels of one
                  // path, ordered from root to leaf. For example "g1|g2;g3" is two values.
                  for (String multiVal : StringUtils.split(taxGuids, ";")) {
                    List<String> newGuids = Lists.newArrayList();
                    List<String> newLabels = Lists.newArrayList();
                    boolean deleted = false;

                    String[] taxGuidArray = StringUtils.split(multiVal, "|");
                    for (String termGuid : taxGuidArray) {
                      // A GUID missing from the terms map counts as deleted. That includes one
                      // that was never stored for this site collection.
                      if (siteCollectionTerms.containsKey(termGuid)) {
                        newGuids.add(termGuid);
                        SharepointTaxonomyTerm term = SharepointExporter.GSON.fromJson(siteCollectionTerms.get(termGuid), SharepointTaxonomyTerm.class);
                        newLabels.add(term.getName());
                      } else {
                        logger.info("Found a list item {} with an expanded taxonomy with removed GUID {}. Will remove it from the doc.", nextId, termGuid);
                        deleted = true;
                        // One missing GUID drops the whole path value and its label, not just that
                        // one level.
                        break;
                      }
                    }

                    if (!deleted && !newGuids.isEmpty()) {
                      newMultiGuids.add(StringUtils.join(newGuids, "|"));
                      // Preserve the 'all tax guids' list
                      allTermGuids.addAll(newGuids);
                    }

                    if (!deleted && !newLabels.isEmpty()) {
                      newMultiLabels.add(StringUtils.join(newLabels, "|"));
                    }
                  }

                  Map<String, Object> setGuids = Maps.newHashMap();
                  // "set" replaces the whole field in an atomic update. If every value was
                  // dropped, the field is set to an empty string.
                  setGuids.put("set", StringUtils.join(newMultiGuids, ";"));
                  updateDoc.addField(listItemFieldName + ".TaxonomyGuids_s", setGuids);

                  Map<String, Object> setLabels = Maps.newHashMap();
                  setLabels.put("set", StringUtils.join(newMultiLabels, ";"));
                  updateDoc.addField(listItemFieldName + ".TaxonomyLabels_s", setLabels);
                }
              } // for fieldName

              // Atomic Update the AllTaxonomyGuids on this doc
              Map<String, Object> setAllTermGuids = Maps.newHashMap();
              // This is rebuilt only from the surviving GUIDs of the *.TaxonomyGuids_s fields,
              // replacing the previous list.
              setAllTermGuids.put("set", allTermGuids);

              updateDoc.addField(ALL_TAXONOMY_TERM_GUIDS_SS, setAllTermGuids);
              updateDoc.addField("id", nextId);

              batchOfItemsNeedingUpdate.add(updateDoc);

              logger.info("Taxonomy update: ID={}, updateDoc={}", nextId, updateDoc);
            }

            // Solr marks the end by returning the same cursor mark that was sent. That last page
            // holds no documents.
            if (cursorMark.equals(nextCursorMark))
              done = true;

            cursorMark = nextCursorMark;
          }

          if (!batchOfItemsNeedingUpdate.isEmpty()) {
            // The third argument is passed as Solr's commitWithin.
            solrClient.add(exporter.exporterMain.getSolrCollection(), batchOfItemsNeedingUpdate, exporter.exporterMain.getSolrCommitAfter());
          }
        }
      } catch (SolrServerException | IOException e) {
        // The error is logged and not rethrown. Batches not yet sent are skipped, and the stored
        // terms of the changed GUIDs are put back so a later run detects them again.
        logger.error("Could not perform incremental update for taxonomies on site collection " + siteCollectionUrl, e);
        for (String changedGuid : Sets.union(previousTaxGuids, updatedTaxGuids)) {
          siteCollectionTerms.put(changedGuid, storedTerms.get(changedGuid));
        }
      }
    }
  }

  /**
   * Unpack the taxonomy meta-data into flattened fields for indexing into Solr. The taxonomy data in sharepoint
   * is quite complex so the flattening of it into two sub-sets (one for taxonomy term labels, the other for the term
   * guids) is convenient for accuracy and ease of use downstream.
   *
   * @param listItem
   *          the list item whose taxonomy fields to expand
   *
   */
  public void expandTaxonomyFields(String siteCollectionUrl, SharepointListItem listItem) {

    // Additions are gathered here and put in after the loop. Putting them into the same map while
    // iterating over its entries would change it mid-iteration.
    Map<String, Object> expandedTaxonomyFields = Maps.newHashMap();
    Set<String> allTaxonomyGuids = Sets.newHashSet();

    for (Map.Entry<String, Object> nextField : listItem.getAdditionalFields().entrySet()) {

      List<String> taxLabels = Lists.newArrayList();
      List<String> taxGuids = Lists.newArrayList();

      String fieldName = getTaxonomyFieldName(nextField);

      // single-valued taxonomy field
      if (nextField.getKey().endsWith("._ObjectType_") &&
          "SP.Taxonomy.TaxonomyFieldValue".equals(nextField.getValue())) {
        addSingleValueTaxonomyField(siteCollectionUrl, listItem, allTaxonomyGuids, taxLabels, taxGuids, fieldName);
      }
      // multi-valued taxonomy field
      else if (nextField.getKey().endsWith("._ObjectType_") &&
          "SP.Taxonomy.TaxonomyFieldValueCollection".equals(nextField.getValue())) {
        addMultiValueTaxonomyField(siteCollectionUrl, listItem, allTaxonomyGuids, taxLabels, taxGuids, fieldName);
      }

      if (!taxLabels.isEmpty()) {
        expandedTaxonomyFields.put(fieldName + ".TaxonomyLabels", StringUtils.join(taxLabels, ";"));
      }

      if (!taxLabels.isEmpty()) {
        expandedTaxonomyFields.put(fieldName + ".TaxonomyGuids", StringUtils.join(taxGuids, ";"));
      }
    }

    if (!allTaxonomyGuids.isEmpty()) {
      // The key has no suffix here. It is the base name of the _ss field queried during
      // incremental runs.
      listItem.getAdditionalFields().put(ALL_TAXONOMY_TERM_GUIDS, allTaxonomyGuids);
    }

    if (!expandedTaxonomyFields.isEmpty()) {
      listItem.getAdditionalFields().putAll(expandedTaxonomyFields);
    }
  }

  @SuppressWarnings("unchecked")
  private void addMultiValueTaxonomyField(String siteCollectionUrl, SharepointListItem listItem, Set<String> allTaxonomyGuids, List<String> taxLabels, List<String> taxGuids, String fieldName) {
    // Each child is a map whose "TermGuid" entry holds one selected term.
    List<Map<String, Object>> taxonomyFieldValues =  (List<Map<String, Object>>)
        listItem.getAdditionalFields().get(fieldName + "." + "_Child_Items_");

    for (Map<String, Object> taxonomyFieldValue : taxonomyFieldValues) {

      String fieldTermGuid = (String) taxonomyFieldValue.get("TermGuid");
      // The child GUID is added even if the term map does not know it, unlike the single-valued
      // case.
      allTaxonomyGuids.add(fieldTermGuid);

      addTaxonomyField(siteCollectionUrl, fieldTermGuid, taxLabels, taxGuids, allTaxonomyGuids);
    }
  }

  private void addSingleValueTaxonomyField(String siteCollectionUrl, SharepointListItem listItem, Set<String> allTaxonomyGuids, List<String> taxLabels, List<String> taxGuids, String fieldName) {
    String termGuidKey = fieldName + "." + "TermGuid";
    String nextTermGuid = (String)listItem.getAdditionalFields().get(termGuidKey);

    addTaxonomyField(siteCollectionUrl, nextTermGuid, taxLabels, taxGuids, allTaxonomyGuids);
  }

  private String getTaxonomyFieldName(Map.Entry<String, Object> field) {
    return field.getKey().replace("._ObjectType_", "");
  }

  /**
   * Walks from the given term up through its parents until the parent is blank or unknown. It
   * appends one root-to-leaf path to each list. For example, leaf C with parent B whose parent is
   * A gives "A|B|C". Every GUID on the path goes into allTaxonomyGuids.
   */
  private void addTaxonomyField(String siteCollectionUrl, String nextTermGuid, List<String> taxLabels, List<String> taxGuids, Set<String> allTaxonomyGuids) {
    List<String> taxonomyTermGuidPath = Lists.newArrayList();
    List<String> taxonomyLabelPath = Lists.newArrayList();

    List<String> labels = Lists.newArrayList();
    List<String> guids = Lists.newArrayList();

    ConcurrentMap<String, String> termsForSiteCollection = sharepointMapdb.getTermsForSiteCollection(siteCollectionUrl);

    while (StringUtils.isNotBlank(nextTermGuid)) {
      // processing each taxonomy term starting from the leaf
      // until we get to the root parent

      if (termsForSiteCollection.containsKey(nextTermGuid)) {
        SharepointTaxonomyTerm term = SharepointExporter.GSON.fromJson(termsForSiteCollection.get(nextTermGuid), SharepointTaxonomyTerm.class);

        if (term != null) {
          allTaxonomyGuids.add(term.getGuid());
          taxonomyTermGuidPath.add(term.getGuid());
          labels.add(term.getName());

          guids.add(term.getGuid());
          taxonomyLabelPath.add(term.getName());

          // next term in the loop is the parent ..
          nextTermGuid = term.getParentId();
        } else {
          nextTermGuid = null; // term not found, exit
        }
      } else {
        // no term association with that GUID found
        nextTermGuid = null;
      }

    } // while next term guid

    // since we process from the leaf up, we need to reverse the list of term labels
    if (!labels.isEmpty()) {
      Collections.reverse(labels);
      taxLabels.add(StringUtils.join(labels, '|'));
    }

    // since we process from the leaf up, we need to reverse the list of term guids
    if (!guids.isEmpty()) {
      Collections.reverse(guids);
      taxGuids.add(StringUtils.join(guids, '|'));
    }
  }
}
