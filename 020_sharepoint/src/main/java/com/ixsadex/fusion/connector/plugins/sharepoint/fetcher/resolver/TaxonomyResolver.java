/*
 * Adds flattened taxonomy fields to a SharePoint list item. For each additional field whose
 * ._ObjectType_ marker names a single or multi taxonomy value, it finds the term GUIDs and walks
 * each term up through its parents via TermsStorageMapDb. It then writes label and GUID paths back
 * onto the item. expandTaxonomyFields drives the work, the two add*Field helpers pick the GUIDs
 * out of the item, and addTaxonomyField does the lookups and builds the paths. New keys are
 * gathered apart and only put into the item after the loop ends.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.TermsStorageMapDb;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.TaxonomyTerm;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class TaxonomyResolver {
  /**
   * Key under which the set of every term GUID met on the item, parents included, is stored.
   */
  private static final String ALL_TAXONOMY_TERM_GUIDS = "AllTaxonomyTermGuids";
  private final TermsStorageMapDb storageMapDb;

  @Inject
  public TaxonomyResolver(TermsStorageMapDb storageMapDb) {
    this.storageMapDb = storageMapDb;
  }

  /**
   * Changes listItem in place. For a field Tags holding two terms, the item gains
   * Tags.TaxonomyLabels such as "Fruit|Apple;Color|Red", and Tags.TaxonomyGuids in the same
   * layout: one path per value, with paths joined by ';'.
   */
  public void expandTaxonomyFields(String siteCollectionUrl, ListItem listItem) {
    // Writing into the item's own field map during the loop would change the map being iterated,
    // so new keys wait here until the loop is done.
    Map<String, Object> expandedTaxonomyFields = Maps.newHashMap();
    Set<String> allTaxonomyGuids = new HashSet<>();

    // for each additional field
    for (Map.Entry<String, Object> nextField : listItem.getAdditionalFields().entrySet()) {
      // if this is a TaxonomyFieldValue
      List<String> taxLabels = Lists.newArrayList();
      // Created fresh for each field, so a field's output holds only its own paths.
      List<String> taxGuids = Lists.newArrayList();
      // Strips the suffix, so Tags._ObjectType_ becomes Tags; for keys without the suffix the name
      // is the key unchanged and goes unused.
      String fieldName = getTaxonomyFieldName(nextField);
      if (nextField.getKey().endsWith("._ObjectType_") &&
          "SP.Taxonomy.TaxonomyFieldValue".equals(nextField.getValue())) {
        addSingleValueTaxonomyField(siteCollectionUrl, listItem, allTaxonomyGuids, taxLabels, taxGuids, fieldName);
      } else if (nextField.getKey().endsWith("._ObjectType_") &&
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

    // The set itself is stored, not a joined string, so this value's type differs from the other
    // added fields.
    if (!allTaxonomyGuids.isEmpty()) {
      listItem.getAdditionalFields().put(ALL_TAXONOMY_TERM_GUIDS, allTaxonomyGuids);
    }
    if (!expandedTaxonomyFields.isEmpty()) {
      listItem.getAdditionalFields().putAll(expandedTaxonomyFields);
    }
  }

  /**
   * Reads the list of child maps stored under <field>._Child_Items_ and handles each child's
   * TermGuid in turn, so the paths keep the order of the values.
   */
  private void addMultiValueTaxonomyField(String siteCollectionUrl, ListItem listItem, Set<String> allTaxonomyGuids, List<String> taxLabels, List<String> taxGuids, String fieldName) {
    List<Map<String, Object>> taxonomyFieldValues =
        (List<Map<String, Object>>) listItem.getAdditionalFields().get(fieldName + "._Child_Items_");

    for (Map<String, Object> taxonomyFieldValue : taxonomyFieldValues) {
      String fieldTermGuid = (String) taxonomyFieldValue.get("TermGuid");
      allTaxonomyGuids.add(fieldTermGuid);
      addTaxonomyField(siteCollectionUrl, fieldTermGuid, taxLabels, taxGuids, allTaxonomyGuids);
    }
  }

  /**
   * A single value keeps its GUID under <field>.TermGuid, which is passed straight on; a blank or
   * missing GUID adds nothing.
   */
  private void addSingleValueTaxonomyField(String siteCollectionUrl, ListItem listItem, Set<String> allTaxonomyGuids, List<String> taxLabels, List<String> taxGuids, String fieldName) {
    String termGuidKey = fieldName + ".TermGuid";
    String nextTermGuid = (String) listItem.getAdditionalFields().get(termGuidKey);

    addTaxonomyField(siteCollectionUrl, nextTermGuid, taxLabels, taxGuids, allTaxonomyGuids);
  }

  private String getTaxonomyFieldName(Map.Entry<String, Object> field) {
    return field.getKey().replace("._ObjectType_", "");
  }

  /**
   * Follows parentGuid links from the given term until the parent is blank or a term cannot be
   * found, then reverses the names so the root comes first. For Apple, whose parent is Fruit, the
   * loop gathers Apple, Fruit and appends "Fruit|Apple". A lookup failure is logged and ends the
   * walk; the terms found before it are kept.
   */
  private void addTaxonomyField(String siteCollectionUrl, String nextTermGuid, List<String> taxLabels, List<String> taxGuids, Set<String> allTaxonomyGuids) {
    List<String> taxonomyTermGuidPath = Lists.newArrayList();
    List<String> taxonomyLabelPath = Lists.newArrayList();
    List<String> labels = Lists.newArrayList();
    List<String> guids = Lists.newArrayList();
    while (StringUtils.isNotBlank(nextTermGuid)) {
      TaxonomyTerm term = null;
      try {
        term = storageMapDb.getTerm(siteCollectionUrl, nextTermGuid);
      } catch (SharePointException e) {
        logger.warn(String.format("Error retrieving term %s", nextTermGuid), e);
      }
      if (term != null) {
        allTaxonomyGuids.add(term.guid());
        taxonomyTermGuidPath.add(term.guid());

        labels.add(term.name);
        guids.add(term.guid());

        taxonomyLabelPath.add(term.name);
        nextTermGuid = term.parentGuid();
      } else {
        nextTermGuid = null;
      }
    }

    // When the very first lookup fails, nothing is appended, so a field can end up with fewer
    // paths than values.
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
