/*
 * Reads live collection state through ZkStateReader by reflection, for clients that lack a direct
 * getZkStateReader method. The constructor loads the two classes and gets a reader from the client
 * through the static from method. getCollection then calls getCollectionLive on that stored
 * reader.
 */
package com.ixsadex.fusion.connector.solr.compat;

import com.ixsadex.fusion.connector.error.ConnectorException;

import java.lang.reflect.Method;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.cloud.DocCollection;

public class ZkStateReaderSolr9 {

    private final Class cloudSolrClientClassLoad;
    private final Class zkStateReaderClassLoad;
    private final Object zkStateReader;

    public ZkStateReaderSolr9(CloudSolrClient solrClient) {
        ClassLoader classLoader = getClass().getClassLoader();
        try {
            zkStateReaderClassLoad = classLoader.loadClass("org.apache.solr.common.cloud.ZkStateReader");
            cloudSolrClientClassLoad = classLoader.loadClass("org.apache.solr.client.solrj.impl.CloudSolrClient");
            // Runs only after both classes have loaded, because createZkStateReader needs them to
            // find from(CloudSolrClient).
            this.zkStateReader = createZkStateReader(solrClient);
        } catch (Exception e) {
            throw new ConnectorException("Error loading Solr9 classes", e);
        }
    }

    public DocCollection getCollection(String collectionName) {
        try {
            Method methodGetCollectionLive = zkStateReaderClassLoad.getMethod("getCollectionLive", String.class);
            Object docCollection = methodGetCollectionLive.invoke(zkStateReader, collectionName);
            return (DocCollection) docCollection;
        } catch (Exception e) {
            // Failures, including ones thrown by getCollectionLive itself, are wrapped in
            // ConnectorException.
            throw new ConnectorException("Error loading getCollection classes", e);
        }
    }

    private Object createZkStateReader(CloudSolrClient solrClient) throws Exception {
        Method from = zkStateReaderClassLoad.getMethod("from", cloudSolrClientClassLoad);
        // Passes a null target because from is static.
        return from.invoke(null, solrClient);
    }
}
