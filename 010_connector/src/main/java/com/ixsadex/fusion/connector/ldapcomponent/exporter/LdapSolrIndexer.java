/*
 * Exports LDAP users and groups into a SolrCloud collection reached through ZooKeeper. index opens
 * the client, can first delete every LDAP-type document under the base, then runs fullExport,
 * whose exporter callbacks hand each object to indexObject. Each object yields a document keyed by
 * its DN and, for users and groups, a second one keyed by an upper-cased user id; both carry
 * inbound/outbound link sets and the run's batch id. Documents gather in the shared batch list and
 * are sent in groups; when a last-change timestamp was given or found, documents of the exported
 * types from older batches are removed afterwards.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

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
import org.apache.solr.common.SolrInputDocument;

public class LdapSolrIndexer implements LdapIndexer {

    private static final Logger logger = LogManager.getLogger(LdapSolrIndexer.class);
    /**
     * Number of queued documents that triggers a send in addSolrDocument.
     */
    protected static final int UPDATE_BATCH_SIZE = 5000;
    /**
     * The queued delete ids are sent only once the list holds more than this many entries.
     */
    protected static final int DELETE_BATCH_SIZE = 500;
    String zkHostsString;
    String zkChroot;
    String solrCollection;
    String base;
    /**
     * Passed to Solr as the commitWithin time, in milliseconds, for every add and delete this
     * class sends.
     */
    int aclCommitAfter;
    /**
     * Both timeouts are in milliseconds and go to the CloudSolrClient builder in index.
     */
    int connectionTimeout = 10000;
    int socketTimeout = 60000;
    private boolean clean;
    /**
     * When not blank, used instead of the newest when_changed_s value read from Solr.
     */
    String lastUpdatedOverride;
    String datasourceId;
    String currentBatchId;
    protected List<String> deleteBatch = Lists.newArrayList();

    private String userIdAttribute;
    private List<String> additionalAttributes;
    private List<String> groupMembersAttributes;
    private List<String> memberofAttributes;

    /**
     * Shared buffer of pending documents; addSolrDocument replaces it with a new list after each
     * send.
     */
    protected Collection<SolrInputDocument> batch = Lists.newArrayList();

    public LdapSolrIndexer(String base, String zkHostsString, String zkChroot, String solrCollection, boolean clean, String lastUpdatedOverride,
                                String datasourceId, int aclCommitAfter, String userIdAttribute,
                                List<String> additionalAttributes, List<String> groupMembersAttributes,
                                List<String> memberofAttributes) {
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

    @Override
    public void index(LdapExporter ldapExporter, boolean skipUsers, boolean skipGroups) throws Exception {
        // try-with-resources closes the client after the final commit, or when any step throws.
        try (CloudSolrClient solrClient = new CloudSolrClient.Builder().withZkHost(zkHostsString).withZkChroot(zkChroot).withConnectionTimeout(connectionTimeout).withSocketTimeout(socketTimeout).build()) {
            solrClient.setDefaultCollection(solrCollection);

            // Every document written in this run carries this id. After a full export that had a
            // timestamp, it is passed with the exported types to deleteRecordsFromPreviousExport.
            currentBatchId = UUID.randomUUID().toString();

            // Builds "(type_s:A OR type_s:B ...) AND base_s:<escaped base>" from every enum value,
            // so one request clears all LDAP types for this base, whatever the data source.
            if (clean) {
                StringBuilder deleteQuery = new StringBuilder("(");
                for (LdapTypeEnum ldapTypeEnum : LdapTypeEnum.values()) {
                    if (deleteQuery.length() > 1) deleteQuery.append(" OR ");
                    deleteQuery.append("type_s:").append(ldapTypeEnum.toString());
                }
                deleteQuery.append(") AND base_s:").append(ClientUtils.escapeQueryChars(base));

                logger.info("Running clean on ldap index. DeleteQuery=\"{}\"", deleteQuery);
                solrClient.deleteByQuery(deleteQuery.toString(), aclCommitAfter);
            }

            // A failed or empty Solr lookup returns null, which leads to the last branch: a full
            // export with no removal of old records.
            String lastUpdated = (StringUtils.isNotBlank(lastUpdatedOverride)) ? lastUpdatedOverride : getMostRecentChangedTimestamp(solrClient);
            if (lastUpdated != null && StringUtils.isNotBlank(lastUpdated)) {
                // supportsIncremental is false here, so the else branch runs; only a subclass can
                // reach incrementalExport.
                if (supportsIncremental()) {
                    this.incrementalExport(ldapExporter, solrClient, lastUpdated);
                    submitBatch(solrClient);
                } else {
                    this.fullExport(ldapExporter, solrClient, skipUsers, skipGroups);
                    submitBatch(solrClient);
                    // Only the types whose export actually ran are cleaned up, so skipping users
                    // keeps existing user documents from older batches.
                    List<LdapTypeEnum> exportedTypes = Lists.newArrayList();
                    if (!skipGroups) exportedTypes.addAll(Arrays.asList(LdapTypeEnum.LDAP_GROUP, LdapTypeEnum.LDAP_GROUP_DN));
                    if (!skipUsers) exportedTypes.addAll(Arrays.asList(LdapTypeEnum.USER, LdapTypeEnum.USER_DN));
                    if (!exportedTypes.isEmpty()) {
                        SolrIndexerUtil.deleteRecordsFromPreviousExport(solrClient, datasourceId, currentBatchId,
                                exportedTypes, aclCommitAfter);
                    }
                }
            } else {
                this.fullExport(ldapExporter, solrClient, skipUsers, skipGroups);
                submitBatch(solrClient);
            }

            LdapExporter.exportStats.previousUpdateTimestamp = lastUpdated;
            // Read again after the export so the next run sees the newest when_changed_s just
            // written.
            LdapExporter.exportStats.nextUpdateTimestamp = this.getMostRecentChangedTimestamp(solrClient);
            if (deleteBatch.size() > DELETE_BATCH_SIZE) {
                solrClient.deleteById(deleteBatch, aclCommitAfter);
                deleteBatch.clear();
            }
            // Explicit commit makes the adds and deletes visible now rather than waiting out
            // aclCommitAfter.
            solrClient.commit(solrCollection);
        }
    }

    protected void indexObject(CloudSolrClient solrClient, LdapObject ldapObject, LdapTypeEnum type, boolean isUpdate) {
        String userId;
        // Uses the first value of the configured id attribute when that value exists and is not
        // blank; otherwise falls back to the DN.
        if (!StringUtils.isBlank(userIdAttribute) &&
                ldapObject.getAdditionalAttributes() != null &&
                ldapObject.getAdditionalAttributes().get(userIdAttribute) != null &&
                !ldapObject.getAdditionalAttributes().get(userIdAttribute).isEmpty() &&
                !StringUtils.isBlank(ldapObject.getAdditionalAttributes().get(userIdAttribute).get(0))) {
            userId = ldapObject.getAdditionalAttributes().get(userIdAttribute).get(0);
        } else {
            try {
                LdapName ldapName = new LdapName(ldapObject.getLdapObjectIdentifier().getDn());
                // LdapName lists RDNs right to left, so the last index is the leftmost one: for
                // "CN=Jane,OU=Staff,DC=ex,DC=com" this is CN=Jane and the id becomes "Jane", later
                // "JANE".
                userId = String.valueOf(ldapName.getRdn(ldapName.getRdns().size() - 1).getValue());
            } catch (InvalidNameException e) {
                // An unparsable DN stops indexing by throwing out of the exporter callback instead
                // of being logged and skipped.
                throw new RuntimeException("DN " + ldapObject.getLdapObjectIdentifier().getDn() + " is not a valid LdapName", e);
            }
        }
        userId = StringUtils.upperCase(userId);
        // Copies into fresh sets so null lists become empty and duplicates collapse.
        Set<String> memberOf = ldapObject.getMemberOf() != null ? Sets.newHashSet(ldapObject.getMemberOf()) : Sets.newHashSet();
        Set<String> members = ldapObject.getMembers() != null ? Sets.newHashSet(ldapObject.getMembers()) : Sets.newHashSet();

        String dn = ldapObject.getLdapObjectIdentifier().getDn();

        if (isUpdate && logger.isDebugEnabled()) {
            logger.debug("Changing ldapObject={}, type={}, samAccountName={}, memberOf={}, members={}, dn={}", ldapObject, type, userId, memberOf, members, dn);
        }

        // Every object gets the DN document; only USER and LDAP_GROUP also get the id-keyed
        // document.
        indexDnDocument(solrClient, type, userId, dn, ldapObject.getAdditionalAttributes());
        if (LdapTypeEnum.USER.equals(type)) {
            indexUserDocument(solrClient, ldapObject, type, userId, memberOf, members, dn);
        } else if (LdapTypeEnum.LDAP_GROUP.equals(type)) {
            indexUserDocument(solrClient, ldapObject, type, userId, memberOf, members, dn);
        }
    }

    private void indexDnDocument(CloudSolrClient solrClient, LdapTypeEnum type, String userId, String dn,
                                 Map<String, List<String>> additionalAttributes) {
        SolrInputDocument solrDoc = new SolrInputDocument();
        solrDoc.setField("_lw_data_source_s", datasourceId);
        solrDoc.setField("id", dn);
        solrDoc.setField("base_s", base);
        solrDoc.setField("type_s", type + "-dn");
        solrDoc.setField("_lw_batch_id_s", currentBatchId);

        // The DN document links the DN to the user id, so a lookup by either reaches the other.
        Set<String> inbound = Sets.newHashSet(dn, userId);
        Set<String> outbound = Sets.newHashSet(dn);

        // member attributes feed inbound, memberof attributes feed outbound, the rest become fields
        if (additionalAttributes != null) {
            for (Map.Entry<String, List<String>> entry : additionalAttributes.entrySet()) {
                // A key listed in both attribute lists counts as a member attribute, since that
                // list is checked first; groupMembersAttributes and memberofAttributes must be
                // non-null whenever attributes exist.
                if (groupMembersAttributes.contains(entry.getKey())) {
                    inbound.addAll(entry.getValue());
                } else if (memberofAttributes.contains(entry.getKey())) {
                    outbound.addAll(entry.getValue());
                } else {
                    solrDoc.setField(cleanFieldName(entry), entry.getValue());
                }
            }
        }

        solrDoc.setField("inbound_ss", inbound);
        solrDoc.setField("outbound_ss", outbound);

        try {
            // Send failures are logged and dropped, so the export continues without this document.
            addSolrDocument(solrClient, solrDoc);
        } catch (Exception e) {
            logger.error("Couldn't index to solr", e);
        }
    }

    private String cleanFieldName(Map.Entry<String, List<String>> entry) {
        // replaceChars deletes search characters that have no counterpart, so only '-' becomes '_'
        // and the rest vanish: "msDS-Account.Name" gives "msds_accountname_ss".
        return StringUtils.lowerCase(StringUtils.replaceChars(entry.getKey(),
                "-={}|:;'<>?,./~`!@#$%^&*() \"", "_")) + "_ss";
    }

    public void indexUserDocument(CloudSolrClient solrClient, LdapObject ldapObject, LdapTypeEnum type, String userId, Set<String> memberOf, Set<String> members, String dn) {
        SolrInputDocument solrDoc = new SolrInputDocument();
        // Keyed by the upper-cased user id, so a later object with the same id overwrites the
        // earlier document.
        solrDoc.setField("id", userId);

        if (StringUtils.isNotBlank(dn)) solrDoc.setField("dn_s", dn);

        solrDoc.setField("base_s", base);
        solrDoc.setField("_lw_data_source_s", datasourceId);

        solrDoc.setField("_lw_batch_id_s", currentBatchId);

        solrDoc.setField("type_s", type.toString());

        if (StringUtils.isNotBlank(ldapObject.getWhenChanged()))
            solrDoc.setField("when_changed_s", ldapObject.getWhenChanged());
        if (StringUtils.isNotBlank(ldapObject.getLdapObjectIdentifier().getUpn()))
            solrDoc.setField("upn_s", StringUtils.upperCase(ldapObject.getLdapObjectIdentifier().getUpn()));

        // inbound holds the member values plus the id itself; outbound holds the id, the groups it
        // belongs to and, for users only, "all-users".
        Set<String> inbound = Sets.newHashSet(members);
        inbound.add(userId);
        if (members != null) inbound.addAll(members);
        solrDoc.setField("inbound_ss", inbound);
        Set<String> outbound = Sets.newHashSet(userId);
        if (LdapTypeEnum.USER.equals(type)) outbound.add("all-users");
        if (memberOf != null && !memberOf.isEmpty()) outbound.addAll(memberOf);
        solrDoc.setField("outbound_ss", outbound);

        solrDoc.setField("_lw_batch_id_s", currentBatchId);

        try {
            addSolrDocument(solrClient, solrDoc);
        } catch (Exception e) {
            logger.error("Couldn't index to solr", e);
        }
    }

    public void incrementalExport(LdapExporter ldapExporter, CloudSolrClient solrClient, String lastCookie) throws Exception {
        // A subclass that returns true from supportsIncremental must also override this method, or
        // index fails with this exception.
        throw new NotImplementedException("Incremental updates are not supported for this LDAP connection");
    }

    private String getMostRecentChangedTimestamp(CloudSolrClient solrClient) {
        org.apache.solr.client.solrj.SolrQuery query = new org.apache.solr.client.solrj.SolrQuery();
        // Limited to documents of this base and data source that have a when_changed_s value.
        query.set("q", "(base_s:" + ClientUtils.escapeQueryChars(base) + ") AND (+when_changed_s:*) AND (_lw_data_source_s:" + ClientUtils.escapeQueryChars(datasourceId) + ")");
        query.set("rows", 1);/// we only need one
        // Sorting is on the string value, so the first row is the greatest string, which is the
        // newest time only when all values share one fixed-width format.
        query.setSort("when_changed_s", SolrQuery.ORDER.desc);
        try {
            QueryResponse qr = solrClient.query(query);
            if (qr.getResults().isEmpty()) {
                return null;
            } else {
                return (String) qr.getResults().get(0).getFieldValue("when_changed_s");
            }
        } catch (SolrServerException | IOException e) {
            // Returns null after a Solr or I/O error, which index treats like having no timestamp.
            logger.error("Solr may have died while getting last cookie.", e);
        }
        return null;
    }

    private void fullExport(LdapExporter ldapExporter, CloudSolrClient solrClient, boolean skipUsers, boolean skipGroups) throws Exception {
        logger.info("Starting full export");
        // Users are exported before groups; each callback bumps the shared counter and then
        // indexes the object.
        if (!skipUsers) {
            ldapExporter.exportUsers((LdapObject ldapObject) -> {
                logger.info("Indexing user {}: netbios={}, samAccountName={}", LdapExporter.exportStats.usersCreatedOrUpdated
                        .incrementAndGet(), ldapObject.getLdapObjectIdentifier().getNetbiosDomain(), ldapObject.getLdapObjectIdentifier().getSamAccountName());
                indexObject(solrClient, ldapObject, LdapTypeEnum.USER, false);

            });
            logger.info("Done exporting users to solr");
        }

        if (!skipGroups) {
            ldapExporter.exportGroups((LdapObject ldapObject) -> {
                logger.info("Indexing group {}: netbios={}, samAccountName={}", LdapExporter.exportStats.groupsCreatedOrUpdated
                        .incrementAndGet(), ldapObject.getLdapObjectIdentifier().getNetbiosDomain(), ldapObject.getLdapObjectIdentifier().getSamAccountName());
                indexObject(solrClient, ldapObject, LdapTypeEnum.LDAP_GROUP, false);
            });
            logger.info("Done exporting groups to solr");
        }
    }

    /**
     * synchronized keeps the add, the size check and the list swap together for concurrent
     * callers.
     */
    protected synchronized void addSolrDocument(CloudSolrClient solrClient, SolrInputDocument doc) throws IOException, SolrServerException {
        batch.add(doc);
        // At 5000 queued documents the whole list is sent and replaced, so memory stays bounded by
        // one batch.
        if (batch.size() >= UPDATE_BATCH_SIZE) {
            submitBatch(solrClient);
            batch = Lists.newArrayList();
        }
    }

    /**
     * Sends the current list without clearing it; index calls this once after an export to flush
     * the remainder below the batch size.
     */
    protected void submitBatch(CloudSolrClient solrClient) throws SolrServerException, IOException {
        if (!batch.isEmpty()) {
            solrClient.add(batch, aclCommitAfter);
        }
    }

    /**
     * Subclasses that can read changes since a timestamp override this to route index to
     * incrementalExport.
     */
    protected boolean supportsIncremental() {
        return false;
    }
}
