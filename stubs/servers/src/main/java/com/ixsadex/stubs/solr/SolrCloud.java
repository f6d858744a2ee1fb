// Stands in for the platform's SolrCloud: Solr 8.11.2's MiniSolrCloudCluster (solr-test-framework)
// with one Solr node and its ZooKeeper on loopback, chroot /solr, and the config set of the
// resources solr/conf uploaded as "conf".
package com.ixsadex.stubs.solr;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;

public class SolrCloud implements AutoCloseable {

  public static final String CHROOT = "/solr";
  public static final String CONFIG_SET = "conf";

  private final Path baseDir;
  private final MiniSolrCloudCluster cluster;

  /**
   * Starts ZooKeeper on the given port (0 = a free one) and one Solr node, under a new temporary
   * folder.
   */
  public SolrCloud(int zkPort) throws Exception {
    baseDir = Files.createTempDirectory("solrcloud");
    ZkTestServer zkServer = new ZkTestServer(baseDir.resolve("zookeeper"), zkPort);
    zkServer.run();
    cluster = new MiniSolrCloudCluster(1, baseDir, MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML,
        JettyConfig.builder().build(), zkServer);
    Path conf = Files.createDirectories(baseDir.resolve(CONFIG_SET));
    for (String file : new String[] {"solrconfig.xml", "schema.xml"}) {
      try (InputStream in = SolrCloud.class.getResourceAsStream("/solr/conf/" + file)) {
        Files.copy(in, conf.resolve(file));
      }
    }
    cluster.uploadConfigSet(conf, CONFIG_SET);
  }

  public static SolrCloud start() throws Exception {
    return new SolrCloud(0);
  }

  /**
   * ZooKeeper's host:port, without the chroot.
   */
  public String zkHost() {
    return cluster.getZkServer().getZkHost();
  }

  public String zkChroot() {
    return CHROOT;
  }

  /**
   * Creates a collection of one shard on the config set and waits until it is active.
   */
  public void createCollection(String name) throws Exception {
    CollectionAdminRequest.createCollection(name, CONFIG_SET, 1, 1).process(cluster.getSolrClient());
    cluster.waitForActiveCollection(name, 1, 1);
  }

  /**
   * A client of the cluster, closed with it.
   */
  public CloudSolrClient client() {
    return cluster.getSolrClient();
  }

  @Override
  public void close() throws Exception {
    cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  /**
   * Arguments: [zkPort [collection...]]; runs until killed.
   */
  public static void main(String[] args) throws Exception {
    SolrCloud solrCloud = new SolrCloud(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    for (int i = 1; i < args.length; i++) {
      solrCloud.createCollection(args[i]);
    }
    System.out.printf("SolrCloud: zkHost %s, chroot %s, Solr %s%n", solrCloud.zkHost(), CHROOT,
        solrCloud.cluster.getJettySolrRunner(0).getBaseUrl());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        solrCloud.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }));
    Thread.currentThread().join();
  }
}
