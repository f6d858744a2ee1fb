/*
 * Builds a Solr filter query that limits search results to documents a user may see. The filter
 * joins from an ACL sidecar collection into the documents' "_lw_acl_ss" field, and inside the join
 * a graph traversal starts at the ACL record whose id is the user's principal. The sidecar
 * collection name is read from the datasource's security-trimming properties, with "acl" as the
 * default.
 */
package com.ixsadex.connectors.anda;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Map;

import javax.cache.Cache;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointSecurityFilter  implements AndaSecurityFilter {
  private transient Logger LOG = LoggerFactory.getLogger(SharepointSecurityFilter.class);
  /**
   * Placeholders are the from-field, the to-field and the id of the start node; "+" makes the
   * clause required.
   */
  public static final String GRAPH_FQ_QUERY = "+{!graph from=%s to=%s}id:%s";
  public static final String INBOUND = "inbound";
  public static final String OUTBOUND = "outbound";
  public static final String INBOUND_FIELD = INBOUND + "_ss";
  public static final String OUTBOUND_FIELD = OUTBOUND + "_ss";

  @VisibleForTesting
  String userGroupCacheCollectionName;


  @Override
  public SecurityFilter buildSecurityFilter(DataSource datasource, Subject subject, Cache<String, SecurityFilter> cache) {

    Map<String, Object> securityTrimmingContainer = (Map<String, Object>) datasource.getProperty("enable_security_trimming");
    // "acl" is used only when the key is absent.
    String userGroupCacheCollectionName = securityTrimmingContainer.containsKey("f.user_group_cache_collection_name")
        ? (String) securityTrimmingContainer.get("f.user_group_cache_collection_name")
        : "acl";

    //In order to filter all docpaths where this user has access, we need to join by document_id == _lw_acl_ss, then use graph traversal
    String principal = StringUtils.upperCase(ClientUtils.escapeQueryChars(subject.getPrincipal()));
    // Principal "jdoe" with collection "acl" gives "{!join from=id to=_lw_acl_ss
    // fromIndex=acl}+{!graph from=inbound_ss to=outbound_ss}id:JDOE"; special characters are
    // escaped before upper-casing.
    String filter = String.format("{!join from=id to=%s fromIndex=%s}", "_lw_acl_ss", userGroupCacheCollectionName)
        + String.format(GRAPH_FQ_QUERY, INBOUND_FIELD, OUTBOUND_FIELD, principal);

    LOG.info("SharePoint security filter for user {} = {}", subject.getPrincipal(), filter);
    return new SecurityFilter(filter);
  }

  @Override
  public String getTypeName() {
    // Distinct from the content provider's "sharepoint" type name.
    return "sharepoint-optimized";
  }



}
