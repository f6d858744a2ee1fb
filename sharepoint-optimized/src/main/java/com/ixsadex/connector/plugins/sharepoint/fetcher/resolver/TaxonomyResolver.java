/*
 * Adds taxonomy data to a SharePoint list item by scanning its additional fields for keys ending
 * in "._ObjectType_" whose value names a single- or multi-valued taxonomy field. Each term GUID
 * found is walked up its parent chain through TermsStorageMapDb, and each walk becomes one label
 * path and one GUID path. The paths are gathered per field and then written back to the item under
 * "<field>.TaxonomyLabels" and "<field>.TaxonomyGuids". The item also gets a set of every GUID met
 * along the way.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.TermsStorageMapDb;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTerm;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the taxonomy metadata.
 */
@Slf4j
public class TaxonomyResolver {

  /**
   * Key under which the item receives a Set of every term GUID seen, ancestors included.
   */
  private static final String ALL_TAXONOMY_TERM_GUIDS = "AllTaxonomyTermGuids";

  private final TermsStorageMapDb storageMapDb;

  @Inject
  public TaxonomyResolver(TermsStorageMapDb storageMapDb) {
    this.storageMapDb = storageMapDb;
  }

  public void expandTaxonomyFields(String siteCollectionUrl, ListItem listItem) {

    // New entries are gathered here and added only after the loop, so the map being iterated is
    // not changed while it is walked.
    Map<String, Object> expandedTaxonomyFields = Maps.newHashMap();
    Set<String> allTaxonomyGuids = new HashSet<>();

    // iterate thru fields looking for "._ObjectType_" == "SP.Taxonomy.TaxonomyFieldValue" or "SP.Taxonomy.TaxonomyFieldValueCollection"
    for (Map.Entry<String, Object> nextField : listItem.getAdditionalFields().entrySet()) {

      List<String> taxLabels = Lists.newArrayList();
      List<String> taxGuids = Lists.newArrayList();
      // The key with "._ObjectType_" removed, e.g. "Tags._ObjectType_" gives "Tags"; it is used
      // only when the entry matches one of the two types below.
      String fieldName = getTaxonomyFieldName(nextField);

      if (nextField.getKey().endsWith("._ObjectType_") && "SP.Taxonomy.TaxonomyFieldValue".equals(nextField.getValue())) {
        addSingleValueTaxonomyField(siteCollectionUrl, listItem, allTaxonomyGuids, taxLabels, taxGuids, fieldName);
      } else if (nextField.getKey().endsWith("._ObjectType_") && "SP.Taxonomy.TaxonomyFieldValueCollection".equals(nextField.getValue())) {
        addMultiValueTaxonomyField(siteCollectionUrl, listItem, allTaxonomyGuids, taxLabels, taxGuids, fieldName);
      }

      if (!taxLabels.isEmpty()) {
        // Each taxLabels entry is one term path; the paths of a multi-valued field are joined with
        // ';', e.g. "USA|Washington|Seattle;USA|Oregon".
        expandedTaxonomyFields.put(fieldName + ".TaxonomyLabels", StringUtils.join(taxLabels, ";"));
      }
      if (!taxLabels.isEmpty()) {
        expandedTaxonomyFields.put(fieldName + ".TaxonomyGuids", StringUtils.join(taxGuids, ";"));
      }
    }

    if (!allTaxonomyGuids.isEmpty()) {
      listItem.getAdditionalFields().put(ALL_TAXONOMY_TERM_GUIDS, allTaxonomyGuids);
    }

    if (!expandedTaxonomyFields.isEmpty()) {
      listItem.getAdditionalFields().putAll(expandedTaxonomyFields);
    }
  }

  private void addMultiValueTaxonomyField(String siteCollectionUrl, ListItem listItem, Set<String> allTaxonomyGuids, List<String> taxLabels, List<String> taxGuids,
                                          String fieldName) {
    // Multi-valued fields keep their terms under "<field>._Child_Items_" as a list of maps, each
    // with a "TermGuid" entry; every entry adds one path.
    List<Map<String, Object>> taxonomyFieldValues = (List<Map<String, Object>>) listItem.getAdditionalFields().get(fieldName + "._Child_Items_");
    for (Map<String, Object> taxonomyFieldValue : taxonomyFieldValues) {
      String fieldTermGuid = (String) taxonomyFieldValue.get("TermGuid");

      allTaxonomyGuids.add(fieldTermGuid);
      addTaxonomyField(siteCollectionUrl, fieldTermGuid, taxLabels, taxGuids, allTaxonomyGuids);
    }
  }

  private void addSingleValueTaxonomyField(String siteCollectionUrl, ListItem listItem, Set<String> allTaxonomyGuids, List<String> taxLabels, List<String> taxGuids,
                                           String fieldName) {
    // Single-valued fields keep the term GUID beside the marker key, e.g. "Tags.TermGuid".
    String termGuidKey = fieldName + ".TermGuid";
    String nextTermGuid = (String) listItem.getAdditionalFields().get(termGuidKey);

    addTaxonomyField(siteCollectionUrl, nextTermGuid, taxLabels, taxGuids, allTaxonomyGuids);
  }

  private String getTaxonomyFieldName(Map.Entry<String, Object> field) {
    return field.getKey().replace("._ObjectType_", "");
  }

  /**
   * Given a term guid, create the taxonomy path by walking up its parents.
   *
   * @param nextTermGuid single term guid
   */
  private void addTaxonomyField(String siteCollectionUrl, String nextTermGuid,
                                List<String> taxLabels, List<String> taxGuids,
                                Set<String> allTaxonomyGuids) {

    List<String> taxonomyTermGuidPath = Lists.newArrayList();
    List<String> taxonomyLabelPath = Lists.newArrayList();
    List<String> labels = Lists.newArrayList();
    List<String> guids = Lists.newArrayList();

    // Walks from the term towards the root, each found term handing on its parent GUID; the walk
    // ends at a blank parent GUID or at a term that cannot be fetched, keeping what was collected
    // so far.
    while (StringUtils.isNotBlank(nextTermGuid)) {
      TaxonomyTerm term = null;
      try {
        term = storageMapDb.getTerm(siteCollectionUrl, nextTermGuid);
      } catch (SharePointException e) {
        // A lookup failure is logged, not thrown; term stays null, so the walk stops here.
        log.warn(String.format("Error retrieving term %s", nextTermGuid), e);
      }
      if (term != null) {
        // Ancestor GUIDs also go into the item-wide set, not just the GUID the field names.
        allTaxonomyGuids.add(term.guid());
        taxonomyTermGuidPath.add(term.guid());
        labels.add(term.name);
        guids.add(term.guid());
        taxonomyLabelPath.add(term.name);
        // does this term have a parent?
        nextTermGuid = term.parentGuid();
      } else {
        nextTermGuid = null;
      }
    }

    if (!labels.isEmpty()) {
      // The walk collects the leaf first, so reversing puts the root first: Seattle, Washington,
      // USA becomes "USA|Washington|Seattle", and GUIDs g3, g2, g1 become "g1|g2|g3".
      Collections.reverse(labels);
      taxLabels.add(StringUtils.join(labels, '|'));
    }
    if (!guids.isEmpty()) {
      Collections.reverse(guids);
      taxGuids.add(StringUtils.join(guids, '|'));
    }
  }
}
