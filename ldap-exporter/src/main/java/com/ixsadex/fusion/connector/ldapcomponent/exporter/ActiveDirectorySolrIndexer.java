/*
 * Maps Active Directory users and groups into Solr identity documents, so that an object
 * referenced by DN, SID, user principal name or NETBIOS\SAMACCOUNTNAME resolves to the same
 * principal through its inbound_ss and outbound_ss fields. indexObject builds the upper-cased
 * DOMAIN\NAME key once and hands it to the per-form document builders. Each builder sends its
 * document through the inherited addSolrDocument and logs failures rather than rethrowing them.
 * incrementalExport routes each change to handleUpdate or handleDelete, which bump the shared
 * LdapExporter.exportStats counters before reindexing or deleting.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.ldapcomponent.LdapChange;
import com.ixsadex.fusion.connector.ldapcomponent.LdapChangeType;
import com.ixsadex.fusion.connector.ldapcomponent.LdapObject;
import com.ixsadex.fusion.connector.ldapcomponent.LdapObjectIdentifier;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;

public class ActiveDirectorySolrIndexer extends LdapSolrIndexer {
  private static final Logger logger = LogManager.getLogger(ActiveDirectorySolrIndexer.class);

  /**
   * Whether a USER gets the DOMAIN\NAME principal document; an LDAP_GROUP gets one whatever this
   * is set to.
   */
  private final boolean indexSamaccountname;
  /**
   * Whether users with a non-blank UPN get an extra document keyed by that UPN.
   */
  private final boolean indexUpn;

  public ActiveDirectorySolrIndexer(
      String base,
      String zkHostsString,
      String zkChroot,
      String solrCollection,
      boolean clean,
      String lastUpdatedOverride,
      String datasourceId,
      int aclCommitAfter,
      boolean indexSamaccountname,
      boolean indexUpn,
      List<String> additionalAttributes,
      List<String> groupMembersAttributes,
      List<String> memberofAttributes) {

    // The superclass receives null in the argument after aclCommitAfter; this class's two flags
    // are kept in its own fields.
    super(base, zkHostsString, zkChroot, solrCollection, clean, lastUpdatedOverride, datasourceId,
        aclCommitAfter, null, additionalAttributes, groupMembersAttributes, memberofAttributes);

    this.indexSamaccountname = indexSamaccountname;
    this.indexUpn = indexUpn;
  }

  /**
   * Indexes one object as up to four documents. A blank NETBIOS domain throws before any document
   * is written. For example, domain "corp" and account "jdoe" give the key CORP\JDOE. Every object
   * gets a DN document, plus a SID document when it has a SID. A USER gets a UPN document only
   * when indexUpn is set and its UPN is non-blank, and a DOMAIN\NAME document only when
   * indexSamaccountname is set. An LDAP_GROUP always gets the DOMAIN\NAME document.
   */
  @Override
  protected void indexObject(CloudSolrClient client, LdapObject ldapObject, LdapTypeEnum type, boolean isUpdate) {
    String netbiosDomain = ldapObject.getLdapObjectIdentifier().getNetbiosDomain();
    if (StringUtils.isBlank(netbiosDomain)) {
      throw new RuntimeException("Netbios domain is blank for " + ldapObject);
    }
    String formattedNetbiosSamAccountName = formatNetbiosDomainSamAccountName(
        netbiosDomain,
        ldapObject.getLdapObjectIdentifier().getSamAccountName());

    // Null member lists become empty sets, so the builders below always receive non-null sets.
    Set<String> memberOf = ldapObject.getMemberOf() != null ? Sets.newHashSet(ldapObject.getMemberOf()) : Sets.newHashSet();
    Set<String> members = ldapObject.getMembers() != null ? Sets.newHashSet(ldapObject.getMembers()) : Sets.newHashSet();
    String dn = ldapObject.getLdapObjectIdentifier().getDn();
    // Logs only for incremental updates (isUpdate true) and only when debug logging is enabled.
    if (isUpdate && logger.isDebugEnabled()) {
      logger.debug(
          "Changing ldapObject={}, type={}, samAccountName={}, memberOf={}, members={}, dn={}",
          ldapObject,
          type,
          formattedNetbiosSamAccountName,
          memberOf,
          members,
          dn);
    }

    // identities have many ways they can be referenced:
    // as a DN or a NETBIOS\SAMACCOUNTNAME or a SID or a userprincipalname
    indexDnDocument(client, type, formattedNetbiosSamAccountName, dn);
    indexSidDocument(client, ldapObject, type, formattedNetbiosSamAccountName, dn);

    if (LdapTypeEnum.USER.equals(type) && indexUpn && StringUtils.isNotBlank(ldapObject.getLdapObjectIdentifier().getUpn())) {
      indexUpnDocument(client, ldapObject, formattedNetbiosSamAccountName, members, dn);
    }

    if (LdapTypeEnum.USER.equals(type) && indexSamaccountname) {
      indexUserDocument(client, ldapObject, type, formattedNetbiosSamAccountName, memberOf, members, dn);
    } else if (LdapTypeEnum.LDAP_GROUP.equals(type)) {
      indexUserDocument(client, ldapObject, type, formattedNetbiosSamAccountName, memberOf, members, dn);
    }
  }

  @Override
  public void indexUserDocument(CloudSolrClient client, LdapObject ldapObject, LdapTypeEnum type, String formattedNetbiosSamAccountName, Set<String> memberOf, Set<String> members, String dn) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("id", formattedNetbiosSamAccountName);
    if (StringUtils.isNotBlank(dn))
      solrDoc.setField("dn_s", dn);
    solrDoc.setField("base_s", base);
    solrDoc.setField("_lw_data_source_s", datasourceId);
    solrDoc.setField("type_s", type.toString());
    if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
      solrDoc.setField("when_changed_s", ldapObject.getWhenChanged());
    }
    Set<String> inbound = Sets.newHashSet(members);
    inbound.add(formattedNetbiosSamAccountName);
    if (members != null)
      inbound.addAll(members);
    // Upper-cased so that it matches the id written by indexUpnDocument.
    String upn = StringUtils.upperCase(ldapObject.getLdapObjectIdentifier().getUpn());
    if (StringUtils.isNotBlank(upn)) {
      solrDoc.setField("upn_s", upn);
      if (type == LdapTypeEnum.LDAP_GROUP) {
        inbound.add(upn);
      }
    }
    solrDoc.setField("inbound_ss", inbound);
    Set<String> outbound = Sets.newHashSet(formattedNetbiosSamAccountName);
    if (LdapTypeEnum.USER.equals(type)) {
      outbound.add("all-users");
    }
    solrDoc.setField("outbound_ss", outbound);

    try {
      this.addSolrDocument(client, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * Builds the SID-keyed document and skips it entirely when the SID is blank. type_s is the
   * type's string with "-sid" appended. inbound_ss links the SID to DOMAIN\NAME, and for a group
   * also to its DN; outbound_ss holds only the SID.
   */
  private void indexSidDocument(CloudSolrClient client, LdapObject ldapObject, LdapTypeEnum type, String formattedNetbiosSamAccountName, String dn) {
    String sid = ldapObject.getSid();
    if (StringUtils.isNotBlank(sid)) {
      SolrInputDocument solrDoc = new SolrInputDocument();
      solrDoc.setField("_lw_data_source_s", datasourceId);
      solrDoc.setField("id", sid);
      solrDoc.setField("dn_s", dn);
      solrDoc.setField("base_s", base);
      solrDoc.setField("type_s", type + "-sid");
      Set<String> inbound = Sets.newHashSet(sid, formattedNetbiosSamAccountName);
      if (type == LdapTypeEnum.LDAP_GROUP) {
        inbound.add(dn);
      }
      solrDoc.setField("inbound_ss", inbound);
      solrDoc.setField("outbound_ss", Sets.newHashSet(sid));

      try {
        this.addSolrDocument(client, solrDoc);
      } catch (Exception e) {
        logger.error("Couldn't index to solr", e);
      }
    }
  }

  /**
   * Builds the DN-keyed document, which indexObject writes for every object it indexes. It links
   * the DN to DOMAIN\NAME in inbound_ss and carries only the DN in outbound_ss. It has no dn_s
   * field, so delete finds it through its id instead.
   */
  private void indexDnDocument(CloudSolrClient client, LdapTypeEnum type, String formattedNetbiosSamAccountName, String dn) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("_lw_data_source_s", datasourceId);
    solrDoc.setField("id", dn);
    solrDoc.setField("base_s", base);
    solrDoc.setField("type_s", type + "-dn");
    solrDoc.setField("inbound_ss", Sets.newHashSet(dn, formattedNetbiosSamAccountName));
    solrDoc.setField("outbound_ss", Sets.newHashSet(dn));

    try {
      this.addSolrDocument(client, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  private void indexUpnDocument(CloudSolrClient client, LdapObject ldapObject, String formattedNetbiosSamAccountName, Set<String> members, String dn) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("_lw_data_source_s", datasourceId);
    String formattedUpn = StringUtils.upperCase(ldapObject.getLdapObjectIdentifier().getUpn());
    solrDoc.setField("id", formattedUpn);
    if (StringUtils.isNotBlank(dn))
      solrDoc.setField("dn_s", dn);
    solrDoc.setField("base_s", base);
    solrDoc.setField("type_s", LdapTypeEnum.USER_UPN.toString());
    if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
      solrDoc.setField("when_changed_s", ldapObject.getWhenChanged());
    }
    if (StringUtils.isNotBlank(ldapObject.getLdapObjectIdentifier().getUpn())) {
      solrDoc.setField("netbios_samaccount_s", formattedNetbiosSamAccountName);
    }
    Set<String> inbound = Sets.newHashSet(members);
    inbound.add(formattedUpn);
    if (members != null)
      inbound.addAll(members);
    solrDoc.setField("inbound_ss", inbound);
    Set<String> outbound = Sets.newHashSet(formattedUpn);
    outbound.add(formattedNetbiosSamAccountName);
    outbound.add("all-users");

    solrDoc.setField("outbound_ss", outbound);

    try {
      this.addSolrDocument(client, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * Runs one incremental pass starting from lastCookie. A change's object counts as an LDAP_GROUP
   * when its object classes contain "group" and as a USER otherwise. Change types other than
   * UPDATE and DELETE are ignored, and exceptions from exportChanges propagate to the caller.
   */
  @Override
  public void incrementalExport(
      LdapExporter ldapExporter,
      CloudSolrClient client,
      String lastCookie) throws Exception {
    logger.info("Starting incremental export");

    ldapExporter.exportChanges(lastCookie, ldapChange -> {
      logger.trace(ldapChange.toString());
      boolean isGroup = ldapChange.getLdapObject().getObjectClasses().contains("group");

      LdapTypeEnum type = isGroup ? LdapTypeEnum.LDAP_GROUP : LdapTypeEnum.USER;

      if (ldapChange.getLdapChangeType().equals(LdapChangeType.UPDATE)) {
        handleUpdate(client, ldapChange, isGroup, type);
      } else if (ldapChange.getLdapChangeType().equals(LdapChangeType.DELETE)) {
        handleDelete(client, ldapChange, isGroup);
      }
    });

  }

  /**
   * Counts the delete in the shared stats, logging every 1000th one per kind (1000, 2000, ...),
   * then removes the object's documents.
   */
  private void handleDelete(CloudSolrClient client, LdapChange ldapChange, boolean isGroup) {
    if (isGroup) {
      long ct = LdapExporter.exportStats.groupsDeleted.incrementAndGet();
      if (ct % 1000 == 0) {
        logger.info("Group delete counter: {}", ct);
      }
    } else {
      long ct = LdapExporter.exportStats.usersDeleted.incrementAndGet();
      if (ct % 1000 == 0) {
        logger.info("User delete counter: {}", ct);
      }
    }

    delete(client, ldapChange.getLdapObject().getLdapObjectIdentifier());
  }

  /**
   * Counts the update the same way, then reindexes with isUpdate true so that the object is logged
   * at debug level.
   */
  private void handleUpdate(CloudSolrClient client, LdapChange ldapChange, boolean isGroup, LdapTypeEnum type) {
    if (isGroup) {
      long ct = LdapExporter.exportStats.groupsCreatedOrUpdated.incrementAndGet();
      if (ct % 1000 == 0) {
        logger.info("Group created/updated counter: {}", ct);
      }
    } else {
      long ct = LdapExporter.exportStats.usersCreatedOrUpdated.incrementAndGet();
      if (ct % 1000 == 0) {
        logger.info("User created/updated counter: {}", ct);
      }
    }

    indexObject(client, ldapChange.getLdapObject(), type, true);
  }

  /**
   * Returns true, marking that this indexer implements incremental export.
   */
  @Override
  protected boolean supportsIncremental() {
    return true;
  }

  /**
   * Joins the upper-cased domain and account name with a single backslash, e.g. ("corp", "jdoe")
   * gives CORP\JDOE. upperCase passes null through, so a null part is formatted as the text null.
   */
  private String formatNetbiosDomainSamAccountName(String netbiosDomain, String samAccountName) {
    return String.format("%s\\%s", StringUtils.upperCase(netbiosDomain), StringUtils.upperCase(samAccountName));
  }

  /**
   * Reads dn_s from the DOMAIN\NAME document; the key is escaped because the backslash is a query
   * special character. Returns null when nothing matches or the query fails, so delete treats both
   * cases as not indexed. Users indexed without indexSamaccountname have no such document.
   */
  private String getDnFromNetbiosDomainSamAccountName(CloudSolrClient solrClient, String netbiosDomain, String samAccountName) {
    String formattedNetbiosSamAccountName = formatNetbiosDomainSamAccountName(netbiosDomain, samAccountName);

    SolrQuery query = new SolrQuery();
    query.set("fl", "dn_s");
    query.set("q", "id:" + ClientUtils.escapeQueryChars(formattedNetbiosSamAccountName));
    query.set("rows", 1);

    try {
      QueryResponse qr = solrClient.query(query);
      if (qr.getResults().isEmpty()) {
        return null;
      }

      return (String) qr.getResults().get(0).getFieldValue("dn_s");
    } catch (SolrServerException | IOException e) {
      logger.error("Solr may have died.", e);
      return null;
    }
  }

  /**
   * Resolves the object's DN, then finds documents in this base whose dn_s or id equals it. That
   * covers the DN document through its id, and the DOMAIN\NAME, SID and UPN documents through dn_s
   * (the UPN document carries dn_s only when the DN is non-blank). Matched ids are queued in the
   * inherited deleteBatch and sent only once the batch exceeds 500 entries; smaller batches stay
   * queued.
   */
  private void delete(CloudSolrClient solrClient, LdapObjectIdentifier ldapObjectIdentifier) {
    String netbiosDomain = ldapObjectIdentifier.getNetbiosDomain();
    String samAccountName = ldapObjectIdentifier.getSamAccountName();
    String dn = getDnFromNetbiosDomainSamAccountName(solrClient, netbiosDomain, samAccountName);

    // A blank value covers both a missing document and a document without dn_s.
    if (StringUtils.isBlank(dn)) {
      logger.warn("Got a delete from active directory for netbiosDomain={}, samAccountName={} but the user was not in the solr index.", netbiosDomain, samAccountName);
      return;
    }

    String id;

    // Every matching id is queued, so each change removes all documents of the object.
    try {
      // Look up the doc via its dn, restricted to the starting base so that
      // docs from other bases are not matched.
      StringBuilder deleteQuery = new StringBuilder();
      deleteQuery.append("base_s:");
      deleteQuery.append(ClientUtils.escapeQueryChars(base));
      deleteQuery.append(" AND ");

      String escapedDn = ClientUtils.escapeQueryChars(dn);
      deleteQuery.append("(dn_s:").append(escapedDn).append(" OR id:").append(escapedDn).append(")");

      logger.info("Delete query {}", deleteQuery);

      SolrQuery query = new SolrQuery();
      query.set("q", deleteQuery.toString());
      // One object has at most four documents: DN, SID, UPN and NETBIOS\SAMACCOUNTNAME.
      query.set("rows", 4);
      query.set("fl", "id");

      QueryResponse qr = solrClient.query(solrCollection, query);
      for (int i = 0; i < qr.getResults().size(); i++) {
        id = (String) qr.getResults().get(i).getFieldValue("id");

        deleteBatch.add(id);
      }

      // Sends the batch only once it holds 501 or more ids; the batch is cleared after the call
      // returns.
      if (deleteBatch.size() > 500) {
        // commits within aclCommitAfter ms
        solrClient.deleteById(deleteBatch, aclCommitAfter);

        deleteBatch.clear();
      }
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }
}
