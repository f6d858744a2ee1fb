/*
 * Writes Active Directory users and groups into a Solr collection as several linked documents per
 * object, and applies incremental directory changes to that index. indexObject builds an
 * uppercased DOMAIN\SAMACCOUNTNAME key, then writes a DN document, a SID document when a SID
 * exists, a UPN document for users when enabled, and an account document for groups and,
 * optionally, users. Each document carries inbound_ss and outbound_ss sets that tie these
 * identifiers together. incrementalExport streams changes from an LdapExporter, bumps the counters
 * in its static stats, and routes updates to indexObject and deletes to delete. delete finds the
 * DN through the account document and queues the ids of the matching documents in deleteBatch.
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
   * When true, users get an account document keyed by DOMAIN\SAMACCOUNTNAME; groups get one
   * whatever this is set to.
   */
  private final boolean indexSamaccountname;
  /**
   * When true, users with a non-blank UPN also get a document keyed by their uppercased UPN.
   */
  private final boolean indexUpn;

  public ActiveDirectorySolrIndexer(String base, String zkHostsString, String zkChroot, String solrCollection, boolean clean,
                                    String lastUpdatedOverride, String datasourceId, int aclCommitAfter, boolean indexSamaccountname,
                                    boolean indexUpn,
                                    List<String> additionalAttributes,
                                    List<String> groupMembersAttributes,
                                    List<String> memberofAttributes) {
    super(base, zkHostsString, zkChroot, solrCollection, clean, lastUpdatedOverride, datasourceId, aclCommitAfter, null,
        additionalAttributes, groupMembersAttributes, memberofAttributes);
    this.indexSamaccountname = indexSamaccountname;
    this.indexUpn = indexUpn;
  }

  /**
   * Indexes the dn, sid, upn and domain\samaccountname documents for the given LDAP object.
   *
   * @param ldapObject the user or group to index
   * @param type       whether the object is a user or a group
   */
  @Override
  protected void indexObject(CloudSolrClient solrClient, LdapObject ldapObject, LdapTypeEnum type, boolean isUpdate) {

    String netbiosDomain = ldapObject.getLdapObjectIdentifier().getNetbiosDomain();

    // A blank NetBIOS domain aborts the object before any document is written, because every
    // document's id or inbound set relies on the DOMAIN\SAMACCOUNTNAME key.
    if (StringUtils.isBlank(netbiosDomain)) {
      throw new RuntimeException("Netbios domain is blank for " + ldapObject);
    }

    String formattedNetbiosSamAccountName = formatNetbiosDomainSamAccountName(netbiosDomain, ldapObject.getLdapObjectIdentifier().getSamAccountName());

    // Copying into sets collapses duplicate DNs and turns a null list into an empty set, so the
    // document builders below never receive null member sets.
    Set<String> memberOf = ldapObject.getMemberOf() != null ? Sets.newHashSet(ldapObject.getMemberOf()) : Sets.newHashSet();
    Set<String> members = ldapObject.getMembers() != null ? Sets.newHashSet(ldapObject.getMembers()) : Sets.newHashSet();
    String dn = ldapObject.getLdapObjectIdentifier().getDn();

    // isUpdate only turns on this debug log; the same documents are written either way.
    if (isUpdate) {
      if (logger.isDebugEnabled()) {
        logger.debug("Changing ldapObject={}, type={}, samAccountName={}, memberOf={}, members={}, dn={}",
            ldapObject, type, formattedNetbiosSamAccountName, memberOf, members, dn);
      }
    }

    // 1. Index by Dn
    indexDnDocument(solrClient, type, formattedNetbiosSamAccountName, dn);

    // 2. Index by sid
    indexSidDocument(solrClient, ldapObject, type, formattedNetbiosSamAccountName, dn);

    // 3. Add the upn if we have one
    if (LdapTypeEnum.USER.equals(type) && indexUpn && StringUtils.isNotBlank(ldapObject.getLdapObjectIdentifier().getUpn())) {
      indexUpnDocument(solrClient, ldapObject, formattedNetbiosSamAccountName, members, dn);
    }

    // 4. Add the user or group
    if (LdapTypeEnum.USER.equals(type) && indexSamaccountname) {
      // Users get an account document only when indexSamaccountname is set, groups always get one,
      // and any other type gets only the DN and SID documents.
      indexUserDocument(solrClient, ldapObject, type, formattedNetbiosSamAccountName, memberOf, members, dn);
    } else if (LdapTypeEnum.LDAP_GROUP.equals(type)) {
      indexUserDocument(solrClient, ldapObject, type, formattedNetbiosSamAccountName, memberOf, members, dn);
    }

  }

  /**
   * Builds the account document. Its inbound set is the members plus the object's own key, plus
   * the UPN for groups. Its outbound set is the key, plus "all-users" for users.
   */
  @Override
  public void indexUserDocument(CloudSolrClient solrClient, LdapObject ldapObject, LdapTypeEnum type, String formattedNetbiosSamAccountName, Set<String> memberOf,
                                Set<String> members, String dn) {
    //---------------------------------------------------------------------
    // create the document
    //---------------------------------------------------------------------
    SolrInputDocument solrDoc = new SolrInputDocument();
    // getDnFromNetbiosDomainSamAccountName later queries this id to recover dn_s, so a delete can
    // only be resolved for objects that have an account document.
    solrDoc.setField("id", formattedNetbiosSamAccountName);

    if (StringUtils.isNotBlank(dn)) {
      solrDoc.setField("dn_s", dn);
    }

    solrDoc.setField("base_s", base);
    solrDoc.setField("_lw_data_source_s", datasourceId);
    solrDoc.setField("type_s", type.toString());
    if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
      solrDoc.setField("when_changed_s", ldapObject.getWhenChanged());
    }

    // For group CORP\SALES with members {CN=A,...}, inbound becomes {CN=A,..., CORP\SALES}.
    Set<String> inbound = Sets.newHashSet(members);
    inbound.add(formattedNetbiosSamAccountName);

    if (members != null) inbound.addAll(members);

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
    solrDoc.setField("outbound_ss",
        outbound);

    try {
      // Failures are logged and swallowed, so one failed document does not stop the remaining
      // documents of the same object from being written.
      addSolrDocument(solrClient, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * The SID document is written only when a SID is present, with type_s such as "USER-sid" taken
   * from the enum's toString. Its inbound set holds the SID and the key, plus the DN for groups;
   * its outbound set holds only the SID.
   */
  private void indexSidDocument(CloudSolrClient solrClient, LdapObject ldapObject, LdapTypeEnum type, String formattedNetbiosSamAccountName, String dn) {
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
        addSolrDocument(solrClient, solrDoc);
      } catch (Exception e) {
        logger.error("Couldn't index to solr", e);
      }
    }
  }

  /**
   * The DN document is written for every indexed object. Its id is the DN, so a delete matches it
   * through the id clause, and its inbound set links the DN to the DOMAIN\SAMACCOUNTNAME key.
   */
  private void indexDnDocument(CloudSolrClient solrClient, LdapTypeEnum type, String formattedNetbiosSamAccountName, String dn) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("_lw_data_source_s", datasourceId);
    solrDoc.setField("id", dn);
    solrDoc.setField("base_s", base);
    solrDoc.setField("type_s", type + "-dn");
    solrDoc.setField("inbound_ss", (Sets.newHashSet(dn, formattedNetbiosSamAccountName)));
    solrDoc.setField("outbound_ss", Sets.newHashSet(dn));

    try {
      addSolrDocument(solrClient, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * The UPN document's id is the uppercased UPN. netbios_samaccount_s points back to the account
   * key. The outbound set holds the UPN, the key and "all-users", so the UPN resolves to the same
   * principals as the account.
   */
  private void indexUpnDocument(CloudSolrClient solrClient, LdapObject ldapObject, String formattedNetbiosSamAccountName, Set<String> members, String dn) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("_lw_data_source_s", datasourceId);
    String formattedUpn = StringUtils.upperCase(ldapObject.getLdapObjectIdentifier().getUpn());
    solrDoc.setField("id", formattedUpn);
    if (StringUtils.isNotBlank(dn)) {
      solrDoc.setField("dn_s", dn);
    }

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
    if (members != null) inbound.addAll(members);
    solrDoc.setField("inbound_ss", inbound);
    Set<String> outbound = Sets.newHashSet(formattedUpn);
    outbound.add(formattedNetbiosSamAccountName);
    outbound.add("all-users");
    solrDoc.setField("outbound_ss",
        outbound);

    try {
      addSolrDocument(solrClient, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  private String formatNetbiosDomainSamAccountName(String netbiosDomain, String samAccountName) {
    // For domain "corp" and account "jdoe", this gives "CORP\JDOE".
    return String.format("%s\\%s", StringUtils.upperCase(netbiosDomain), StringUtils.upperCase(samAccountName));
  }

  @Override
  protected boolean supportsIncremental() {
    // Returning true lets the base class use incrementalExport instead of only full exports.
    return true;
  }

  /**
   * Returns dn_s from the first document whose id equals the DOMAIN\SAMACCOUNTNAME key. It returns
   * null when nothing matches or when the Solr query fails, after logging the failure. The query
   * goes to the client's default collection.
   */
  private String getDnFromNetbiosDomainSamAccountName(CloudSolrClient solrClient, String netbiosDomain, String samAccountName) {
    String formattedNetbiosSamAccountName = formatNetbiosDomainSamAccountName(netbiosDomain, samAccountName);

    SolrQuery query = new SolrQuery();
    query.set("fl", "dn_s");
    // Escaping is needed because the key contains a backslash, which Solr's query syntax treats as
    // an escape character: CORP\JDOE is sent as CORP\\JDOE.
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
   * A delete resolves the DN through the account document, then queues every id matching that
   * DN in this base.
   */
  private void delete(CloudSolrClient solrClient, LdapObjectIdentifier ldapObjectIdentifier) {
    String netbiosDomain = ldapObjectIdentifier.getNetbiosDomain();
    String samAccountName = ldapObjectIdentifier.getSamAccountName();

    // First query solr and get the dn for the document
    String dn = getDnFromNetbiosDomainSamAccountName(solrClient, netbiosDomain, samAccountName);
    // A null or blank DN means the account was never indexed here, so the delete is skipped with a
    // warning instead of running a query with an empty DN.
    if (StringUtils.isBlank(dn)) {
      logger.warn("Got a delete from active directory for netbiosDomain={}, samAccountName={} but the user was not in the solr index.", netbiosDomain, samAccountName);
      return;
    }

    try {
      StringBuilder deleteQuery = new StringBuilder();
      // The query has the form base_s:<base> AND (dn_s:<dn> OR id:<dn>). It matches the DN
      // document through its id and, within this base, the documents that store the DN in dn_s.
      deleteQuery.append("base_s:").append(ClientUtils.escapeQueryChars(base)).append(" AND ");

      final String escapedDn = ClientUtils.escapeQueryChars(dn);
      deleteQuery.append("(dn_s:").append(escapedDn).append(" OR id:").append(escapedDn).append(")");
      logger.info("Delete query {}", deleteQuery);

      final SolrQuery query = new SolrQuery();
      query.set("q", deleteQuery.toString());
      // The first query fetches one row just to learn numFound. If there are more hits, it is
      // repeated with rows set to that count: for example, numFound 4 against size 1 gives a
      // second query with rows 4.
      query.set("rows", 1);
      query.set("fl", "id");

      QueryResponse qr = solrClient.query(solrCollection, query);
      if (qr.getResults().getNumFound() > qr.getResults().size()) {
        query.set("rows", (int) qr.getResults().getNumFound());
        qr = solrClient.query(solrCollection, query);
      }
      for (int i = 0; i < qr.getResults().size(); i++) {
        // The ids go into the shared deleteBatch and stay there across calls until it is flushed.
        deleteBatch.add((String) qr.getResults().get(i).getFieldValue("id"));
      }

      // The batch is sent only after it grows past 500 ids, with aclCommitAfter passed as the
      // commit-within time in milliseconds. Smaller batches stay queued in deleteBatch.
      if (deleteBatch.size() > 500) {
        solrClient.deleteById(deleteBatch, aclCommitAfter);
        deleteBatch.clear();
      }
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }

  }

  @Override
  public void incrementalExport(LdapExporter ldapExporter, CloudSolrClient solrClient, String lastCookie) throws Exception {
    logger.info("Starting incremental export");
    ldapExporter.exportChanges(lastCookie, ldapChange -> {
      logger.trace(ldapChange.toString());
      // An object counts as a group only when its object classes contain "group"; every other
      // object is handled as a user.
      boolean isGroup = ldapChange.getLdapObject().getObjectClasses().contains("group");
      LdapTypeEnum type = isGroup ? LdapTypeEnum.LDAP_GROUP : LdapTypeEnum.USER;
      // Only UPDATE and DELETE changes are acted on; any other change type is ignored.
      if (ldapChange.getLdapChangeType().equals(LdapChangeType.UPDATE)) {
        handleUpdate(solrClient, ldapChange, isGroup, type);
      } else if (ldapChange.getLdapChangeType().equals(LdapChangeType.DELETE)) {
        handleDelete(solrClient, ldapChange, isGroup);
      }
    });
  }

  /**
   * Counts the delete in the shared static stats, logs every 1000th count, and then removes the
   * object's documents through delete.
   */
  private void handleDelete(CloudSolrClient solrClient, LdapChange ldapChange, boolean isGroup) {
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
    delete(solrClient, ldapChange.getLdapObject().getLdapObjectIdentifier());
  }

  /**
   * Counts the change as a create or update and logs every 1000th count. It then reindexes the
   * object with isUpdate true, so the same document ids are overwritten.
   */
  private void handleUpdate(CloudSolrClient solrClient, LdapChange ldapChange, boolean isGroup, LdapTypeEnum type) {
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
    indexObject(solrClient, ldapChange.getLdapObject(), type, true);
  }

}
