/*
 * Copies the groups that the Microsoft Graph client returns for one tenant into a Solr collection
 * as AZURE_GROUP documents. index() opens a SolrCloud client from the ZooKeeper settings and
 * builds a Graph delegate that fetches its OAuth token once. It then walks the group iterator and
 * turns each group into a document, sending documents in batches through submitBatch. Every
 * document carries a fresh batch id, which is then handed to SolrIndexerUtil along with the data
 * source id, and a final commit follows. Any failure is logged and ends the JVM with status 1.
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

public class AzureGroupIndexer
{
  private static final Logger logger = LoggerFactory.getLogger(AzureGroupIndexer.class);
  /**
   * Documents are held in memory until this many have built up, so 1,234 groups go out as 500, 500
   * and a final 234.
   */
  public static final int BATCH_SIZE = 500;
  /**
   * This Graph field is read from each group, and a non-blank value is added to the group's
   * inbound_ss set.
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
  private int commitAfterMs;
  /**
   * Both timeouts are in milliseconds and have no setter, so every run uses 10 s to connect and 60
   * s per socket read.
   */
  private int connectionTimeout = 10000;
  private int socketTimeout = 60000;


  public AzureGroupIndexer(
    LdapExporter ldapExporter,
    String tenantId,
    String clientId,
    String clientSecret,
    String zkHostsString,
    String zkChroot,
    String solrCollection,
    int commitAfterMs,
    String datasourceId)
  {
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

  public void index()
  {
    // The try-with-resources closes the Solr client before the catch below runs, on success and on
    // failure alike.
    try (CloudSolrClient solrClient = new CloudSolrClient.Builder().withZkHost(zkHostsString).withZkChroot(zkChroot)
      .withConnectionTimeout(connectionTimeout)
      .withSocketTimeout(socketTimeout).build()) {

      logger.info("Indexing groups from Azure AD tenant {}", tenantId);

      solrClient.setDefaultCollection(solrCollection);

      // A new random id is made for each run, and every document written now carries it in
      // _lw_batch_id_s. The clean-up call after the loop receives it together with datasourceId.
      String currentBatchId = UUID.randomUUID().toString();

      DefaultMsGraphClientFactory factory = new DefaultMsGraphClientFactory();
      OAuthTokenClient authTokenClient = new DefaultOAuthTokenClient();
      try {

        // The token lambda turns any exception into an OAuthResponse instead of throwing, so a
        // failed login does not stop the delegate from being built.
        DefaultMsGraphDelegate delegate = new DefaultMsGraphDelegate(tenantId,
          clientId, clientSecret, authTokenClient, factory,
          () -> AzureGraphFailsafeRetryer.DEFAULT, () -> {

          String loginURL = String.format(MsGraphConstants.OAUTH_TOKEN_URL, tenantId);

          Map<String, String> params = MsGraphUtils
            .buildAccessTokenHeader(clientId, clientSecret);

          try {
            return new OAuthResponse(authTokenClient.getAccessToken(loginURL, params));
          } catch (Exception exception) {
            return new OAuthResponse(exception);
          }
        });

        MsGraphClient msGraphClient = new DefaultMsGraphClient<>(delegate);
        Iterator<MsGraphGroup> groups = msGraphClient.getGroups();
        Collection<SolrInputDocument> batch = Lists.newArrayList();

        while (groups.hasNext()) {
          MsGraphGroup msGraphGroup = groups.next();
          String onPremSid = msGraphGroup.getField(ON_PREMISES_SECURITY_IDENTIFIER, String.class);
          // This shared counter from LdapExporter is bumped before the document is built, so it
          // counts groups read, not documents committed.
          logger.info("Indexing azure AD group. Count={}. Group={}", LdapExporter.getExportStats().getAzureGroupsIndexed().incrementAndGet(), msGraphGroup);
          SolrInputDocument doc = new SolrInputDocument();
          // The upper-cased id is reused for id, inbound_ss and outbound_ss, so all three hold the
          // same form of the group id.
          String msGraphGroupIdUpperCased = StringUtils.upperCase(msGraphGroup.getId());
          doc.setField("id", msGraphGroupIdUpperCased);
          doc.setField("_lw_data_source_s", datasourceId);
          doc.setField("type_s", LdapTypeEnum.AZURE_GROUP.toString());
          doc.setField("_lw_batch_id_s", currentBatchId);

          // the on-premises SID, when present, is added to inbound_ss as well
          Set<String> inbound = Sets.newHashSet();
          // A hash set is used, so a SID equal to the upper-cased id leaves one entry. A null,
          // empty or whitespace SID is left out.
          inbound.add(msGraphGroupIdUpperCased);
          if (StringUtils.isNotBlank(onPremSid)) {
            inbound.add(onPremSid);
          }
          doc.setField("inbound_ss", inbound);

          Set<String> outbound = Sets.newHashSet();
          outbound.add(msGraphGroupIdUpperCased);
          doc.setField("outbound_ss", outbound);

          batch.add(doc);

          if (batch.size() >= BATCH_SIZE) {
            submitBatch(solrClient, batch);
          }

        }
        // This sends whatever remains; if the group count was zero or an exact multiple of 500,
        // the list is empty and nothing is sent.
        submitBatch(solrClient, batch);
        SolrIndexerUtil.deleteRecordsFromPreviousExport(solrClient, datasourceId, currentBatchId, Arrays.asList(
          LdapTypeEnum.AZURE_GROUP), commitAfterMs);

      } finally {
        // This runs whether iteration succeeded or threw, and it stops the token client directly;
        // the delegate's stop() is never called.
        authTokenClient.stop();
      }

      // commit the added documents and the deletes above
      solrClient.commit(solrCollection);

    } catch (Exception ex) {
      logger.error("Failed to index azure AD groups", ex);
      // This ends the whole JVM with status 1, so callers of index() never see the exception.
      System.exit(1);
    }
  }

  /**
   * An empty list is skipped. Otherwise every document is added with commitAfterMs as Solr's
   * commit-within time, and the caller's list is then emptied in place so index() can refill it
   * for the next batch.
   */
  private void submitBatch(CloudSolrClient solrClient, Collection<SolrInputDocument> batch)
    throws IOException, SolrServerException
  {

    if (!batch.isEmpty()) {
      solrClient.add(batch, commitAfterMs);
      batch.clear();
    }

  }
}
