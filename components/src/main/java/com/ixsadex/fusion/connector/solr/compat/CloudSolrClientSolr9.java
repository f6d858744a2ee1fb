/*
 * Builds a CloudSolrClient through the Solr 9 legacy builder, which this class reaches only by
 * reflection and so needs no compile-time link to it. The constructor loads the builder class
 * once. Each create call then constructs a builder from the ZooKeeper hosts and the optional
 * chroot, applies both timeouts and builds the client.
 */
package com.ixsadex.fusion.connector.solr.compat;

import com.ixsadex.fusion.connector.error.ConnectorException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import org.apache.solr.client.solrj.impl.CloudSolrClient;

public class CloudSolrClientSolr9 {

    private final Class cloudLegacySolrClientBuilder;

    public CloudSolrClientSolr9() {
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            // A missing class makes the constructor throw ConnectorException, so an instance
            // exists only when the legacy builder is on the classpath.
            cloudLegacySolrClientBuilder = classLoader.loadClass("org.apache.solr.client.solrj.impl.CloudLegacySolrClient$Builder");
        } catch (ClassNotFoundException e) {
            throw new ConnectorException("Error loading solr9 classes", e);
        }
    }

    @SuppressWarnings("unchecked")
    public CloudSolrClient createLegacySolrClientSolr9(int connectionTimeout, int socketTimeout, List<String> solrZkHosts, Optional<String> optionalZkRoot) {
        try {
            Object instance = cloudLegacySolrClientBuilder.getConstructor(List.class, Optional.class).newInstance(solrZkHosts, optionalZkRoot);

            Method withSocketTimeout = cloudLegacySolrClientBuilder.getMethod("withSocketTimeout", int.class);
            // The setters' return values are discarded, so this relies on each setter changing the
            // builder it is invoked on.
            withSocketTimeout.invoke(instance, socketTimeout);

            Method withConnectionTimeout = cloudLegacySolrClientBuilder.getMethod("withConnectionTimeout", int.class);
            withConnectionTimeout.invoke(instance, connectionTimeout);

            Method builderMethod = cloudLegacySolrClientBuilder.getMethod("build");
            Object response = builderMethod.invoke(instance);
            return (CloudSolrClient) response;
        } catch (Exception e) {
            // Any reflective failure, including one thrown inside build, comes out as
            // ConnectorException with the cause kept.
            throw new ConnectorException("Error when creating SolrClient for Solr9", e);
        }
    }
}
