/*
 * Removes a data source's documents of the given types whose batch id differs from the current
 * run's, the cleanup after a full export.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.client.solrj.impl.CloudSolrClient;

public class SolrIndexerUtil {
  private static final Logger logger = LogManager.getLogger(SolrIndexerUtil.class);

  public static void deleteRecordsFromPreviousExport(CloudSolrClient solrClient, String datasourceId, String currentBatchId,
                                                          List<LdapTypeEnum> types, int aclCommitAfter) {
    try {
      StringBuilder deleteQuery = new StringBuilder()
          .append("_lw_data_source_s:")
          .append(datasourceId)
          .append(" AND ");
      // For data source ds1, batch b1 and [USER, USER_DN] this builds "_lw_data_source_s:ds1 AND
      // (type_s:user OR type_s:user-dn) AND -_lw_batch_id_s:b1"; a single type gets no
      // parentheses.
      if (types.size() > 1) {
        deleteQuery.append("(");
      }
      for (int i = 0; i < types.size(); i++) {
        if (i != 0) {
          deleteQuery.append(" OR ");
        }
        deleteQuery.append("type_s:").append(types.get(i).label);
      }
      if (types.size() > 1) {
        deleteQuery.append(")");
      }
      deleteQuery.append(" AND -_lw_batch_id_s:").append(currentBatchId);
      logger.info("Running deleteRecordsFromPreviousExport query {}", deleteQuery);
      solrClient.deleteByQuery(deleteQuery.toString(), aclCommitAfter);
    } catch (Exception e) {
      logger.error("Couldn't delete from solr", e);
    }
  }
}
