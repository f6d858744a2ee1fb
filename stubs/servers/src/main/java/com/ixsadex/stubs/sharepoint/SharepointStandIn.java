// Stand-in for a SharePoint on-premises web application (CSOM ProcessQuery, SOAP SiteData.asmx, REST _api, files,
// forms-based login) and for SharePoint Online's sign-in (RST2.srf, GetUserRealm.srf, idcrl.svc, app bearer tokens).
package com.ixsadex.stubs.sharepoint;

import static com.ixsadex.stubs.sharepoint.SharepointData.JSON;
import static com.ixsadex.stubs.sharepoint.SharepointData.list;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;

import org.w3c.dom.Document;

/**
 * Serves one SharePoint web application on loopback from a data file (see {@link SharepointData}), answering the
 * calls the connectors make: CSOM {@code _vti_bin/client.svc/ProcessQuery} ({@link ClientQuery}), SOAP
 * {@code _vti_bin/SiteData.asmx} GetContent, REST {@code _api} (site, contextinfo, list items, folder by path, attachment
 * files, search) and plain GETs of files (also as {@code _layouts/15/download.aspx?SourceUrl=PATH}), attachments and
 * web pages. Every request must carry the account of the data file as basic authentication ("DOMAIN\\user" or
 * "user"), NTLM, a login cookie of SharePoint Online's sign-in or of the forms-based login (both also served), or a
 * bearer token the token endpoint gave out; other requests get 401. A request naming a site collection the farm lacks
 * gets 404. The change log file, when given, is read again whenever it changes.
 * <p>
 * Start: {@code java -cp ... com.ixsadex.stubs.sharepoint.SharepointStandIn <port> <data.json> [<changes.json>]}.
 * To answer a new call, add a {@link Route} to {@link #routes}: a method, a pattern on the whole decoded path and a
 * handler; a GET no route takes is a plain file GET. A new CSOM object or method goes into {@link ClientQuery}.
 */
public class SharepointStandIn implements AutoCloseable {

  /** One call the stand-in answers: the HTTP method, a pattern on the decoded path and the handler. */
  public interface Handler {
    void handle(HttpExchange exchange, Matcher path, String body) throws Exception;
  }

  public static final class Route {
    final String method;
    final Pattern path;
    final Handler handler;

    public Route(String method, String path, Handler handler) {
      this.method = method;
      this.path = Pattern.compile(path, Pattern.CASE_INSENSITIVE);
      this.handler = handler;
    }
  }

  private final HttpServer server;
  private final SharepointData data;
  private final Path changes;
  private long changesModified;
  private int changesApplied;
  protected final List<Route> routes = new ArrayList<>();
  /**
   * With a keystore (the system property sharepoint.keystore when it is made: PKCS12, password in
   * sharepoint.keystore.password) the stand-in serves HTTPS, as SharePoint Online does.
   */
  private final String keystore = System.getProperty("sharepoint.keystore");
  /** The security tokens and login cookies the sign-in gave out. */
  private final Set<String> signedIn = ConcurrentHashMap.newKeySet();
  /** The NTLM challenge message: Unicode, NTLM, always sign; a fixed server challenge. */
  private static final byte[] NTLM_CHALLENGE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0, 2, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0, 0,
      1, (byte) 0x82, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0, 0};

  public SharepointStandIn(int port, Path dataFile, Path changes) throws IOException {
    this.data = new SharepointData(dataFile);
    this.changes = changes;
    routes.add(new Route("POST", "(.*)/_vti_bin/client\\.svc/ProcessQuery", this::processQuery));
    routes.add(new Route("POST", "(.*)/_vti_bin/SiteData\\.asmx", this::siteData));
    routes.add(new Route("POST", "(.*)/_api/contextinfo", this::contextInfo));
    routes.add(new Route("POST", "(.*)/_vti_bin/sites\\.asmx", this::formDigest));
    routes.add(new Route("GET", "(.*)/_api/Web/Lists\\(guid'([^']+)'\\)/Items", this::listItems));
    routes.add(new Route("GET", "(.*)/_api/web/lists\\(guid'([^']+)'\\)/items\\((\\d+)\\)/AttachmentFiles\\('([^']+)'\\)/\\$value",
        this::attachmentFile));
    routes.add(new Route("GET", "(.*)/_api/search/query", this::search));
    routes.add(new Route("GET", "(.*)/_api/site", (exchange, path, body) -> {
      JsonNode site = siteOf(exchange, path.group(1));
      if (site != null) {
        send(exchange, 200, "application/json", "{\"Id\":\"" + site.path("id").asText() + "\",\"Url\":\"" + url()
            + site.path("web").path("path").asText() + "\"}");
      }
    }));
    routes.add(new Route("GET", "(.*)/_layouts/15/download\\.aspx",
        (exchange, path, body) -> file(exchange, query(exchange).replaceFirst("^.*?SourceUrl=", ""))));
    // Without TCP_NODELAY each small answer waits out the client's delayed acknowledgement.
    System.setProperty("sun.net.httpserver.nodelay", "true");
    server = keystore == null ? HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0) : https(port);
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.createContext("/", this::serve);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    SharepointStandIn standIn = new SharepointStandIn(Integer.parseInt(args[0]), Paths.get(args[1]),
        args.length > 2 ? Paths.get(args[2]) : null);
    System.out.println("SharePoint stand-in listening on " + standIn.url());
  }

  public String url() {
    return (keystore == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort();
  }

  /** An HTTPS server with the key of the keystore. */
  private HttpServer https(int port) throws IOException {
    try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
      char[] password = System.getProperty("sharepoint.keystore.password", "").toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(in, password);
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      return server;
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot use the keystore " + keystore, e);
    }
  }

  public SharepointData data() {
    return data;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void serve(HttpExchange exchange) throws IOException {
    try {
      exchange.getResponseHeaders().set("MicrosoftSharePointTeamServices", data.root.path("version").asText("16.0.0.4327"));
      readChanges();
      if (signIn(exchange) || !authorized(exchange)) {
        return;
      }
      String path = exchange.getRequestURI().getPath();
      // HEAD answers as GET does, without the body
      String method = "HEAD".equals(exchange.getRequestMethod()) ? "GET" : exchange.getRequestMethod();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      for (Route route : routes) {
        Matcher m = route.path.matcher(path);
        if (route.method.equals(method) && m.matches()) {
          route.handler.handle(exchange, m, body);
          return;
        }
      }
      if ("GET".equals(method)) {
        file(exchange, path);
      } else {
        send(exchange, 404, "text/plain", "Not found");
      }
    } catch (Exception e) {
      send(exchange, 500, "text/plain", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  /**
   * The data file's account by basic authentication or NTLM (a negotiate message gets a challenge, an authenticate
   * message of the account's user with its password passes), a login cookie the sign-in gave out or a bearer token the
   * token endpoint gave out; else answers 401 with the challenges (a bearer request first gets the realm's).
   */
  private boolean authorized(HttpExchange exchange) throws IOException {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    Matcher loginCookie = Pattern.compile("(?:SPOIDCRL|FedAuth)=([^;]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
    byte[] ntlm = header != null && header.startsWith("NTLM ") ? Base64.getDecoder().decode(header.substring(5).trim()) : new byte[9];
    if (loginCookie.find() && signedIn.contains(loginCookie.group(1)) || basic(header) || ntlm[8] == 3 && ntlm(ntlm) || bearer(header)) {
      return true;
    }
    if (header != null && header.startsWith("Bearer")) {
      exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"" + SharepointData.derivedId("realm")
          + "\",client_id=\"00000003-0000-0ff1-ce00-000000000000\"");
    }
    exchange.getResponseHeaders().add("WWW-Authenticate", ntlm[8] == 1 ? "NTLM " + Base64.getEncoder().encodeToString(NTLM_CHALLENGE) : "NTLM");
    if (ntlm[8] != 1) {
      exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SharePoint\"");
    }
    send(exchange, 401, "text/plain", "401 UNAUTHORIZED");
    return false;
  }

  /**
   * Whether a bearer token is one the token endpoint gave out. Its issuer, the login host (the system property
   * login.microsoftonline.com, where the MS Graph stand-in answers a Graph call only with a token it gave out), is
   * asked once for each token.
   */
  private boolean bearer(String header) throws IOException {
    String issuer = System.getProperty("login.microsoftonline.com");
    if (header == null || !header.startsWith("Bearer ") || issuer == null) {
      return false;
    }
    String token = header.substring(7).trim();
    if (!signedIn.contains(token)) {
      HttpURLConnection asked = (HttpURLConnection) new URL(issuer + "/v1.0/users?$top=1").openConnection();
      asked.setRequestProperty("Authorization", header);
      if (asked.getResponseCode() == 200) {
        signedIn.add(token);
      }
    }
    return signedIn.contains(token);
  }

  /**
   * Whether an NTLM authenticate message is the account's: its user, and its NT response to the challenge the one
   * the account's password gives (as HttpClient's NTLM engine computes it).
   */
  private boolean ntlm(byte[] message) {
    try {
      NTLMScheme scheme = new NTLMScheme();
      scheme.processChallenge(new BasicHeader("WWW-Authenticate", "NTLM"));
      NTCredentials credentials = new NTCredentials(data.account().path("user").asText(), data.account().path("password").asText(), "", "");
      scheme.authenticate(credentials, null);
      scheme.processChallenge(new BasicHeader("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(NTLM_CHALLENGE)));
      byte[] expected = Base64.getDecoder().decode(scheme.authenticate(credentials, null).getValue().substring(5));
      return account(new String(ntlmField(message, 36), StandardCharsets.UTF_16LE))
          && Arrays.equals(ntlmField(message, 20), ntlmField(expected, 20));
    } catch (AuthenticationException | MalformedChallengeException e) {
      return false;
    }
  }

  /** A field of an NTLM message (the security buffer at the offset). */
  private static byte[] ntlmField(byte[] message, int at) {
    ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    int offset = buffer.getInt(at + 4);
    return Arrays.copyOfRange(message, offset, offset + (buffer.getShort(at) & 0xffff));
  }

  /** Whether the user name ("DOMAIN\\user", "user@domain" or "user") is the account's. */
  private boolean account(String user) {
    return user.replaceAll("^.*\\\\|@.*$", "").equalsIgnoreCase(data.account().path("user").asText());
  }

  /**
   * SharePoint Online's sign-in, served here too: the login service {@code /RST2.srf} gives the account a binary
   * security token for a WS-Trust request with its user name and password, and a site's {@code _vti_bin/idcrl.svc/}
   * turns the token ({@code Authorization: BPOSIDCRL TOKEN}) into the SPOIDCRL login cookie; {@code GetUserRealm.srf}
   * says the account is not federated. The forms-based login, a site's {@code _vti_bin/authentication.asmx} Login, sets
   * the FedAuth login cookie for the account's user name and password. Returns whether the request was one.
   */
  private boolean signIn(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.endsWith("/_vti_bin/authentication.asmx") && "POST".equals(exchange.getRequestMethod())) {
      boolean account = accountIn(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (account) {
        String cookie = UUID.randomUUID().toString();
        signedIn.add(cookie);
        exchange.getResponseHeaders().add("Set-Cookie", "FedAuth=" + cookie + "; path=/; HttpOnly");
      }
      send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "
          + "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><LoginResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
          + "<LoginResult><CookieName>FedAuth</CookieName><ErrorCode>" + (account ? "NoError" : "PasswordNotMatch")
          + "</ErrorCode><TimeoutSeconds>" + (account ? 1800 : 0) + "</TimeoutSeconds></LoginResult></LoginResponse></soap:Body></soap:Envelope>");
      return true;
    }
    if (path.equals("/GetUserRealm.srf")) {
      send(exchange, 200, "text/xml", "<RealmInfo Success=\"true\"><NameSpaceType>Managed</NameSpaceType><IsFederatedNS>false</IsFederatedNS></RealmInfo>");
      return true;
    }
    if (path.equals("/RST2.srf") && "POST".equals(exchange.getRequestMethod())) {
      if (accountIn(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) {
        String token = "t=" + UUID.randomUUID();
        signedIn.add(token);
        send(exchange, 200, "application/soap+xml", "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body>"
            + "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><wst:RequestedSecurityToken>"
            + "<wsse:BinarySecurityToken xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" Id=\"Compact0\">"
            + token + "</wsse:BinarySecurityToken></wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body></S:Envelope>");
      } else {
        send(exchange, 200, "application/soap+xml", "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body><S:Fault>"
            + "<S:Reason><S:Text>AADSTS50126: Error validating credentials due to invalid username or password.</S:Text></S:Reason></S:Fault></S:Body></S:Envelope>");
      }
      return true;
    }
    if (!path.matches(".*/_vti_bin/idcrl\\.svc/?")) {
      return false;
    }
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    if (authorization.startsWith("BPOSIDCRL ") && signedIn.contains(authorization.substring(10).trim())) {
      String cookie = UUID.randomUUID().toString();
      signedIn.add(cookie);
      exchange.getResponseHeaders().add("Set-Cookie", "SPOIDCRL=" + cookie + "; path=/; HttpOnly");
      send(exchange, 200, "text/plain", "");
    } else {
      send(exchange, 401, "text/plain", "401 UNAUTHORIZED");
    }
    return true;
  }

  /** Whether a sign-in request's body holds the account's user name and password (elements Username and Password, in any case). */
  private boolean accountIn(String body) {
    Matcher user = Pattern.compile("(?i)Username>([^<]*)<").matcher(body);
    Matcher password = Pattern.compile("(?i)Password>([^<]*)<").matcher(body);
    return user.find() && password.find() && account(user.group(1)) && password.group(1).equals(data.account().path("password").asText());
  }

  private boolean basic(String header) {
    JsonNode account = data.account();
    if (header == null || !header.startsWith("Basic ")) {
      return false;
    }
    String[] userAndPassword = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8)
        .split(":", 2);
    String user = userAndPassword[0].substring(userAndPassword[0].indexOf('\\') + 1);
    return userAndPassword.length == 2 && user.equalsIgnoreCase(account.path("user").asText())
        && userAndPassword[1].equals(account.path("password").asText());
  }

  private synchronized void readChanges() throws IOException {
    if (changes != null && Files.exists(changes) && Files.getLastModifiedTime(changes).toMillis() != changesModified) {
      changesModified = Files.getLastModifiedTime(changes).toMillis();
      changesApplied = data.applyChanges(JSON.readTree(changes.toFile()), changesApplied);
    }
  }

  /** The site collection of a request path, or a 404 answer when the farm has none there. */
  private JsonNode siteOf(HttpExchange exchange, String path) throws IOException {
    JsonNode site = data.siteCollection(path.isEmpty() ? "/" : path);
    if (site == null) {
      send(exchange, 404, "text/plain", "No site collection at " + path);
    }
    return site;
  }

  private void processQuery(HttpExchange exchange, Matcher path, String body) throws Exception {
    JsonNode site = siteOf(exchange, path.group(1));
    if (site != null) {
      String answer = new ClientQuery(data, url(), site, data.web(site, path.group(1))).process(body);
      send(exchange, 200, "application/json", answer);
    }
  }

  private void contextInfo(HttpExchange exchange, Matcher path, String body) throws IOException {
    if (siteOf(exchange, path.group(1)) != null) {
      ObjectNode info = JSON.createObjectNode();
      info.putObject("d").putObject("GetContextWebInformation").put("FormDigestTimeoutSeconds", 1800)
          .put("FormDigestValue", "0x" + Long.toHexString(System.nanoTime()) + ",stand-in")
          .put("WebFullUrl", url() + path.group(1));
      send(exchange, 200, "application/json", info.toString());
    }
  }

  /** sites.asmx GetUpdatedFormDigestInformation: a new form digest for the site collection. */
  private void formDigest(HttpExchange exchange, Matcher path, String body) throws IOException {
    if (siteOf(exchange, path.group(1)) != null) {
      send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
          + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
          + "<GetUpdatedFormDigestInformationResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
          + "<GetUpdatedFormDigestInformationResult><DigestValue>0x" + Long.toHexString(System.nanoTime())
          + ",stand-in</DigestValue><TimeoutSeconds>1800</TimeoutSeconds><WebFullUrl>" + url() + path.group(1)
          + "</WebFullUrl></GetUpdatedFormDigestInformationResult></GetUpdatedFormDigestInformationResponse>"
          + "</soap:Body></soap:Envelope>");
    }
  }

  /** SiteData.asmx GetContent for objectType VirtualServer, ContentDatabase and Site. */
  private void siteData(HttpExchange exchange, Matcher path, String body) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    String type = request.getElementsByTagNameNS("*", "objectType").item(0).getTextContent();
    String objectId = request.getElementsByTagNameNS("*", "objectId").getLength() == 0 ? ""
        : request.getElementsByTagNameNS("*", "objectId").item(0).getTextContent();
    StringBuilder result = new StringBuilder();
    if ("VirtualServer".equals(type)) {
      result.append("<VirtualServer><Metadata URL=\"").append(url()).append("\" /><ContentDatabases>");
      data.siteCollections().stream().map(this::contentDatabase).distinct()
          .forEach(db -> result.append("<ContentDatabase ID=\"{").append(db).append("}\" />"));
      result.append("</ContentDatabases></VirtualServer>");
    } else if ("ContentDatabase".equals(type)) {
      result.append("<ContentDatabase><Metadata ID=\"{").append(objectId).append("}\" /><Sites>");
      data.siteCollections().stream().filter(s -> contentDatabase(s).equalsIgnoreCase(objectId))
          .forEach(s -> result.append("<Site URL=\"").append(url()).append(s.path("web").path("path").asText())
              .append("\" ID=\"{").append(s.path("id").asText().toLowerCase()).append("}\" />"));
      result.append("</Sites></ContentDatabase>");
    } else {
      JsonNode site = siteOf(exchange, path.group(1));
      if (site == null) {
        return;
      }
      JsonNode web = data.web(site, path.group(1));
      result.append("<Site><Metadata URL=\"").append(url()).append(web.path("path").asText()).append("\" ID=\"{")
          .append(site.path("id").asText()).append("}\" NoIndex=\"").append(web.path("noIndex").asBoolean() ? "True" : "False")
          .append("\" /></Site>");
    }
    String escaped = result.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
        + "<GetContentResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><GetContentResult>" + escaped
        + "</GetContentResult></GetContentResponse></soap:Body></soap:Envelope>");
  }

  private String contentDatabase(JsonNode site) {
    return site.path("contentDatabase").asText(SharepointData.derivedId("content-database"));
  }

  /**
   * REST list items: {@code $top=1&$select=ID&$orderby=ID desc} gives the highest item id (JSON light),
   * {@code $filter=FileRef eq '...'} the item of that path (verbose JSON with id and GUID).
   */
  private void listItems(HttpExchange exchange, Matcher path, String body) throws IOException {
    JsonNode site = siteOf(exchange, path.group(1));
    JsonNode list = site == null ? null : data.listById(site, path.group(2));
    if (site == null || list == null) {
      if (site != null) {
        send(exchange, 404, "application/json", "{\"error\":\"List does not exist.\"}");
      }
      return;
    }
    Matcher fileRef = Pattern.compile("FileRef eq '(.*)'").matcher(query(exchange));
    ObjectNode answer = JSON.createObjectNode();
    if (fileRef.find()) {
      ArrayNode results = answer.putObject("d").putArray("results");
      String wanted = fileRef.group(1).replace("''", "'");
      list(list.path("items")).stream().filter(i -> SharepointData.fileRef(list, i).equalsIgnoreCase(wanted))
          .findFirst().ifPresent(i -> results.addObject().put("Id", i.path("id").asLong()).put("ID", i.path("id").asLong())
              .put("GUID", SharepointData.derivedId(SharepointData.fileRef(list, i))));
    } else {
      ArrayNode value = answer.putArray("value");
      list(list.path("items")).stream().mapToLong(i -> i.path("id").asLong()).max()
          .ifPresent(max -> value.addObject().put("ID", max));
    }
    send(exchange, 200, "application/json", answer.toString());
  }

  private void attachmentFile(HttpExchange exchange, Matcher path, String body) throws IOException {
    JsonNode site = siteOf(exchange, path.group(1));
    JsonNode list = site == null ? null : data.listById(site, path.group(2));
    JsonNode item = list == null ? null : SharepointData.item(list, Long.parseLong(path.group(3)));
    if (site != null) {
      JsonNode content = item == null ? null : item.path("attachments").get(path.group(4));
      send(exchange, content == null ? 404 : 200, "application/octet-stream", content == null ? "" : content.asText());
    }
  }

  /** The search API, answering only querytext 'contentclass:sts_site' with the site collections, paged by StartRow. */
  private void search(HttpExchange exchange, Matcher path, String body) throws IOException {
    String query = query(exchange);
    Matcher start = Pattern.compile("StartRow=(\\d+)").matcher(query);
    Matcher limit = Pattern.compile("RowLimit=(\\d+)").matcher(query);
    int from = start.find() ? Integer.parseInt(start.group(1)) : 0;
    int rows = limit.find() ? Integer.parseInt(limit.group(1)) : 500;
    ObjectNode answer = JSON.createObjectNode();
    ArrayNode results = answer.putObject("d").putObject("query").putObject("PrimaryQueryResult")
        .putObject("RelevantResults").putObject("Table").putObject("Rows").putArray("results");
    List<JsonNode> sites = data.siteCollections();
    for (JsonNode site : sites.subList(Math.min(from, sites.size()), Math.min(from + rows, sites.size()))) {
      ArrayNode cells = results.addObject().putObject("Cells").putArray("results");
      cells.addObject().put("Key", "contentclass").put("Value", "STS_Site");
      cells.addObject().put("Key", "SPWebUrl").put("Value", url() + site.path("web").path("path").asText());
    }
    send(exchange, 200, "application/json", answer.toString());
  }

  /** A plain GET: the content of a library file or of an attachment, or the page of a web (its welcome page default.aspx). */
  private void file(HttpExchange exchange, String wanted) throws IOException {
    JsonNode site = siteOf(exchange, wanted);
    if (site == null) {
      return;
    }
    for (JsonNode web : data.webs(site)) {
      if (wanted.replaceAll("/(default\\.aspx)?$", "").equalsIgnoreCase(web.path("path").asText())) {
        send(exchange, 200, "text/html", "<html><head><title>" + web.path("title").asText() + "</title></head><body>"
            + web.path("description").asText() + "</body></html>");
        return;
      }
    }
    String content = contentOf(site, wanted);
    send(exchange, content == null ? 404 : 200, content == null ? "text/plain" : "application/octet-stream",
        content == null ? "Not found: " + wanted : content);
  }

  /** The content of the library file or the attachment at the path, or null. */
  private String contentOf(JsonNode site, String wanted) {
    for (JsonNode web : data.webs(site)) {
      for (JsonNode list : list(web.path("lists"))) {
        for (JsonNode item : list(list.path("items"))) {
          if (SharepointData.fileRef(list, item).equalsIgnoreCase(wanted) && item.has("content")) {
            return item.path("content").asText();
          }
          String attachments = list.path("path").asText() + "/Attachments/" + item.path("id").asText() + "/";
          if (wanted.startsWith(attachments) && item.path("attachments").has(wanted.substring(attachments.length()))) {
            return item.path("attachments").path(wanted.substring(attachments.length())).asText();
          }
        }
      }
    }
    return null;
  }

  private static String query(HttpExchange exchange) {
    String query = exchange.getRequestURI().getRawQuery();
    return query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8);
  }

  static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    if ("HEAD".equals(exchange.getRequestMethod()) && bytes.length > 0) {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
    }
    exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) || bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0 && !"HEAD".equals(exchange.getRequestMethod())) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }
}
