/*
 * Clears a SharePoint datasource's indexed state on reset by deleting its documents from a sidecar
 * Solr collection, removing its prefetch directory and then running the parent reset. The sidecar
 * collection name comes from getCollectionName, which reads the datasource's security-trimming
 * properties and falls back to "acl". A missing sidecar collection is tolerated, but every other
 * failure stops the reset before the parent runs.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.sharepoint.util.SharepointUtil;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharePointConnector extends AndaConnector {
  private static final Logger LOG = LoggerFactory.getLogger(SharePointConnector.class);

  @Inject
  public SharePointConnector(SolrClientFactory solrClientFactory) {
    super(solrClientFactory);
  }

  @Override
  public void reset(String datasourceId) throws Exception {
    DataSource ds = getDataSource(datasourceId);
    String usergroupCollectionName = getCollectionName(ds);
    // getCollectionName returns null only when the datasource has no "enable_security_trimming"
    // map, so "acl" is still tried in that case.
    if (usergroupCollectionName == null) {
      usergroupCollectionName = "acl";
    }
    try {

      SolrClient solrClient = solrClientFactory.getSolrServer(usergroupCollectionName);
      // Matches every document tagged with this datasource, e.g. id "sp1" gives the query
      // "_lw_data_source_s:sp1".
      solrClient.deleteByQuery(String.format("%s:%s", "_lw_data_source_s", datasourceId));
      solrClient.commit(usergroupCollectionName);
      LOG.info("Successfully cleared {} from sidecar collection {}.", datasourceId, usergroupCollectionName);
    } catch (IllegalArgumentException e) {
      // Only a "<collection> not found" message is swallowed, so reset still works when the
      // sidecar collection was never created.
      if (!e.getMessage().endsWith(usergroupCollectionName + " not found")) {  // messages that are not 'not found' should propagate forward
        throw e;
      } // else there was NO user-group collection, we can ignore the deletion of its data
    }
    // clear prefetch directory
    SharepointUtil.deletePrefetchDir(datasourceId, ds.getType());
    // Runs last, so local cleanup has already succeeded or thrown before the parent reset starts.
    super.reset(datasourceId);
  }
  /**
   * A blank configured name becomes "acl", and "{datasource}" is replaced by the datasource id,
   * e.g. "acl_{datasource}" with id "sp1" gives "acl_sp1".
   */
  private String getCollectionName(DataSource ds) {
    Map<String, Object> properties = ds.getProperties();
    Map<String, Object> enableSecurityTrimming = (Map<String, Object>)properties.get("enable_security_trimming");
    if (enableSecurityTrimming == null) {
      return null;
    }
    String res = (String)enableSecurityTrimming.get("f.user_group_cache_collection_name");
    if (StringUtils.isBlank(res)) {
      res = "acl";
    }
    res = res.replace("{datasource}", ds.getId());
    return res;
  }

}
