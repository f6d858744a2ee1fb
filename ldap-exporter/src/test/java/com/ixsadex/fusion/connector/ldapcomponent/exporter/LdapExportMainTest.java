/*
 * Exercises LdapExportMain against a local directory server and one SolrCloud shared by all tests.
 * Each test uses its own collection, so records never leak between tests. Exports that only need
 * their Solr results run in this JVM through main, while runs whose log or exit code matters start
 * a separate JVM through run. Results are read back from Solr by id queries, and one test builds
 * LdapExporter directly to count failed LDAP attempts under a small retry policy.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.schema.Builder;
import com.ixsadex.stubs.graph.GraphServer;
import com.ixsadex.stubs.ldap.DirectoryServer;
import com.ixsadex.stubs.solr.SolrCloud;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jodah.failsafe.FailsafeException;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocumentList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Runs LdapExportMain against the directory stand-in and one SolrCloud stand-in, one collection per test.
 */
class LdapExportMainTest {

  /**
   * The DN suffix of the test users and groups, e.g. ALICE is CN=alice,CN=Users followed by the
   * base DN.
   */
  private static final String USERS = ",CN=Users," + DirectoryServer.BASE_DN;
  private static final String ALICE = "CN=alice" + USERS;
  /**
   * Names of collections already created in this run; collection adds to it.
   */
  private static final Set<String> COLLECTIONS = new HashSet<>();
  /**
   * Started once for the class and closed after all tests.
   */
  private static SolrCloud solr;

  @BeforeAll
  static void startSolr() throws Exception {
    solr = SolrCloud.start();
  }

  @AfterAll
  static void stopSolr() throws Exception {
    solr.close();
  }

  @Test
  void fullExportToSolr() throws Exception {
    try (DirectoryServer directory = DirectoryServer.start()) {
      // Exports with Active Directory mode on, with sAMAccountName and UPN ids added.
      export(directory, "full", "-activeDirectory", "-indexSamaccountname", "-indexUpn");
      // Alice is expected under her DN, under the upper-cased NETBIOS\SAMACCOUNTNAME and UPN
      // forms, and under her SID.
      assertEquals(Set.of(ALICE, "CORP\\ALICE", "ALICE@CORP.EXAMPLE.COM", "S-1-5-21-1111111111-2222222222-3333333333-1104"),
          ids("full", "id:" + escape(ALICE) + " OR dn_s:" + escape(ALICE)));
      // A group's inbound_ss lists its members' DNs, and a nested group appears among its parent
      // group's members.
      assertTrue(field("full", "CORP\\ENGINEERING", "inbound_ss").containsAll(List.of(ALICE, "CN=carol" + USERS)));
      assertTrue(field("full", "CORP\\STAFF", "inbound_ss").contains("CN=Engineering" + USERS));
      // No record is expected for dave.
      assertTrue(ids("full", "id:" + escape("CORP\\DAVE")).isEmpty());
    }
  }

  @Test
  void exportToTheLogOnly() throws Exception {
    try (DirectoryServer directory = DirectoryServer.start()) {
      // Without -exportToSolr the records only reach the log, which the assertions search.
      String log = run(0, ldapArgs(directory, "-activeDirectory"));
      assertTrue(log.contains("netBiosName=CORP, samAccountName=alice, memberOf=[CN=Engineering" + USERS + "]"), log);
      assertTrue(log.contains("netBiosName=CORP, samAccountName=Staff"), log);
    }
  }

  @Test
  void incrementalExportSinceADate() throws Exception {
    try (DirectoryServer directory = DirectoryServer.start()) {
      // A first export creates bob's records, and they are checked before the directory changes.
      export(directory, "incremental", "-activeDirectory", "-indexSamaccountname");
      String bob = "CN=bob" + USERS;
      String bobDocs = "id:" + escape(bob) + " OR dn_s:" + escape(bob);
      assertFalse(ids("incremental", bobDocs).isEmpty());
      // Adds alice to Sales and stamps the change later than the -lastUpdated date used below, so
      // the incremental export picks it up.
      directory.server().modify("CN=Sales" + USERS, new Modification(ModificationType.ADD, "member", ALICE),
          new Modification(ModificationType.REPLACE, "whenChanged", "20250101120000.0Z"));
      directory.server().delete(bob);
      // Bob comes back as an Active Directory tombstone under Deleted Objects, changed after the
      // cut-off date.
      directory.server().add("dn: CN=bob DEL:1105,CN=Deleted Objects," + DirectoryServer.BASE_DN, "objectClass: user",
          "sAMAccountName: bob", "isDeleted: TRUE", "whenCreated: 20230101090000.0Z", "whenChanged: 20250101120000.0Z");
      // Only entries changed after this date are read.
      export(directory, "incremental", "-activeDirectory", "-indexSamaccountname", "-lastUpdated", "20241201000000.0Z");
      assertTrue(field("incremental", "CORP\\SALES", "inbound_ss").contains(ALICE));
      // The tombstone removes every record of bob.
      assertEquals(Set.of(), ids("incremental", bobDocs));
    }
  }

  @Test
  void searchUserAndSearchGroupLogTheirGroupsWithNesting() throws Exception {
    try (DirectoryServer directory = DirectoryServer.start()) {
      // RECURSIVE group reading follows nesting, so Staff shows up for alice through Engineering.
      String log = run(0, ldapArgs(directory, "-activeDirectory", "-readGroupType", "RECURSIVE", "-searchUser", "CORP\\alice"));
      assertTrue(log.contains("samAccountName='Engineering'") && log.contains("samAccountName='Staff'"), log);
      // alice is not a member of Sales in the initial data.
      assertFalse(log.contains("samAccountName='Sales'"), log);
      // -searchGroup also takes a DN, as its usage says.
      log = run(0, ldapArgs(directory, "-activeDirectory", "-readGroupType", "RECURSIVE", "-searchGroup",
          "CN=Engineering,CN=Users,DC=corp,DC=example,DC=com"));
      assertTrue(log.contains("dn='CN=Staff,CN=Users,DC=corp,DC=example,DC=com'"), log);
    }
  }

  @Test
  void azureGroups() throws Exception {
    // The tenant data is copied to a temporary file because the Graph server takes a path; the
    // file is deleted in finally.
    Path tenant = Files.createTempFile("tenant", ".json");
    try (InputStream data = GraphServer.class.getResourceAsStream("/graph/tenant.json");
         DirectoryServer directory = DirectoryServer.start()) {
      Files.copy(data, tenant, StandardCopyOption.REPLACE_EXISTING);
      GraphServer graph = GraphServer.start(tenant, 0);
      try {
        // run passes the two -D options to the child JVM, giving the local server's URL under the
        // login and Graph host names. -skipUsers and -skipGroups leave out the LDAP users and
        // groups.
        String[] azure = {"-Dlogin.microsoftonline.com=" + graph.url(), "-Dgraph.microsoft.com=" + graph.url(),
            "-azureTenantId", "example-tenant", "-azureClientId", "example-client", "-skipUsers", "-skipGroups"};
        run(0, concat(solrArgs(directory, "azure"), concat(azure, new String[] {"-azureClientSecret", "example-secret"})));
        // The Azure group's inbound_ss must hold exactly these two ids.
        assertEquals(Set.of("S-1-5-21-1004336348-1177238915-682003330-1201", "B2E1D3C5-0001-4000-8000-000000000001"),
            Set.copyOf(field("azure", "B2E1D3C5-0001-4000-8000-000000000001", "inbound_ss")));
        // Three records of type azureGroup are expected.
        assertEquals(3, ids("azure", "type_s:azureGroup").size());

        // With a wrong secret the process must exit with 1 and log the Azure failure.
        String log = run(1, concat(solrArgs(directory, "azure"), concat(azure, new String[] {"-azureClientSecret", "wrong"})));
        assertTrue(log.contains("Failed to index azure AD groups"), log);
      } finally {
        graph.stop();
        Files.delete(tenant);
      }
    }
  }

  @Test
  void staleRecordsAreDeletedOnAReExport() throws Exception {
    try (DirectoryServer directory = DirectoryServer.start()) {
      // The second export into the same collection should delete whatever the directory no longer
      // has.
      export(directory, "stale");
      directory.server().delete("CN=carol" + USERS);
      directory.server().delete("CN=Sales" + USERS);
      export(directory, "stale");
      // Both the short-id record and the DN record of carol and of Sales are expected to be gone.
      assertEquals(Set.of(), ids("stale", "id:CAROL OR id:SALES OR id:" + escape("CN=carol" + USERS) + " OR id:" + escape("CN=Sales" + USERS)));
      // Records of entries still in the directory remain.
      assertEquals(Set.of("ALICE", ALICE), ids("stale", "id:ALICE OR id:" + escape(ALICE)));
    }
  }

  @Test
  void aReExportWithSkipGroupsKeepsTheGroups() throws Exception {
    try (DirectoryServer directory = DirectoryServer.start()) {
      export(directory, "skip");
      // Skipping groups must not make the existing group records count as stale.
      export(directory, "skip", "-skipGroups");
      assertEquals(Set.of("SALES", "CN=Sales" + USERS), ids("skip", "id:SALES OR id:" + escape("CN=Sales" + USERS)));
    }
  }

  @Test
  void cleanDeletesEveryRecordOfTheBaseThenExportsInFull() throws Exception {
    try (DirectoryServer directory = DirectoryServer.start()) {
      export(directory, "clean", "-activeDirectory", "-indexUpn");
      // *:* matches every record, up to the 100 rows that ids reads.
      Set<String> exported = ids("clean", "*:*");
      assertTrue(exported.containsAll(Set.of(ALICE, "CORP\\ENGINEERING")));
      // -clean deletes everything first, and the full export then rebuilds the same set of ids.
      export(directory, "clean", "-activeDirectory", "-indexUpn", "-clean");
      assertEquals(exported, ids("clean", "*:*"));
      // With both users and groups skipped, clean leaves the collection empty.
      export(directory, "clean", "-activeDirectory", "-clean", "-skipUsers", "-skipGroups");
      assertEquals(Set.of(), ids("clean", "*:*"));
    }
  }

  @Test
  void pageSizeOutside0To500IsRefused() throws Exception {
    // 501 is one above the upper limit of the allowed range.
    String log = run(1, "-userPrincipal", "u", "-password", "p", "-host", "127.0.0.1", "-base", "DC=x",
        "-datasourceId", "ds", "-pageSizeIncrementalCrawls", "501");
    assertTrue(log.contains("The pageSizeIncrementalCrawls parameter must be [0, 500]"), log);
  }

  @Test
  void retriesTheLdapResultCodesItNames() throws Exception {
    // The port is kept after the server closes, so that nothing listens on it for the second call.
    int closedPort;
    try (DirectoryServer directory = DirectoryServer.start()) {
      closedPort = directory.port();
      // 49 (invalid credentials) is not retried
      assertEquals(1, failedAttempts(directory.port(), "wrong"));
    }
    // 91 (connect error) is retried twice
    assertEquals(3, failedAttempts(closedPort, DirectoryServer.PASSWORD));
  }

  /**
   * Runs a user export with 2 retries and returns how many attempts failed. The count is the
   * difference of the static counter before and after, because other exports in the JVM also add
   * to it.
   */
  private static long failedAttempts(int port, String password) throws Exception {
    LdapExportMain main = new LdapExportMain();
    new CmdLineParser(main).parseArgument("-userPrincipal", DirectoryServer.BIND_DN, "-password", password, "-host", "127.0.0.1",
        "-port", String.valueOf(port), "-globalCatalogPort", String.valueOf(port), "-base", DirectoryServer.BASE_DN, "-datasourceId", "ds");
    // 2 retries with a 1 ms first delay, doubling to at most 10 ms, keep the test fast.
    RetryConfig.Properties retry = Builder.create(RetryConfig.Properties.class)
        .set(RetryConfig.Properties::maxRetries, 2)
        .set(RetryConfig.Properties::maxTimeLimitMs, 60000L)
        .set(RetryConfig.Properties::delayMs, 1L)
        .set(RetryConfig.Properties::maxDelayTimeMs, 10L)
        .set(RetryConfig.Properties::delayFactor, 2.0)
        .get();
    LdapExporter exporter = new LdapExporter(main.getLdapConnectionConfig(), 1, 500, 500, retry);
    long before = LdapExporter.getExportStats().getNumFailedAttempts().get();
    // The export is expected to fail once its attempts run out, with the failure wrapped in
    // FailsafeException.
    assertThrows(FailsafeException.class, () -> exporter.exportUsers(user -> { }));
    return LdapExporter.getExportStats().getNumFailedAttempts().get() - before;
  }

  /**
   * Connection arguments for the directory server, followed by any extra ones, e.g. ldapArgs(d,
   * "-activeDirectory") ends with "-datasourceId", "ds", "-activeDirectory".
   */
  private static String[] ldapArgs(DirectoryServer directory, String... more) {
    return concat(new String[] {"-userPrincipal", DirectoryServer.BIND_DN, "-password", DirectoryServer.PASSWORD,
        "-host", "127.0.0.1", "-port", String.valueOf(directory.port()),
        "-globalCatalogPort", String.valueOf(directory.globalCatalogPort()), "-base", DirectoryServer.BASE_DN,
        "-datasourceId", "ds"}, more);
  }

  private static String[] solrArgs(DirectoryServer directory, String collection, String... more) {
    // Adds Solr export arguments that point at the shared SolrCloud and the test's collection,
    // then the extra arguments.
    return ldapArgs(directory, concat(new String[] {"-exportToSolr", "-solrZkHosts", solr.zkHost(),
        "-solrZkChroot", solr.zkChroot(), "-solrCollection", collection(collection), "-aclCommitAfter", "1000"}, more));
  }

  /**
   * Creates the collection on its first use.
   */
  private static String collection(String name) {
    // A creation failure is rethrown unchecked, so collection can be called inside argument lists.
    try {
      // add returns false for a name already seen, so each collection is created only once.
      if (COLLECTIONS.add(name)) {
        solr.createCollection(name);
      }
      return name;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void export(DirectoryServer directory, String collection, String... more) throws Exception {
    LdapExportMain.main(solrArgs(directory, collection, more));
  }

  /**
   * Runs the export as its own process (arguments starting with -D are JVM options) and returns its output.
   */
  private static String run(int exitCode, String... args) throws Exception {
    // Uses the same java, class path and logDir as the test JVM. -XX:TieredStopAtLevel=1 keeps the
    // JIT at its fast tier so the child starts sooner.
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-XX:TieredStopAtLevel=1", "-DlogDir=" + System.getProperty("logDir"), "-cp", System.getProperty("java.class.path")));
    // JVM options must come before the main class and the rest after it, e.g. -Dx=1, -host, h
    // gives java … -Dx=1 LdapExportMain -host h.
    Arrays.stream(args).filter(a -> a.startsWith("-D")).forEach(command::add);
    command.add(LdapExportMain.class.getName());
    Arrays.stream(args).filter(a -> !a.startsWith("-D")).forEach(command::add);
    // stderr is merged into stdout so a single read gets all output. Reading all of it before
    // waitFor keeps the child from blocking on a full pipe.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // When the exit code differs, the output becomes the failure message.
    assertEquals(exitCode, process.waitFor(), output);
    return output;
  }

  private static Set<String> ids(String collection, String query) throws Exception {
    // At most 100 rows are read, so larger result sets are cut off.
    SolrDocumentList docs = solr.client().query(collection, new SolrQuery(query).setRows(100)).getResults();
    return docs.stream().map(d -> (String) d.getFieldValue("id")).collect(Collectors.toSet());
  }

  @SuppressWarnings("unchecked")
  private static Collection<String> field(String collection, String id, String field) throws Exception {
    SolrDocumentList docs = solr.client().query(collection, new SolrQuery("id:" + escape(id))).getResults();
    // Takes the first matching document; a query that matches nothing makes get(0) throw
    // IndexOutOfBoundsException.
    return (Collection<String>) (Collection<?>) docs.get(0).getFieldValues(field);
  }

  private static String escape(String value) {
    // Escapes Lucene query syntax, e.g. the backslash in CORP\ALICE.
    return ClientUtils.escapeQueryChars(value);
  }

  private static String[] concat(String[] first, String[] second) {
    // copyOf pads the new array with nulls, which arraycopy then fills with second.
    String[] all = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, all, first.length, second.length);
    return all;
  }
}
