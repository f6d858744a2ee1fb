/*
 * Chooses at run time between the SolrJ API compiled against and reflective Solr 9 fallbacks. Each
 * method first tries the direct call. If the thrown error's message names a method that the direct
 * path uses, it retries through CloudSolrClientSolr9 or ZkStateReaderSolr9, and it rethrows any
 * other error unchanged.
 */
package com.ixsadex.fusion.connector.solr.compat;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.common.cloud.ZkStateReader;

public class SolrCompatibility {

    public static CloudSolrClient createSolrClient(int connectTimeout, int socketTimeout, List<String> solrZkHosts, String solrZkChroot) {
        // Catching Throwable lets linkage errors such as NoSuchMethodError, and not only
        // exceptions, trigger the fallback.
        try {
            CloudSolrClient client = new CloudSolrClient.Builder(solrZkHosts, getZkChroot(solrZkChroot))
                    .withConnectionTimeout(connectTimeout)
                    .withSocketTimeout(socketTimeout).build();
            return client;
        } catch (Throwable exception) {
            // The match is on message text only, so a throwable whose message names none of the
            // three methods is rethrown below.
            if (StringUtils.contains(exception.getMessage(), "withConnectionTimeout") ||
                    StringUtils.contains(exception.getMessage(), "withSocketTimeout") ||
                    StringUtils.contains(exception.getMessage(), "CloudSolrClient$Builder.build")) {
                return new CloudSolrClientSolr9().createLegacySolrClientSolr9(connectTimeout, socketTimeout, solrZkHosts, getZkChroot(solrZkChroot));
            }
            throw exception;
        }

    }

    public static DocCollection getCollectionLive(CloudSolrClient solrClient, String collectionName) {
        try {
            return ZkStateReader.getCollectionLive(solrClient.getZkStateReader(), collectionName);

        } catch (Throwable e) {
            if (StringUtils.contains(e.getMessage(), "getZkStateReader")) {
                // A new reflective reader is built on each fallback call, and nothing is cached
                // between lookups.
                return new ZkStateReaderSolr9(solrClient).getCollection(collectionName);
            }
            throw e;
        }
    }

    /**
     * Blank input such as null or spaces gives Optional.empty(), while "/solr" gives
     * Optional.of("/solr").
     */
    private static Optional<String> getZkChroot(String zkChroot) {
        if (StringUtils.isNotBlank(zkChroot)) {
            return Optional.of(zkChroot);
        }
        return Optional.empty();
    }

}
