/*
 * Keeps a site collection's taxonomy terms in the local store and uses them to expand list item
 * taxonomy fields into readable label and GUID paths. exportTaxonomies walks term groups, term
 * sets and terms from the client and saves each as JSON keyed by GUID. When terms were already
 * stored, it also finds renamed and vanished GUIDs and rewrites the matching indexed documents in
 * Solr through cursor-paged queries and atomic set updates. expandTaxonomyFields reads the stored
 * terms through a per-site-collection cache and, for each taxonomy field on an item, climbs the
 * parent chain of its term to build a root-to-leaf path. Terms need to be stored before an item of
 * that site collection is expanded, and a cached term map is reused until evicted.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTerm;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTermGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTermSetCollection;
import com.ixsadex.fusion.connector.solr.SolrUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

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

public class TaxonomyExporter {

  private static final Logger logger = LoggerFactory.getLogger(SiteCollectionExporter.class);

  /**
   * Item field that collects every term GUID found on an item; the index is searched under its _ss
   * form, and the terms query prefix built from it takes a comma-separated GUID list.
   */
  public static final String ALL_TAXONOMY_TERM_GUIDS = "AllTaxonomyTermGuids";
  public static final String ALL_TAXONOMY_TERM_GUIDS_SS = ALL_TAXONOMY_TERM_GUIDS + "_ss";
  public static final String TERMS_F_ALL_TAXONOMY_TERM_GUIDS_SS = String.format("{!terms f=%s}", ALL_TAXONOMY_TERM_GUIDS_SS);

  private final SharepointExporter exporter;
  private final SharepointClient sharepointClient;
  private final SharepointMapdb sharepointMapdb;

  /**
   * Maps a site collection URL to its GUID-to-JSON term map, so expanding many items reads the
   * store once per site collection; the size bound comes from configuration.
   */
  private final Cache<String, Map<String, String>> siteCollectionTermsCache;

  public TaxonomyExporter(SharepointExporter exporter, SharepointClient sharepointClient, SharepointMapdb sharepointMapdb) {
    this.exporter = exporter;
    this.sharepointClient = sharepointClient;
    this.sharepointMapdb = sharepointMapdb;

    this.siteCollectionTermsCache = CacheBuilder.newBuilder()
        .maximumSize(exporter.config.properties().siteCollectionTaxonomyCacheSize().intValue())
        .build();
  }

  /**
   * Fetches and stores all terms for a site collection and, on a later run, repairs indexed items
   * whose terms were renamed or removed; with no stored terms the run is a first load and Solr is
   * not touched.
   */
  public void exportTaxonomies(String siteCollectionUrl, String webApplicationUrl) {

    Map<String, String> siteCollectionTerms = sharepointMapdb.getTermsForSiteCollection(siteCollectionUrl);
    // An empty stored map means there is no earlier run to compare against.
    boolean isIncremental = !siteCollectionTerms.isEmpty();
    // Copy taken before the loops mutate siteCollectionTerms, so the catch block can restore the
    // state from before this run.
    Map<String, String> storedTerms = Maps.newHashMap(siteCollectionTerms);
    Set<String> previousTaxGuids = Sets.newHashSet();
    Set<String> updatedTaxGuids = Sets.newHashSet();
    if (isIncremental) {
      previousTaxGuids.addAll(siteCollectionTerms.keySet()); // start with all old terms - the ones still found are removed below, leaving the deleted ones
    }

    List<SharepointTaxonomyTermGroup> termGroups = sharepointClient.getTaxonomyTermGroups(webApplicationUrl, siteCollectionUrl);
    int numTerms = 0;
    for (SharepointTaxonomyTermGroup termGroup : termGroups) {
      // Groups and term sets are saved as JSON keyed by GUID, overwriting any earlier copy.
      sharepointMapdb.taxonomyTermGroups.treeMap.put(termGroup.getGuid(), SharepointExporter.GSON.toJson(termGroup));
      // Group and term set names go into the logging context for the term-level lines; they are
      // overwritten for each group and set and are not cleared in this method.
      MDC.put("termGroup", termGroup.getName());
      List<SharepointTaxonomyTermSetCollection> termSetCollectionList = sharepointClient.getTaxonomyTermSets(webApplicationUrl, siteCollectionUrl, termGroup.getObjectIdentity());
      for (SharepointTaxonomyTermSetCollection termSet : termSetCollectionList) {
        sharepointMapdb.taxonomyTermSetCollections.treeMap.put(termSet.getGuid(), SharepointExporter.GSON.toJson(termSet));
        MDC.put("termSet", termSet.getName());
        List<SharepointTaxonomyTerm> terms = sharepointClient.getTaxonomyTerms(webApplicationUrl, siteCollectionUrl, termSet.getObjectIdentity());
        for (SharepointTaxonomyTerm term : terms) {
          logger.debug("Taxonomy term: {}", term);
          ++numTerms;
          // Progress is logged every 50 terms, e.g. at the 50th, 100th and 150th term.
          if ((numTerms % 50) == 0) {
            logger.info("Fetching taxonomies for site collection {} - termsFoundSoFar={}", siteCollectionUrl, numTerms);
          }

          // if we're in incremental mode, we need to note when terms change names so we can reindex lists/docs that refer to them
          if (isIncremental) {
            // A term counts as updated only if a stored copy exists and its name differs ignoring
            // case, so a case-only rename and a brand-new GUID are not treated as changes.
            String taxJsonString = siteCollectionTerms.get(term.getGuid());
            if (StringUtils.isNotBlank(taxJsonString)) {
              SharepointTaxonomyTerm previousTaxTerm = SharepointExporter.GSON.fromJson(taxJsonString, SharepointTaxonomyTerm.class);
              if (!StringUtils.equalsIgnoreCase(previousTaxTerm.getName(), term.getName())) {
                updatedTaxGuids.add(term.getGuid());
              }
            }
            previousTaxGuids.remove(term.getGuid());
          }

          // Stored entries are overwritten with fresh JSON; terms that vanished stay in the map
          // until they are removed below.
          siteCollectionTerms.put(term.getGuid(), SharepointExporter.GSON.toJson(term));
        }
      }
    }
    // put back the new terms (even if they are the same, it's fine to overwrite)
    sharepointMapdb.setTermsForSiteCollection(siteCollectionUrl, siteCollectionTerms);

    if (isIncremental) {
      logger.info("Taxonomy incremental changes - updated count={}, deleted count={}", updatedTaxGuids.size(), previousTaxGuids.size());

      // changed and deleted terms both require updating the list items in the index that reference the old term label/guid.
      // the index is searched for list items referencing the changed guids; deleted guids are removed from them and
      // renamed terms get their new label.

      for (String deletedTaxGuid : previousTaxGuids) {
        logger.info("Removing tax guid {} from the terms crawl database", deletedTaxGuid);
        // Deleted GUIDs are dropped from the in-memory map, so the rewrite below treats any item
        // value that contains them as removed.
        siteCollectionTerms.remove(deletedTaxGuid);
      }

      try (CloudSolrClient contentSolrClient = SharepointExporter.createContentSolrClient(exporter.exporterMain)) {
        // Deleted and renamed GUIDs are handled the same way: items that reference either get all
        // of their taxonomy fields rebuilt from the current terms.
        Set<String> changedGuids = Sets.newHashSet(previousTaxGuids);
        changedGuids.addAll(updatedTaxGuids);

        // Each pass takes up to 50 GUIDs off the set, so 120 changed GUIDs run as passes of 50, 50
        // and 20 until the set is empty.
        while(!changedGuids.isEmpty()) {

          List<SolrInputDocument> batchOfItemsNeedingUpdate = Lists.newArrayList();

          StringBuilder nextTermBatch = new StringBuilder(TERMS_F_ALL_TAXONOMY_TERM_GUIDS_SS);
          Iterator<String> iter = changedGuids.iterator();
          for (int i = 0; i < 50 && iter.hasNext(); ++i) {
            // A comma is added only after the first GUID, because the builder is longer than the
            // bare prefix once one GUID is in, giving e.g. {!terms
            // f=AllTaxonomyTermGuids_ss}g1,g2.
            if (nextTermBatch.length() > TERMS_F_ALL_TAXONOMY_TERM_GUIDS_SS.length()) {
              nextTermBatch.append(",");
            }
            nextTermBatch.append(iter.next());
            // remove from list of guids to process
            iter.remove();
          }
          SolrQuery query = new SolrQuery();
          query.set("q", nextTermBatch.toString());
          // Only documents of this data source match, and only the id and the per-field GUID
          // strings are returned.
          query.set("fq", "_lw_data_source_s:\"" + exporter.datasourceId + "\"");
          query.set("fl", "id,*.TaxonomyGuids_s");
          query.setRows(50);
          // Solr cursor paging needs a sort that includes the unique key, hence the sort by id.
          query.setSort(SolrQuery.SortClause.asc("id"));
          String cursorMark = CursorMarkParams.CURSOR_MARK_START;
          boolean done = false;
          while (!done) {
            query.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
            QueryResponse qr = SolrUtil.query(contentSolrClient, exporter.exporterMain.getSolrCollection(), query);

            // Once no more results remain, Solr hands back the same cursor mark it was given, and
            // that is what ends the paging loop below.
            String nextCursorMark = qr.getNextCursorMark();
            Iterator<SolrDocument> docIter = qr.getResults().iterator();
            while (docIter.hasNext()) {
              SolrDocument sd = docIter.next();
              Object nextId = sd.getFirstValue("id");
              SolrInputDocument updateDoc = new SolrInputDocument();
              Set<String> allTermGuids = Sets.newHashSet();
              // Every field whose name ends in .TaxonomyGuids_s is rebuilt; its base name is the
              // text before the last dot, e.g. Category.TaxonomyGuids_s gives Category.
              for (String fieldName : sd.getFieldNames()) {
                if (StringUtils.endsWith(fieldName, ".TaxonomyGuids_s")) {
                  String listItemFieldName = fieldName.substring(0, fieldName.lastIndexOf("."));
                  String taxGuids = (String) sd.getFirstValue(fieldName);
                  List<String> newMultiGuids = Lists.newArrayList();
                  List<String> newMultiLabels = Lists.newArrayList();
                  // The stored value separates field values with ';' and the levels of one value
                  // with '|', e.g. g1|g2;g3 is two values, the first a two-level path.
                  for (String multiVal : StringUtils.split(taxGuids, ";")) {
                    List<String> newGuids = Lists.newArrayList();
                    List<String> newLabels = Lists.newArrayList();
                    // list item fields support "multi-level" taxonomy values delimited by "|" (pipe characters) - so we need to handle each term guid of a series
                    boolean deleted = false;
                    String[] taxGuidArray = StringUtils.split(multiVal, "|");
                    for (String termGuid : taxGuidArray) {
                      // If any level's GUID is no longer among the terms, the whole value is
                      // dropped, not just that level; e.g. with g2 deleted, g1|g2;g3 becomes g3.
                      if (!siteCollectionTerms.containsKey(termGuid)) {
                        logger.info("Found a list item {} with an expanded taxonomy with removed GUID {}. Will remove it from the doc.", nextId, termGuid);
                        deleted = true;
                        break;
                      } else {
                        newGuids.add(termGuid);
                        // Labels are read from the current terms, which is how renamed terms get
                        // their new name.
                        SharepointTaxonomyTerm term = SharepointExporter.GSON.fromJson(siteCollectionTerms.get(termGuid), SharepointTaxonomyTerm.class);
                        newLabels.add(term.getName());
                      }
                    }
                    // only add the new guids and labels if the tax term hasn't been deleted
                    if (!deleted && !newGuids.isEmpty()) {
                      newMultiGuids.add(StringUtils.join(newGuids, "|"));
                      allTermGuids.addAll(newGuids);
                    }
                    if (!deleted && !newLabels.isEmpty()) {
                      newMultiLabels.add(StringUtils.join(newLabels, "|"));
                    }
                  }
                  // Atomic set updates replace only these fields on the existing document; a field
                  // whose values were all dropped is set to an empty string.
                  Map<String, Object> setGuids = Maps.newHashMap();
                  setGuids.put("set", StringUtils.join(newMultiGuids, ";"));
                  updateDoc.addField(listItemFieldName + ".TaxonomyGuids_s", setGuids);
                  Map<String, Object> setLabels = Maps.newHashMap();
                  setLabels.put("set", StringUtils.join(newMultiLabels, ";"));
                  updateDoc.addField(listItemFieldName + ".TaxonomyLabels_s", setLabels);
                }
              }
              // The combined GUID set is rebuilt from the surviving values of all taxonomy fields
              // on the document and replaces the old set.
              Map<String, Object> setAllTermGuids = Maps.newHashMap();
              setAllTermGuids.put("set", allTermGuids);
              updateDoc.addField(ALL_TAXONOMY_TERM_GUIDS_SS, setAllTermGuids);
              updateDoc.addField("id", nextId);
              batchOfItemsNeedingUpdate.add(updateDoc);
              logger.info("Taxonomy update: ID={}, updateDoc={}", nextId, updateDoc);
            }
            // Equal marks mean the last page has been read.
            if (cursorMark.equals(nextCursorMark)) {
              done = true;
            }
            cursorMark = nextCursorMark;
          }
          // One add call per GUID batch sends every updated document found for it across all
          // pages; the commit setting comes from the exporter.
          if (!batchOfItemsNeedingUpdate.isEmpty()) {
            SolrUtil.add(contentSolrClient, exporter.exporterMain.getSolrCollection(), batchOfItemsNeedingUpdate, exporter.exporterMain.getSolrCommitAfter());
          }
        }
      } catch (SolrServerException | IOException e) {
        // Solr failures are logged, and the previously stored terms are put back so the same
        // changes are found and rewritten on the next crawl.
        logger.error("Could not perform incremental update for taxonomies on site collection " + siteCollectionUrl, e);
        sharepointMapdb.setTermsForSiteCollection(siteCollectionUrl, storedTerms);
      }
    }
  }

  /**
   * Adds expanded taxonomy fields to an item's additional fields in place. For each key ending in
   * ._ObjectType_ whose value names a single or a collection taxonomy value, it builds
   * <field>.TaxonomyLabels and <field>.TaxonomyGuids, each a ';'-joined list of '|'-joined
   * root-to-leaf paths, and gathers every GUID met into AllTaxonomyTermGuids.
   */
  public void expandTaxonomyFields(String siteCollectionUrl, SharepointListItem listItem) {
    // New fields are gathered in this separate map and merged after the loop, because putting into
    // the item's map while iterating its entry set could fail with a
    // ConcurrentModificationException.
    Map<String, Object> expandedTaxonomyFields = Maps.newHashMap();

    Set<String> allTaxonomyGuids = Sets.newHashSet();

    for (Map.Entry<String, Object> nextField : listItem.getAdditionalFields().entrySet()) {
      List<String> taxLabels = Lists.newArrayList();
      List<String> taxGuids = Lists.newArrayList();
      // Computed for every field but used only when the key is an ._ObjectType_ marker, e.g.
      // Category._ObjectType_ gives Category.
      String fieldName = getTaxonomyFieldName(nextField);

      if (nextField.getKey().endsWith("._ObjectType_") && "SP.Taxonomy.TaxonomyFieldValue".equals(nextField.getValue())) {
        addSingleValueTaxonomyField(siteCollectionUrl, listItem, allTaxonomyGuids, taxLabels, taxGuids, fieldName
        );
      } else if (nextField.getKey().endsWith("._ObjectType_") && "SP.Taxonomy.TaxonomyFieldValueCollection".equals(nextField.getValue())) {
        addMultiValueTaxonomyField(siteCollectionUrl, listItem, allTaxonomyGuids, taxLabels, taxGuids, fieldName);
      }

      if (!taxLabels.isEmpty()) {
        expandedTaxonomyFields.put(fieldName + ".TaxonomyLabels", StringUtils.join(taxLabels, ";"));
      }

      if (!taxLabels.isEmpty()) {
        expandedTaxonomyFields.put(fieldName + ".TaxonomyGuids", StringUtils.join(taxGuids, ";"));
      }
    }

    // The GUID set is added only when at least one taxonomy field yielded a GUID; otherwise the
    // item gets no such field.
    if (!allTaxonomyGuids.isEmpty()) {
      listItem.getAdditionalFields().put(ALL_TAXONOMY_TERM_GUIDS, allTaxonomyGuids);
    }

    if (!expandedTaxonomyFields.isEmpty()) {
      listItem.getAdditionalFields().putAll(expandedTaxonomyFields);
    }
  }

  private void addMultiValueTaxonomyField(String siteCollectionUrl, SharepointListItem listItem, Set<String> allTaxonomyGuids, List<String> taxLabels, List<String> taxGuids, String fieldName) {
    // A collection value keeps its terms as a list of maps under <field>._Child_Items_, each with
    // a TermGuid entry; each child becomes one path in the output.
    List<Map<String, Object>> taxonomyFieldValues = (List<Map<String, Object>>) listItem.getAdditionalFields().get(fieldName + "._Child_Items_");
    for (Map<String, Object> taxonomyFieldValue : taxonomyFieldValues) {
      String fieldTermGuid = (String) taxonomyFieldValue.get("TermGuid");
      // The child's own GUID is recorded even when it is not among the stored terms and yields no
      // path.
      allTaxonomyGuids.add(fieldTermGuid);
      addTaxonomyField(siteCollectionUrl, fieldTermGuid, taxLabels, taxGuids, allTaxonomyGuids);
    }
  }

  private void addSingleValueTaxonomyField(String siteCollectionUrl, SharepointListItem listItem, Set<String> allTaxonomyGuids, List<String> taxLabels, List<String> taxGuids, String fieldName) {
    String termGuidKey = fieldName + ".TermGuid";
    // A single value keeps its GUID under <field>.TermGuid; a missing or blank GUID adds nothing.
    String nextTermGuid = (String) listItem.getAdditionalFields().get(termGuidKey);
    addTaxonomyField(siteCollectionUrl, nextTermGuid, taxLabels, taxGuids, allTaxonomyGuids);
  }

  private String getTaxonomyFieldName(Map.Entry<String, Object> field) {
    return field.getKey().replace("._ObjectType_", "");
  }

  /**
   * Climbs from the given term through parent ids in the stored terms, then appends one
   * root-to-leaf path to taxLabels and to taxGuids; e.g. term C with parent B, whose parent is A,
   * collects C, B, A and appends A|B|C. The climb stops at a blank parent, a GUID not in the store
   * or a null parse, and keeps what it found up to that point.
   */
  private void addTaxonomyField(String siteCollectionUrl, String nextTermGuid, List<String> taxLabels, List<String> taxGuids, Set<String> allTaxonomyGuids) {
    List<String> taxonomyTermGuidPath = Lists.newArrayList();
    List<String> taxonomyLabelPath = Lists.newArrayList();
    List<String> labels = Lists.newArrayList();
    List<String> guids = Lists.newArrayList();
    Map<String, String> termsForSiteCollection = null;
    try {
      // The term map comes from the cache, which loads it from the store on first use per site
      // collection; if the loader throws, the store is read directly.
      termsForSiteCollection = siteCollectionTermsCache.get(siteCollectionUrl, () -> sharepointMapdb.getTermsForSiteCollection(siteCollectionUrl));
    } catch (ExecutionException e) {
      logger.error("Could not get site collection terms from cache. Trying directly", e);
      termsForSiteCollection = sharepointMapdb.getTermsForSiteCollection(siteCollectionUrl);
    }
    // walk up the parent chain of the term, collecting labels and guids
    while (StringUtils.isNotBlank(nextTermGuid)) {
      if (termsForSiteCollection.containsKey(nextTermGuid)) {
        SharepointTaxonomyTerm term = SharepointExporter.GSON.fromJson(termsForSiteCollection.get(nextTermGuid), SharepointTaxonomyTerm.class);
        if (term != null) {
          allTaxonomyGuids.add(term.getGuid());
          taxonomyTermGuidPath.add(term.getGuid());
          labels.add(term.getName());
          guids.add(term.getGuid());
          taxonomyLabelPath.add(term.getName());
          nextTermGuid = term.getParentId();
        } else {
          nextTermGuid = null;
        }
      } else {
        nextTermGuid = null;
      }
    }
    if (!labels.isEmpty()) {
      Collections.reverse(labels);
      taxLabels.add(StringUtils.join(labels, '|'));
    }
    if (!guids.isEmpty()) {
      Collections.reverse(guids);
      taxGuids.add(StringUtils.join(guids, '|'));
    }
  }
}
