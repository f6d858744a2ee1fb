package com.ixsadex.connectors.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.ClassicJobs;
import com.ixsadex.connectors.anda.AndaUtils;
import com.ixsadex.connectors.ldap.type.LdapType;
import com.ixsadex.stubs.ldap.DirectoryServer;
import com.ixsadex.stubs.solr.SolrCloud;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LDAP ACLs connector run by the classic example host against the directory and SolrCloud stand-ins.
 */
class LdapConnectorTest {

  private static SolrCloud solr;
  private static DirectoryServer directory;
  private static Injector injector;

  @BeforeAll
  static void start() throws Exception {
    solr = SolrCloud.start();
    directory = DirectoryServer.start();
    // Set before the injector is created, and that injector is shared by all host runs.
    System.setProperty(SolrClientFactory.ZK_CONNECT, solr.zkHost() + solr.zkChroot());
    injector = Guice.createInjector();
    AndaUtils.setInjector(injector);
  }

  @AfterAll
  static void stop() throws Exception {
    injector.getInstance(SolrClientFactory.class).close();
    directory.close();
    solr.close();
  }

  @Test
  void registersTheTypeAndSuggestsAnLdapLink() throws Exception {
    String out = host(0, "register", LdapType.class.getName(), "dc.corp.example.com");
    assertTrue(out.contains("\"type\":\"ad-acls-connector\"") && out.contains("\"title\":\"LDAP ACLs\""), out);
    assertTrue(out.contains("\"canHandleInput\":false") && out.contains("\"startLinks\":[\"ldap://dc.corp.example.com\"]"), out);
  }

  @Test
  void fetchExportsTheDirectoryIntoTheAclCollection() throws Exception {
    String out = host(0, "fetch", LdapType.class.getName(), dataSource("ldap1", Map.of()));
    assertTrue(out.contains("Ldap URL indexed successfully."), out);
    Set<String> ids = solr.client().query("acl", new SolrQuery("_lw_data_source_s:ldap1").setRows(100)).getResults()
        .stream().map(d -> (String) d.getFieldValue("id")).collect(Collectors.toSet());
    assertTrue(ids.containsAll(List.of("CORP\\ALICE", "ALICE@CORP.EXAMPLE.COM", "CORP\\ENGINEERING")), ids.toString());
  }

  @Test
  void resetRemovesTheDataSourcesAclDocumentsOnly() throws Exception {
    solr.createCollection("acl_reset");
    for (String[] doc : new String[][] {{"a", "ldap2"}, {"b", "other"}}) {
      SolrInputDocument document = new SolrInputDocument("id", doc[0]);
      document.addField("_lw_data_source_s", doc[1]);
      solr.client().add("acl_reset", document);
    }
    solr.client().commit("acl_reset");
    // "f.acl_collection" aims the reset at acl_reset, where the ldap2 document must go and the
    // other source's must stay.
    host(0, "reset", LdapType.class.getName(), dataSource("ldap2", Map.of("f.acl_collection", "acl_reset")), LdapConnector.class.getName());
    assertEquals(List.of("b"), solr.client().query("acl_reset", new SolrQuery("*:*")).getResults().stream()
        .map(d -> d.getFieldValue("id")).collect(Collectors.toList()));
    // A data source whose ACL collection does not exist resets too.
    host(0, "reset", LdapType.class.getName(), dataSource("ldap3", Map.of("f.acl_collection", "none")), LdapConnector.class.getName());
  }

  @Test
  void validationRefusesBothUserIndexesOff() throws Exception {
    // Turning off index_upn alone still validates; with index_samaccountname also off, validation
    // must exit 1 with the message below.
    host(0, "validate", LdapType.class.getName(), dataSource("ldap4", Map.of("f.index_upn", false)));
    String out = host(1, "validate", LdapType.class.getName(),
        dataSource("ldap4", Map.of("f.index_upn", false, "f.index_samaccountname", false)));
    assertTrue(out.contains("index_upn: You must index a user entry"), out);
  }

  private static String dataSource(String id, Map<String, Object> properties) throws Exception {
    return ClassicJobs.dataSource("/ldap-acls.json", id, "ldap://127.0.0.1:" + directory.port(), properties);
  }

  /**
   * Runs a host command with the shared injector and asserts its exit code.
   */
  private static String host(int exitCode, String... args) throws Exception {
    return ClassicJobs.host(injector, exitCode, args);
  }
}
