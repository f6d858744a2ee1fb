/*
 * Extends the base connector so that resetting a datasource also deletes that datasource's entries
 * from its ACL sidecar Solr collection before the base reset runs. The sidecar collection's name
 * comes from the datasource's "f.acl_collection" property.
 */
package com.ixsadex.connectors.ldap;

import com.google.common.base.Strings;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.anda.AndaConnector;
import com.ixsadex.connectors.models.DataSource;

import java.util.Map;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConnector extends AndaConnector {

    private static final Logger logger = LoggerFactory.getLogger(LdapConnector.class);

    @Inject
    public LdapConnector(SolrClientFactory solrClientFactory) {
        super(solrClientFactory);
    }

    /**
     * The sidecar is cleared before super.reset; an IllegalArgumentException whose message does
     * not end in "<collection> not found" is rethrown, so the base reset is skipped in that case.
     */
    @Override
    public void reset(String datasourceId) throws Exception {
        DataSource ds = this.getDataSource(datasourceId);
        String aclCollectionName = getCollectionName(ds);
        try {
            // Remove this datasource's entries from the ACL collection; a missing collection is ignored
            SolrClient solrClient = solrClientFactory.getSolrServer(aclCollectionName);
            // The query is "_lw_data_source_s:<id>"; for id "ldap1" it becomes
            // "_lw_data_source_s:ldap1", with the id inserted as is.
            solrClient.deleteByQuery(String.format("%s:%s", "_lw_data_source_s", datasourceId));
            solrClient.commit(aclCollectionName);
            logger.info("Successfully cleared {} from sidecar collection {}.", datasourceId, aclCollectionName);
        } catch (IllegalArgumentException e) {
            if (!e.getMessage().endsWith(aclCollectionName + " not found")) {
                throw e;
            }
        }
        super.reset(datasourceId);
    }

    /**
     * A missing or whitespace-only value falls back to "acl". Any other value is returned
     * untrimmed, so " myacl " stays " myacl ".
     */
    public String getCollectionName(DataSource ds) {
        Map<String, Object> properties = ds.getProperties();
        String aclCollection = (String) properties.get("f.acl_collection");
        if (aclCollection == null) {
            return "acl";
        }
        if (Strings.isNullOrEmpty(aclCollection.trim())) {
            return "acl";
        }
        return aclCollection;
    }
}
