/*
 * Reads every group from an Azure AD tenant through a Microsoft Graph client and writes one Solr
 * document per group into a collection reached through ZooKeeper. Each run tags its documents with
 * a fresh random batch id and sends them in batches of up to BATCH_SIZE. It then deletes documents
 * of this type and datasource that carry an older batch id, and commits. Any failure is logged and
 * ends the JVM with status 1.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter.azure;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.ldapcomponent.exporter.LdapExporter;
import com.ixsadex.fusion.connector.ldapcomponent.exporter.LdapTypeEnum;
import com.ixsadex.fusion.connector.ldapcomponent.exporter.SolrIndexerUtil;
import com.ixsadex.fusion.connector.msgraph.client.DefaultMsGraphClient;
import com.ixsadex.fusion.connector.msgraph.client.MsGraphClient;
import com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants;
import com.ixsadex.fusion.connector.msgraph.delegate.DefaultMsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.DefaultMsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroup;
import com.ixsadex.fusion.connector.msgraph.oauth.DefaultOAuthTokenClient;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthResponse;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthTokenClient;
import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureGroupIndexer {
  private static final Logger logger = LoggerFactory.getLogger(AzureGroupIndexer.class);

  /**
   * Number of documents buffered in memory before they are sent to Solr in one add request.
   */
  public static final int BATCH_SIZE = 500;
  /**
   * Graph field that holds the on-premises SID; when present it becomes an extra inbound value.
   */
  public static final String ON_PREMISES_SECURITY_IDENTIFIER = "onPremisesSecurityIdentifier";

  private LdapExporter ldapExporter;

  private String tenantId;
  private String clientId;
  private String clientSecret;
  private String zkHostsString;
  private String zkChroot;

  private String solrCollection;
  private String datasourceId;

  /**
   * Passed as commitWithin on each add request and to the stale-record delete.
   */
  private int commitAfterMs;

  /**
   * Timeouts are in milliseconds and are applied to the Solr client built in index.
   */
  private int connectionTimeout = 10000;
  private int socketTimeout = 60000;

  public AzureGroupIndexer(LdapExporter ldapExporter, String tenantId, String clientId, String clientSecret, String zkHostsString, String zkChroot, String solrCollection, int commitAfterMs, String datasourceId) {
    this.ldapExporter = ldapExporter;
    this.tenantId = tenantId;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.zkHostsString = zkHostsString;
    this.zkChroot = zkChroot;
    this.solrCollection = solrCollection;
    this.commitAfterMs = commitAfterMs;
    this.datasourceId = datasourceId;
  }

  public void index() {
    // The client is closed when this block ends, even on failure, before the catch calls
    // System.exit.
    try (CloudSolrClient solrClient = new CloudSolrClient.Builder()
        .withZkHost(zkHostsString)
        .withZkChroot(zkChroot)
        .withConnectionTimeout(connectionTimeout)
        .withSocketTimeout(socketTimeout)
        .build()) {

      logger.info("Indexing groups from Azure AD tenant {}", tenantId);
      solrClient.setDefaultCollection(solrCollection);

      // A new id per run; the delete step keeps only documents carrying this id.
      String currentBatchId = UUID.randomUUID().toString();

      DefaultMsGraphClientFactory factory = new DefaultMsGraphClientFactory();
      OAuthTokenClient authTokenClient = new DefaultOAuthTokenClient();

      try {
        DefaultMsGraphDelegate delegate = new DefaultMsGraphDelegate(
            tenantId,
            clientId,
            clientSecret,
            authTokenClient,
            factory,
            () -> AzureGraphFailsafeRetryer.DEFAULT,
            () -> {
              String loginURL = String.format(MsGraphConstants.OAUTH_TOKEN_URL, tenantId);
              Map<String, String> params = MsGraphUtils.buildAccessTokenHeader(clientId, clientSecret);
              // A failed token request is caught and returned inside the OAuthResponse instead of
              // being thrown from this supplier.
              try {
                return new OAuthResponse(authTokenClient.getAccessToken(loginURL, params));
              } catch (Exception exception) {
                return new OAuthResponse(exception);
              }
            }
        );

        MsGraphClient msGraphClient = new DefaultMsGraphClient(delegate);
        Iterator<MsGraphGroup> groups = msGraphClient.getGroups();
        Collection<SolrInputDocument> batch = Lists.newArrayList();
        while (groups.hasNext()) {
          MsGraphGroup msGraphGroup = groups.next();
          String onPremSid = msGraphGroup.getField(ON_PREMISES_SECURITY_IDENTIFIER, String.class);
          // The counter in the shared export stats is incremented once per group, before its
          // document is built.
          logger.info("Indexing azure AD group. Count={}. Group={}", LdapExporter.getExportStats().getAzureGroupsIndexed().incrementAndGet(), msGraphGroup);
          SolrInputDocument doc = new SolrInputDocument();

          // The upper-cased id serves as the document id and as the only outbound value, so all
          // three match.
          String msGraphGroupIdUpperCased = StringUtils.upperCase(msGraphGroup.getId());
          doc.setField("id", msGraphGroupIdUpperCased);
          doc.setField("_lw_data_source_s", datasourceId);
          doc.setField("type_s", LdapTypeEnum.AZURE_GROUP.toString());
          doc.setField("_lw_batch_id_s", currentBatchId);
          Set<String> inbound = Sets.newHashSet();
          inbound.add(msGraphGroupIdUpperCased);
          // With a non-blank SID the inbound set holds two values; otherwise it holds only the
          // group id.
          if (StringUtils.isNotBlank(onPremSid)) {
            inbound.add(onPremSid);
          }

          doc.setField("inbound_ss", inbound);
          Set<String> outbound = Sets.newHashSet();
          outbound.add(msGraphGroupIdUpperCased);
          doc.setField("outbound_ss", outbound);

          batch.add(doc);
          // submitBatch clears the list after sending, so the buffer fills from empty again; for
          // example, 1,200 groups go out as 500, 500 and then 200.
          if (batch.size() >= BATCH_SIZE) {
            submitBatch(solrClient, batch);
          }
        }

        // Sends the remainder; with zero groups nothing is sent, but the delete below still runs.
        submitBatch(solrClient, batch);
        // Groups not tagged with this run's batch id are stale and get removed
        SolrIndexerUtil.deleteRecordsFromPreviousExport(solrClient, datasourceId, currentBatchId, Arrays.asList(LdapTypeEnum.AZURE_GROUP), commitAfterMs);
      } finally {
        // Stops the token client whether group iteration finished or threw.
        authTokenClient.stop();
      }

      // Runs only if the indexing and delete steps above completed without an exception.
      solrClient.commit(solrCollection);
    } catch (Exception ex) {
      logger.error("Failed to index azure AD groups", ex);
      // Ends the process, so callers never get an exception back from index.
      System.exit(1);
    }
  }

  private void submitBatch(CloudSolrClient solrClient, Collection<SolrInputDocument> batch) throws IOException, SolrServerException {
    // Skips the request when the list is empty, for example when the final flush follows a full
    // batch.
    if (!batch.isEmpty()) {
      solrClient.add(batch, commitAfterMs);
      // Runs only after a successful add; if add throws, the exception goes up to index.
      batch.clear();
    }
  }
}
