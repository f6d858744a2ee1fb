package com.ixsadex.fusion.connector.zk;

/**
 * Where the host's ZooKeeper and admin API are, from the system properties the host sets:
 * {@code com.ixsadex.apollo.solr.zk.connect} ("host1:2181,host2:2181/chroot") and
 * {@code com.ixsadex.apollo.admin.endpoint} ("host:port").
 */
public class ZkUtil {

  public static final String ZK_CONNECT_PROPERTY = "com.ixsadex.apollo.solr.zk.connect";

  public static final String ADMIN_ENDPOINT_PROPERTY = "com.ixsadex.apollo.admin.endpoint";

  /**
   * The ZooKeeper hosts without the chroot; null when the property is not set.
   */
  public static String getZkHostsString() {
    String zkConnect = System.getProperty(ZK_CONNECT_PROPERTY);
    return zkConnect == null || zkConnect.indexOf('/') < 0 ? zkConnect : zkConnect.substring(0, zkConnect.indexOf('/'));
  }

  /**
   * The chroot, starting with "/"; null when there is none.
   */
  public static String getZkChrootString() {
    String zkConnect = System.getProperty(ZK_CONNECT_PROPERTY);
    return zkConnect == null || zkConnect.indexOf('/') < 0 ? null : zkConnect.substring(zkConnect.indexOf('/'));
  }

  public static String getAdminEndpoint() {
    return System.getProperty(ADMIN_ENDPOINT_PROPERTY);
  }
}
