package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.zk.ZkUtil;

import java.util.Arrays;
import java.util.Optional;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrClient;

/**
 * Standalone check that prints how many documents in collection "test" pass a filter. The filter
 * matches documents with no data source, or those reached by joining the acl collection and
 * following the inbound/outbound graph from a user id.
 * Its ZooKeeper is the system property com.ixsadex.apollo.solr.zk.connect (zk:2181 without it).
 */
public class Test {
  public static void main(String[] args) throws Exception {
    try (CloudSolrClient client = new CloudSolrClient.Builder(Arrays.asList(System.getProperty(ZkUtil.ZK_CONNECT_PROPERTY, "zk:2181")), Optional.empty()).build()) {
      SolrQuery query = new SolrQuery();
      query.setParam("fq", "{!lucene q.op=OR}{!query v=$external_docs} {!query v=$join_graph}");
      query.setParam("external_docs", "(*:* -_lw_data_source_s:[* TO *])");
      query.setParam("ds_join_graph", "_query_:\"{!lucene q.op=AND}{!query v=$join_graph}{!query v=$included_ds_filter}\"");
      query.setParam("join_graph", "{!join from=id to=_lw_acl_ss fromIndex=acl method=crossCollection}{!graph from=inbound_ss to=outbound_ss}id:sptest\\\\sample_user");
      query.setParam("included_ds_filter", "{!terms f=_lw_data_source_s v=$inclusive_ds_list}");
      query.setParam("inclusive_ds_list", "test1234,test456");
      query.setParam("q", "*:*");
      System.out.println(client.query("test", query).getResults().getNumFound());
    }
  }
}
