// Stands in for an Active Directory domain controller: UnboundID's in-memory directory server loaded
// from an LDIF (by default the resource ldap/directory.ldif), listening on loopback on an LDAP port
// and a global catalog port. Like AD, it leaves deleted objects (isDeleted=TRUE) out of searches
// that do not send the show-deleted control. Schema checking is off, so AD attributes need no schema.
package com.ixsadex.stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldif.LDIFReader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;

public class DirectoryServer implements AutoCloseable {

  public static final String BASE_DN = "DC=corp,DC=example,DC=com";
  public static final String BIND_DN = "CN=Administrator,CN=Users," + BASE_DN;
  public static final String PASSWORD = "secret";
  public static final String NETBIOS_DOMAIN = "CORP";
  static final String SHOW_DELETED_OID = "1.2.840.113556.1.4.417";

  private final InMemoryDirectoryServer server;

  /**
   * Starts the directory on the given ports (0 = a free one) with the entries of the LDIF.
   */
  public DirectoryServer(int port, int globalCatalogPort, InputStream ldif) throws LDAPException {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
    config.setSchema(null);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, port, null),
        InMemoryListenerConfig.createLDAPConfig("gc", loopback, globalCatalogPort, null));
    config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      @Override
      public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
        if (!request.getRequest().hasControl(SHOW_DELETED_OID)) {
          SearchRequest search = request.getRequest().duplicate();
          search.setFilter(Filter.createANDFilter(search.getFilter(), Filter.createNOTFilter(Filter.createEqualityFilter("isDeleted", "TRUE"))));
          request.setRequest(search);
        }
      }
    });
    server = new InMemoryDirectoryServer(config);
    server.importFromLDIF(true, new LDIFReader(ldif));
    server.startListening();
  }

  /**
   * The directory of ldap/directory.ldif on free ports.
   */
  public static DirectoryServer start() throws LDAPException {
    return new DirectoryServer(0, 0, DirectoryServer.class.getResourceAsStream("/ldap/directory.ldif"));
  }

  public int port() {
    return server.getListenPort("ldap");
  }

  public int globalCatalogPort() {
    return server.getListenPort("gc");
  }

  /**
   * The running server, to change its entries (add, modify, delete).
   */
  public InMemoryDirectoryServer server() {
    return server;
  }

  @Override
  public void close() {
    server.shutDown(true);
  }

  /**
   * Arguments: [port [globalCatalogPort [ldif file]]]; runs until killed.
   */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    int gcPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
    InputStream ldif = args.length > 2 ? new FileInputStream(args[2]) : DirectoryServer.class.getResourceAsStream("/ldap/directory.ldif");
    DirectoryServer directory = new DirectoryServer(port, gcPort, ldif);
    System.out.printf("Directory: host 127.0.0.1, port %d, global catalog port %d, base %s, bind %s / %s, netbios domain %s%n",
        directory.port(), directory.globalCatalogPort(), BASE_DN, BIND_DN, PASSWORD, NETBIOS_DOMAIN);
    Thread.currentThread().join();
  }
}
