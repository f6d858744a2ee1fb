package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.ClassicJobs;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.anda.type.SharepointAndaType;
import com.ixsadex.connectors.anda.type.SharepointOnlineAndaType;
import com.ixsadex.stubs.sharepoint.SharepointStandIn;
import com.ixsadex.stubs.solr.SolrCloud;


import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The classic SharePoint and SharePoint Online connectors run by the classic example host against the SharePoint
 * stand-in (on-premises over HTTP with NTLM; Online over HTTPS with its sign-in, on the port the build reserved,
 * which the build also gives the exporter JVMs as their login host) and the SolrCloud stand-in.
 */
class SharepointConnectorTest {

  /**
   * Type class names, passed to the host as its type argument.
   */
  private static final String SP = SharepointAndaType.class.getName();
  private static final String SPO = SharepointOnlineAndaType.class.getName();
  private static SolrCloud solr;
  private static SharepointStandIn sharepoint;
  private static SharepointStandIn online;
  private static Path changes;
  private static Injector injector;

  @BeforeAll
  static void start() throws Exception {
    solr = SolrCloud.start();
    solr.createCollection("sp1");
    Path dir = Files.createTempDirectory("sharepoint");
    changes = dir.resolve("changes.json");
    try (InputStream site = SharepointStandIn.class.getResourceAsStream("/sharepoint/site.json")) {
      Files.copy(site, dir.resolve("site.json"));
    }
    sharepoint = new SharepointStandIn(0, dir.resolve("site.json"), changes);
    System.setProperty("sharepoint.keystore", Paths.get(SharepointConnectorTest.class.getResource("/sharepoint-online.p12").toURI()).toString());
    System.setProperty("sharepoint.keystore.password", "changeit");
    online = new SharepointStandIn(Integer.getInteger("sharepoint.online.port"), dir.resolve("site.json"), null);
    System.clearProperty("sharepoint.keystore");
    // The ZooKeeper address with chroot is set before the injector exists, and that one injector
    // serves every host run.
    System.setProperty(SolrClientFactory.ZK_CONNECT, solr.zkHost() + solr.zkChroot());
    injector = Guice.createInjector();
    AndaUtils.setInjector(injector);
  }

  @AfterAll
  static void stop() throws Exception {
    injector.getInstance(SolrClientFactory.class).close();
    sharepoint.close();
    online.close();
    solr.close();
  }

  @Test
  void registersBothTypes() throws Exception {
    String input = "https://contoso.sharepoint.com/sites/team";
    // Same input for both: the on-premises type must report it cannot handle it, and the Online
    // type that it can.
    String out = host(0, "register", SP, input);
    assertTrue(out.contains("\"type\":\"sharepoint-optimized\"") && out.contains("\"canHandleInput\":false"), out);
    out = host(0, "register", SPO, input);
    assertTrue(out.contains("\"type\":\"sharepoint.online-optimized\"") && out.contains("\"canHandleInput\":true"), out);
  }

  @Test
  void fetchExportsThenFetchesEachItemAndThenTheChanges() throws Exception {
    String dataSource = dataSource("sp1", sharepoint.url(), Map.of());
    String out = host(0, "fetch", SP, dataSource);
    assertTrue(out.contains("\"text\":\"Quarter one figures\"") && out.contains("/Lists/Tasks/Attachments/1/notes.txt"), out);
    // Commits acl first so the ACL documents this fetch wrote for sp1 are visible to the query.
    solr.client().commit("acl");
    assertFalse(solr.client().query("acl", new SolrQuery("_lw_data_source_s:sp1")).getResults().isEmpty());
    // Files.copy without options throws if changes.json exists, so this runs once per start; the
    // second fetch reads it and must print a bulk delete by list guid and the renamed site text.
    Files.copy(SharepointStandIn.class.getResourceAsStream("/sharepoint/changes.json"), changes);
    out = host(0, "fetch", SP, dataSource);
    assertTrue(out.contains(";;_LW_BULK_DELETE\"") && out.contains("\"deleteByField\":\"_lw_sharepoint_list_guid_s\"")
        && out.contains("\"text\":\"Welcome to the renamed team site\""), out);
    // After the incremental fetch, no document with that list guid may remain in sp1.
    assertTrue(solr.client().query("sp1", new SolrQuery("_lw_sharepoint_list_guid_s:\"1a000000-0000-4000-8000-000000000002\""))
        .getResults().isEmpty());
  }

  @Test
  void validationRefusesAStartLinkWithoutASiteCollection() throws Exception {
    // putAll runs after the helper sets its single start link, so this list replaces it: a second
    // link to /sites/archive passes (exit 0), and one to /sites/missing fails (exit 1).
    for (String second : new String[] {"archive", "missing"}) {
      host(second.equals("missing") ? 1 : 0, "validate", SP, dataSource("sp5", sharepoint.url(),
          Map.of("startLinks", List.of(sharepoint.url() + "/sites/team", sharepoint.url() + "/sites/" + second))));
    }
    // A single start link is checked too.
    host(1, "validate", SP, dataSource("sp5", sharepoint.url(), Map.of("startLinks", List.of(sharepoint.url() + "/sites/missing"))));
  }

  @Test
  void fetchesSharepointOnlineThroughItsSignIn() throws Exception {
    // online.url() starts with https, so the helper picks sharepoint-online.json.
    String out = host(0, "fetch", SPO, dataSource("spo1", online.url(), Map.of()));
    assertTrue(out.contains("\"text\":\"Quarter one figures\""), out);
  }

  @Test
  void contentProviderServesTheDocument() throws Exception {
    // After the data source come the provider class and a document URL whose path keeps its space.
    String out = host(0, "content", SP, dataSource("sp2", sharepoint.url(), Map.of()), SharepointContentProvider.class.getName(),
        sharepoint.url() + "/sites/team/Shared Documents/reports/q1.txt");
    assertTrue(out.contains("\"text\":\"Quarter one figures\""), out);
  }

  @Test
  void securityFiltersJoinTheDocumentsToTheUsersAclGraph() throws Exception {
    // The string holds four backslashes where the user corp\bob has one, with the name
    // upper-cased. Both types must print this same filter, each with its own type name.
    String filter = "{!join from=id to=_lw_acl_ss fromIndex=acl}+{!graph from=inbound_ss to=outbound_ss}id:CORP\\\\\\\\BOB";
    String out = host(0, "security-filter", SP, dataSource("sp3", sharepoint.url(), Map.of()), SharepointSecurityFilter.class.getName(), "corp\\bob");
    assertTrue(out.contains("\"type\":\"sharepoint-optimized\"") && out.contains(filter), out);
    out = host(0, "security-filter", SPO, dataSource("spo3", online.url(), Map.of()), SharepointOnlineSecurityFilter.class.getName(), "corp\\bob");
    assertTrue(out.contains("\"type\":\"sharepoint-online-optimized\"") && out.contains(filter), out);
  }

  @Test
  void resetDeletesTheDataSourcesAclsAndPrefetchIndex() throws Exception {
    // "acl_{datasource}" names this collection for sp4; a document of another source checks that
    // reset deletes only sp4's.
    solr.createCollection("acl_sp4");
    for (String[] doc : new String[][] {{"a", "sp4"}, {"b", "other"}}) {
      SolrInputDocument document = new SolrInputDocument("id", doc[0]);
      document.addField("_lw_data_source_s", doc[1]);
      solr.client().add("acl_sp4", document);
    }
    solr.client().commit("acl_sp4");
    // Same layout as SharepointUtil.getPrefetchDirectory for type sharepoint-optimized and id sp4,
    // and reset must remove the whole sp4 directory.
    File prefetch = new File(ConnectorsConstants.CONNECTORS_DATA_DIR, "lucid.sharepoint-optimized/sp4/export-sorted.csv");
    prefetch.getParentFile().mkdirs();
    prefetch.createNewFile();
    host(0, "reset", SP, dataSource("sp4", sharepoint.url(),
        Map.of("enable_security_trimming", Map.of("f.user_group_cache_collection_name", "acl_{datasource}"))), SharePointConnector.class.getName());
    assertEquals(List.of("b"), solr.client().query("acl_sp4", new SolrQuery("*:*")).getResults().stream()
        .map(d -> d.getFieldValue("id")).collect(Collectors.toList()));
    assertFalse(prefetch.getParentFile().exists());
  }

  /**
   * An https URL picks the Online resource, any other the on-premises one; the start link is url +
   * "/sites/team" before the given properties are applied over it.
   */
  private static String dataSource(String id, String url, Map<String, Object> properties) throws Exception {
    return ClassicJobs.dataSource(url.startsWith("https") ? "/sharepoint-online.json" : "/sharepoint.json", id, url + "/sites/team", properties);
  }

  /**
   * Runs a host command with the shared injector and asserts its exit code.
   */
  private static String host(int exitCode, String... args) throws Exception {
    return ClassicJobs.host(injector, exitCode, args);
  }
}
