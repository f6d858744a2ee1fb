/*
 * Pushes directory users and groups into a Solr collection as access-control documents. index
 * opens a cloud client, may first purge every document for this base, and takes a starting
 * timestamp from the override or from the newest stored when_changed_s. It then runs a full
 * export, or an incremental one when supportsIncremental allows it. Each exported object passes
 * through indexObject, which builds a raw-attribute "-dn" document and, for users and groups, an
 * identity document. Both go through the shared batch buffer, which is sent every 5000 documents
 * and once at the end, and every document is stamped with currentBatchId so older records can be
 * told apart.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

import static com.ixsadex.fusion.connector.ldapcomponent.exporter.LdapExporter.exportStats;
import static com.ixsadex.fusion.connector.ldapcomponent.exporter.LdapTypeEnum.LDAP_GROUP;
import static com.ixsadex.fusion.connector.ldapcomponent.exporter.LdapTypeEnum.LDAP_GROUP_DN;
import static com.ixsadex.fusion.connector.ldapcomponent.exporter.LdapTypeEnum.USER;
import static com.ixsadex.fusion.connector.ldapcomponent.exporter.LdapTypeEnum.USER_DN;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.ldapcomponent.LdapObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;

public class LdapSolrIndexer implements LdapIndexer {

  private static final Logger logger = LogManager.getLogger(LdapSolrIndexer.class);

  /**
   * Number of buffered documents at which addSolrDocument sends the batch to Solr.
   */
  protected static final int UPDATE_BATCH_SIZE = 5000;
  protected static final int DELETE_BATCH_SIZE = 500;

  String zkHostsString;
  String zkChroot;

  String solrCollection;
  String base;

  /**
   * Passed as the commit-within time, in milliseconds, to every add and delete request.
   */
  int aclCommitAfter;

  /**
   * Client timeouts in milliseconds: 10 seconds to connect and 60 seconds for socket reads.
   */
  int connectionTimeout = 10000;
  int socketTimeout = 60000;

  private boolean clean;
  /**
   * When not blank, used as the starting timestamp instead of querying Solr for the newest
   * when_changed_s.
   */
  String lastUpdatedOverride;
  String datasourceId;

  /**
   * A new UUID is set on each index call and written to _lw_batch_id_s of every document, so this
   * run's documents can be told from older ones.
   */
  String currentBatchId;

  /**
   * Document ids queued for deletion by id; index sends and clears them just before its final
   * commit.
   */
  protected List<String> deleteBatch = Lists.newArrayList();

  private String userIdAttribute;
  private List<String> additionalAttributes;
  private List<String> groupMembersAttributes;
  private List<String> memberofAttributes;

  /**
   * Documents waiting to be sent; addSolrDocument fills it and submitBatch sends it.
   */
  protected Collection<SolrInputDocument> batch = Lists.newArrayList();

  public LdapSolrIndexer(String base, String zkHostsString, String zkChroot, String solrCollection, boolean clean, String lastUpdatedOverride,
                         String datasourceId, int aclCommitAfter, String userIdAttribute, List<String> additionalAttributes,
                         List<String> groupMembersAttributes, List<String> memberofAttributes) {
    this.base = base;
    this.zkHostsString = zkHostsString;
    this.zkChroot = zkChroot;
    this.solrCollection = solrCollection;
    this.clean = clean;
    this.lastUpdatedOverride = lastUpdatedOverride;
    this.datasourceId = datasourceId;
    this.aclCommitAfter = aclCommitAfter;
    this.userIdAttribute = userIdAttribute;
    this.additionalAttributes = additionalAttributes;
    this.groupMembersAttributes = groupMembersAttributes;
    this.memberofAttributes = memberofAttributes;
  }

  /**
   * Runs one export: connect, optional purge, pick the starting timestamp, export, send the
   * remaining batch, record timestamps in exportStats, send queued deletes, then commit; the
   * client is closed by try-with-resources even on failure.
   */
  @Override
  public void index(LdapExporter ldapExporter, boolean skipUsers, boolean skipGroups) throws Exception {
    try (CloudSolrClient solrClient = new CloudSolrClient.Builder().withZkHost(zkHostsString).withZkChroot(zkChroot).withConnectionTimeout(connectionTimeout)
                                                                   .withSocketTimeout(socketTimeout).build()) {

      solrClient.setDefaultCollection(solrCollection);

      currentBatchId = UUID.randomUUID().toString();

      if (clean) {
        // For the eight types this builds "(type_s:ldapGroup OR type_s:user OR ... OR
        // type_s:azureGroup) AND base_s:<escaped base>"; the length check skips " OR " while the
        // builder holds only "(".
        StringBuilder deleteQuery = new StringBuilder("(");
        for (LdapTypeEnum ldapTypeEnum : LdapTypeEnum.values()) {
          if (deleteQuery.length() > 1) {
            deleteQuery.append(" OR ");
          }
          deleteQuery.append("type_s:").append(ldapTypeEnum.toString());
        }
        deleteQuery.append(") AND base_s:").append(ClientUtils.escapeQueryChars(base));
        logger.info("Running clean on ldap index. DeleteQuery=\"{}\"", deleteQuery);
        solrClient.deleteByQuery(deleteQuery.toString(), aclCommitAfter);
        // An explicit commit, so the timestamp query that follows no longer sees the purged
        // documents.
        solrClient.commit(solrCollection);
      }

      // lastUpdated is null when no stored document has when_changed_s or when the query fails.
      String lastUpdated = StringUtils.isNotBlank(lastUpdatedOverride) ? lastUpdatedOverride : getMostRecentChangedTimestamp(solrClient);

      // A null or blank timestamp falls to the plain full export below, which removes no older
      // records.
      if (lastUpdated != null && StringUtils.isNotBlank(lastUpdated)) {
        if (supportsIncremental()) {
          incrementalExport(ldapExporter, solrClient, lastUpdated);
          submitBatch(solrClient);
        } else {
          // Full export, then removal of documents of the exported types that still carry an older
          // batch id. The batch is submitted first, so all of this run's documents are sent before
          // the delete runs.
          fullExport(ldapExporter, solrClient, skipUsers, skipGroups);
          submitBatch(solrClient);
          // Only the types this run rewrote get their older-batch documents removed, so a skipped
          // type keeps its previous documents.
          List<LdapTypeEnum> exportedTypes = Lists.newArrayList();
          if (!skipGroups) {
            exportedTypes.addAll(Arrays.asList(LDAP_GROUP, LDAP_GROUP_DN));
          }
          if (!skipUsers) {
            exportedTypes.addAll(Arrays.asList(USER, USER_DN));
          }
          if (!exportedTypes.isEmpty()) {
            SolrIndexerUtil.deleteRecordsFromPreviousExport(solrClient, datasourceId, currentBatchId, exportedTypes, aclCommitAfter);
          }
        }
      } else {
        fullExport(ldapExporter, solrClient, skipUsers, skipGroups);
        submitBatch(solrClient);
      }

      // The next timestamp is read after all adds were sent but before the final commit.
      exportStats.previousUpdateTimestamp = lastUpdated;
      exportStats.nextUpdateTimestamp = getMostRecentChangedTimestamp(solrClient);

      // Process outstanding deletes before commit
      if (!deleteBatch.isEmpty()) {
        solrClient.deleteById(deleteBatch, aclCommitAfter);
        deleteBatch.clear();
      }

      solrClient.commit(solrCollection);
    }
  }

  /**
   * Turns one directory object into Solr documents. userId is the first value of userIdAttribute;
   * when the attribute name is blank or the map, list or first value is missing or blank, it comes
   * from the DN. LdapName lists RDNs right to left, so the last index is the leftmost one:
   * "CN=svc01,OU=Staff,DC=example,DC=org" gives "svc01", then "SVC01".
   */
  protected void indexObject(CloudSolrClient solrClient, LdapObject ldapObject, LdapTypeEnum type, boolean isUpdate) {
    String userId;
    if (StringUtils.isBlank(userIdAttribute) || ldapObject.getAdditionalAttributes() == null ||
        ldapObject.getAdditionalAttributes().get(userIdAttribute) == null || ldapObject.getAdditionalAttributes().get(userIdAttribute).isEmpty() ||
        StringUtils.isBlank(ldapObject.getAdditionalAttributes().get(userIdAttribute).get(0))) {
      try {
        LdapName ldapName = new LdapName(ldapObject.getLdapObjectIdentifier().getDn());
        userId = String.valueOf(ldapName.getRdn(ldapName.getRdns().size() - 1).getValue());
      } catch (InvalidNameException e) {
        // An unparsable DN ends this object's indexing with an unchecked exception that propagates
        // to the caller.
        throw new RuntimeException("DN " + ldapObject.getLdapObjectIdentifier().getDn() + " is not a valid LdapName", e);
      }
    } else {
      userId = ldapObject.getAdditionalAttributes().get(userIdAttribute).get(0);
    }

    // Stored ids are uppercased; upn_s is uppercased the same way.
    userId = StringUtils.upperCase(userId);

    // Null memberOf or members become empty sets, so later code can add to them.
    Set<String> memberOf = ldapObject.getMemberOf() != null ? Sets.newHashSet(ldapObject.getMemberOf()) : Sets.newHashSet();
    Set<String> members = ldapObject.getMembers() != null ? Sets.newHashSet(ldapObject.getMembers()) : Sets.newHashSet();
    String dn = ldapObject.getLdapObjectIdentifier().getDn();

    if (isUpdate && logger.isDebugEnabled()) {
      logger.debug("Changing ldapObject={}, type={}, samAccountName={}, memberOf={}, members={}, dn={}", ldapObject, type, userId, memberOf, members, dn);
    }

    // Index raw attributes in separate records.
    indexDnDocument(solrClient, type, userId, dn, ldapObject.getAdditionalAttributes());

    //Index user and group records
    if (USER.equals(type)) {
      // Users and groups get the same identity document under their own type; any other type gets
      // only the "-dn" document.
      indexUserDocument(solrClient, ldapObject, type, userId, memberOf, members, dn);
    } else if (LdapTypeEnum.LDAP_GROUP.equals(type)) {
      indexUserDocument(solrClient, ldapObject, type, userId, memberOf, members, dn);
    }
  }

  /**
   * Builds the raw-attribute document keyed by DN. Attributes listed in groupMembersAttributes
   * extend inbound_ss and those in memberofAttributes extend outbound_ss. Every other attribute is
   * stored as a multi-valued field. Both lists must be non-null whenever attributes are present.
   */
  private void indexDnDocument(CloudSolrClient solrClient, LdapTypeEnum type, String userId, String dn, Map<String, List<String>> additionalAttributes) {
    SolrInputDocument solrDoc = new SolrInputDocument();

    solrDoc.setField("_lw_data_source_s", datasourceId);
    solrDoc.setField("id", dn);
    solrDoc.setField("base_s", base);
    // Yields "user-dn" or "ldapGroup-dn", the same labels as USER_DN and LDAP_GROUP_DN, which the
    // older-record delete targets.
    solrDoc.setField("type_s", type.toString() + "-dn");
    solrDoc.setField("_lw_batch_id_s", currentBatchId);

    Set<String> inbound = Sets.newHashSet(dn, userId);
    Set<String> outbound = Sets.newHashSet(dn);
    if (additionalAttributes != null) {
      for (Map.Entry<String, List<String>> entry : additionalAttributes.entrySet()) {
        if (groupMembersAttributes.contains(entry.getKey())) {
          inbound.addAll(entry.getValue());
        } else if (memberofAttributes.contains(entry.getKey())){
          outbound.addAll(entry.getValue());
        } else {
          solrDoc.setField(cleanFieldName(entry), entry.getValue());
        }
      }
    }
    solrDoc.setField("inbound_ss", inbound);
    solrDoc.setField("outbound_ss", outbound);

    // Failures are logged and not rethrown, so the export goes on with the next object.
    try {
      addSolrDocument(solrClient, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * Because the replacement string has one character, only '-' becomes '_' and every other listed
   * character is dropped: "msDS-Principal Name" gives "msds_principalname_ss".
   */
  private String cleanFieldName(Map.Entry<String, List<String>> entry) {
    return StringUtils.lowerCase(StringUtils.replaceChars(entry.getKey(),"-={}|:;'<>?,./~`!@#$%^&*() \"","_")) + "_ss";
  }

  /**
   * Identity document keyed by the uppercased userId. inbound_ss holds the members plus userId.
   * outbound_ss holds userId, "all-users" for users, and memberOf, so userId "SVC01" in one group
   * yields {"SVC01", "all-users", "<group DN>"}.
   */
  public void indexUserDocument(CloudSolrClient solrClient, LdapObject ldapObject, LdapTypeEnum type, String userId, Set<String> memberOf,
                                Set<String> members, String dn) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("id", userId);
    if (StringUtils.isNotBlank(dn)) {
      solrDoc.setField("dn_s", dn);
    }
    solrDoc.setField("base_s", base);
    solrDoc.setField("_lw_data_source_s", datasourceId);
    solrDoc.setField("_lw_batch_id_s", currentBatchId);
    solrDoc.setField("type_s", type.toString());
    if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
      solrDoc.setField("when_changed_s", ldapObject.getWhenChanged());
    }
    if (StringUtils.isNotBlank(ldapObject.getLdapObjectIdentifier().getUpn())) {
      solrDoc.setField("upn_s", StringUtils.upperCase(ldapObject.getLdapObjectIdentifier().getUpn()));
    }

    Set<String> inbound = Sets.newHashSet(members);
    inbound.add(userId);
    if (members != null) {
      inbound.addAll(members);
    }
    solrDoc.setField("inbound_ss", inbound);

    Set<String> outbound = Sets.newHashSet(userId);
    if (USER.equals(type)) {
      outbound.add("all-users");
    }
    if (memberOf != null && !memberOf.isEmpty()) {
      outbound.addAll(memberOf);
    }
    solrDoc.setField("outbound_ss", outbound);
    solrDoc.setField("_lw_batch_id_s", currentBatchId);

    try {
      addSolrDocument(solrClient, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * index calls this only when supportsIncremental returns true, which this class never does.
   */
  public void incrementalExport(LdapExporter ldapExporter, CloudSolrClient solrClient, String lastCookie) throws Exception {
    throw new NotImplementedException("Incremental updates are not supported for this LDAP connection");
  }

  /**
   * Returns the largest when_changed_s among this base's and data source's documents, ordered by
   * its string value. It returns null when nothing matches or the query fails.
   */
  private String getMostRecentChangedTimestamp(CloudSolrClient solrClient) {
    SolrQuery query = new SolrQuery();
    query.set("q", "(base_s:" + ClientUtils.escapeQueryChars(base) + ") AND (+when_changed_s:*) AND (_lw_data_source_s:" + datasourceId + ")");
    query.set("rows", 1);
    query.setSort("when_changed_s", SolrQuery.ORDER.desc);
    try {
      QueryResponse qr = solrClient.query(query);
      if (qr.getResults().isEmpty()) {
        return null;
      }
      return (String) qr.getResults().get(0).getFieldValue("when_changed_s");
    } catch (SolrServerException | IOException e) {
      logger.error("Solr may have died while getting last cookie.", e);
      return null;
    }
  }

  /**
   * Exports users and then groups through exporter callbacks; each object increments the matching
   * exportStats counter before it is indexed.
   */
  private void fullExport(LdapExporter ldapExporter, CloudSolrClient solrClient, boolean skipUsers, boolean skipGroups) throws Exception {
    logger.info("Starting full export");
    if (!skipUsers) {
      ldapExporter.exportUsers((ldapObject) -> {
        logger.info("Indexing user {}: netbios={}, samAccountName={}", exportStats.usersCreatedOrUpdated.incrementAndGet(),
                    ldapObject.getLdapObjectIdentifier().getNetbiosDomain(), ldapObject.getLdapObjectIdentifier().getSamAccountName());
        indexObject(solrClient, ldapObject, USER, false);
      });
      logger.info("Done exporting users to solr");
    }

    if (!skipGroups) {
      ldapExporter.exportGroups((ldapObject) -> {
        logger.info("Indexing group {}: netbios={}, samAccountName={}", exportStats.groupsCreatedOrUpdated.incrementAndGet(),
                    ldapObject.getLdapObjectIdentifier().getNetbiosDomain(), ldapObject.getLdapObjectIdentifier().getSamAccountName());
        indexObject(solrClient, ldapObject, LDAP_GROUP, false);
      });
      logger.info("Done exporting groups to solr");
    }
  }

  /**
   * Synchronized so concurrent callers cannot interleave adds with the send-and-replace of batch.
   */
  protected synchronized void addSolrDocument(CloudSolrClient solrClient, SolrInputDocument doc) throws IOException, SolrServerException {
    batch.add(doc);
    if (batch.size() >= UPDATE_BATCH_SIZE) {
      submitBatch(solrClient);
      // A fresh list replaces the sent one, so the next document starts a new batch.
      batch = Lists.newArrayList();
    }
  }

  /**
   * Sends the whole buffer with the commit-within time and does nothing when it is empty;
   * addSolrDocument is what resets the buffer.
   */
  protected void submitBatch(CloudSolrClient solrClient) throws SolrServerException, IOException {
    if (!batch.isEmpty()) {
      solrClient.add(batch, aclCommitAfter);
    }
  }

  /**
   * With false, index always runs the full export path.
   */
  protected boolean supportsIncremental() {
    return false;
  }
}
