/*
 * Configures a JAX-RS client that sends its requests through the Jersey Apache connector. The
 * constructor switches the Jersey builder to that connector and installs a redirect strategy that
 * escapes unsafe characters in redirect locations. The with methods either set builder properties
 * directly or accumulate into one credentials provider and one request-config builder. build
 * attaches those two last, so every with call must come before build.
 */
package com.ixsadex.fusion.connector.component.httpclient.impl.apache;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.component.httpclient.AbstractHttpClientComponentBuilder;
import com.ixsadex.fusion.connector.component.httpclient.Configurator;
import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilder;
import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilderFactory;
import com.ixsadex.fusion.connector.component.httpclient.HttpClientBuilderComponentFactory;
import com.ixsadex.fusion.connector.component.httpclient.HttpClientComponentBuilder;
import com.ixsadex.fusion.connector.component.httpclient.config.AuthScopeConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.CookieConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.ProxyConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.RedirectConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.TimeoutsConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.authentication.BasicAuthConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.authentication.DigestAuthConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.authentication.NTLMConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.JerseyClientBuilder;

public class ApacheHttpClientComponentBuilder extends AbstractHttpClientComponentBuilder {
  /**
   * Maps cookie policies to Apache cookie spec names; a policy without an entry falls back to
   * ignoreCookies in the cookie with method.
   */
  private static final Map<CookieConfig.Policies, String> COOKIE_POLICY_MAPPING = ImmutableMap.<CookieConfig.Policies, String>builder()
      .put(CookieConfig.Policies.IGNORE, "ignoreCookies")
      .put(CookieConfig.Policies.DEFAULT, "compatibility")
      .build();

  public static class ApacheHttpClientComponentFactory implements HttpClientBuilderComponentFactory {
    @Inject
    public ApacheHttpClientComponentFactory() {
    }

    @Override
    public HttpClientComponentBuilder create(ClientBuilder clientBuilder) {
      return new ApacheHttpClientComponentBuilder(clientBuilder);
    }
  }

  public static class ApacheConnectionManagerBuilderFactory implements ConnectionManagerBuilderFactory<HttpClientConnectionManager> {
    @Override
    public ConnectionManagerBuilder<HttpClientConnectionManager> create() {
      return new ApacheConnectionManagerBuilder();
    }
  }

  public static class CustomRedirectStrategy extends LaxRedirectStrategy {

    /**
     * Matcher is stateful, so each thread lazily compiles its own set from the regexes on first
     * get.
     */
    public static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes, int flags) {
      return new ThreadLocal<Set<Matcher>>() {
        @Override
        public Set<Matcher> initialValue() {
          Set<Matcher> matchers = new LinkedHashSet<>(regexes.size());
          for (String regex : regexes) {
            matchers.add(Pattern.compile(regex, flags).matcher(""));
          }
          return matchers;
        }
      };
    }

    /**
     * Each key is a single literal character and each value is its percent-escaped form.
     */
    private static Map<String, String> ENCODE_URL_REPLACEMENTS = new ConcurrentHashMap<>(13);
    private static ThreadLocal<Set<Matcher>> ENCODE_URL_MATCHERS;

    static {
      ENCODE_URL_REPLACEMENTS.put(" ", "%20");
      ENCODE_URL_REPLACEMENTS.put("\"", "%22");
      ENCODE_URL_REPLACEMENTS.put("<", "%3C");
      ENCODE_URL_REPLACEMENTS.put(">", "%3E");
      ENCODE_URL_REPLACEMENTS.put("#", "%23");
      ENCODE_URL_REPLACEMENTS.put("{", "%7B");
      ENCODE_URL_REPLACEMENTS.put("}", "%7D");
      ENCODE_URL_REPLACEMENTS.put("|", "%7C");
      ENCODE_URL_REPLACEMENTS.put("\\", "%5C");
      ENCODE_URL_REPLACEMENTS.put("^", "%5E");
      ENCODE_URL_REPLACEMENTS.put("[", "%5B");
      ENCODE_URL_REPLACEMENTS.put("]", "%5D");
      ENCODE_URL_REPLACEMENTS.put("`", "%60");
      // The LITERAL flag makes each key match itself verbatim, so characters such as | ^ [ are not
      // read as regex syntax. It also keeps pattern().pattern() equal to the key, which encodeURL
      // uses to look up the replacement.
      ENCODE_URL_MATCHERS = makeThreadLocalMatchers(ENCODE_URL_REPLACEMENTS.keySet(), Pattern.LITERAL);
    }

    /**
     * Each matcher in turn replaces every occurrence of its character. No replacement contains a
     * key character, so the order in which the set yields matchers does not change the result: a
     * b|c becomes a%20b%7Cc. Because % is not a key, existing escapes are left as they are.
     */
    public static String encodeURL(String url) {
      Set<Matcher> matchers = ENCODE_URL_MATCHERS.get();

      for (Matcher matcher : matchers) {
        url = matcher
            .reset(url)
            .replaceAll(Matcher.quoteReplacement(ENCODE_URL_REPLACEMENTS.get(matcher.pattern().pattern())));
      }
      return url;
    }

    @Override
    protected URI createLocationURI(final String location) throws ProtocolException {
      String newLocation = location;
      try {
        // The string is parsed only to test whether it is valid; the resulting URI is discarded.
        new URI(newLocation);
      } catch (URISyntaxException ex) {
        // Only escape unsafe characters when the location isn't a valid URI as-is
        newLocation = encodeURL(newLocation);
      }
      // The superclass still parses newLocation, whether or not it was escaped.
      return super.createLocationURI(newLocation);
    }
  }

  /**
   * One provider holds all credentials; each auth with method adds an entry keyed by AuthScope,
   * and a later call with an equal scope replaces the earlier credentials.
   */
  private final BasicCredentialsProvider credentialsProvider;
  /**
   * Redirect, cookie and auth-scheme settings collect in this mutable builder and are frozen into
   * a RequestConfig only in build.
   */
  private final RequestConfig.Builder requestConfig;

  private ApacheHttpClientComponentBuilder(ClientBuilder clientBuilder) {
    super(clientBuilder);
    ((JerseyClientBuilder) builder).getConfiguration().connectorProvider(new ApacheConnectorProvider());
    credentialsProvider = new BasicCredentialsProvider();
    requestConfig = RequestConfig.custom();
    // Digest is preferred over Basic by default; the NTLM with method replaces this list.
    requestConfig.setTargetPreferredAuthSchemes(Lists.newArrayList("Digest", "Basic"));
    builder.property("jersey.config.apache.client.redirectStrategy", new CustomRedirectStrategy());
  }

  @Override
  public Configurator<Client> withConnManager(ConnectionManagerBuilder<?> connectionManagerBuilder) {
    // The connection manager is built right away, so later changes to connectionManagerBuilder do
    // not reach this client.
    builder.property("jersey.config.apache.client.connectionManager", connectionManagerBuilder.build());
    return this;
  }

  @Override
  public HttpClientComponentBuilder with(ProxyConfig.Properties config) {
    String proxyURL = config.url();
    // An empty proxy URL skips proxy setup entirely; proxy credentials are set only when both the
    // username and the password are non-empty.
    if (!Strings.isNullOrEmpty(proxyURL)) {
      builder.property("jersey.config.client.proxy.uri", proxyURL);
      String proxyUsername = config.username();
      String proxyPassword = config.password();
      if (!Strings.isNullOrEmpty(proxyUsername) && !Strings.isNullOrEmpty(proxyPassword)) {
        builder.property("jersey.config.client.proxy.username", proxyUsername);
        builder.property("jersey.config.client.proxy.password", proxyPassword);
      }
    }
    return this;
  }

  @Override
  public Client build() {
    // Every client built here shares the same credentials provider instance, while the request
    // config is a snapshot taken at this call.
    return builder
        .property("jersey.config.apache.client.credentialsProvider", credentialsProvider)
        .property("jersey.config.apache.client.requestConfig", requestConfig.build())
        .build();
  }

  @Override
  public HttpClientComponentBuilder with(TimeoutsConfig.Properties config) {
    builder.property("jersey.config.client.connectTimeout", config.connectTimeoutMs());
    builder.property("jersey.config.client.readTimeout", config.readTimeoutMs());
    return this;
  }

  @Override
  public HttpClientComponentBuilder with(RedirectConfig.Properties config) {
    requestConfig.setMaxRedirects(config.maxRedirects());
    requestConfig.setRedirectsEnabled(config.enableRedirects());
    return this;
  }

  @Override
  public HttpClientComponentBuilder with(CookieConfig.Properties config) {
    // valueOf throws IllegalArgumentException when the policy string names no Policies constant,
    // and a known constant missing from the map gets ignoreCookies.
    String policy = COOKIE_POLICY_MAPPING.get(CookieConfig.Policies.valueOf(config.policy()));
    requestConfig.setCookieSpec(policy == null ? "ignoreCookies" : policy);
    return this;
  }

  @Override
  public HttpClientComponentBuilder with(BasicAuthConfig.Properties config) {
    // A null scope becomes AuthScope.ANY in toAuthScope, so these credentials apply to any host,
    // port, realm and scheme.
    return with(null, config);
  }

  @Override
  public HttpClientComponentBuilder with(AuthScopeConfig.Properties scope, BasicAuthConfig.Properties config) {
    credentialsProvider.setCredentials(
        toAuthScope(scope),
        new UsernamePasswordCredentials(config.user(), config.password())
    );
    return this;
  }

  @Override
  public Configurator<Client> with(DigestAuthConfig.Properties config) {
    return with(null, config);
  }

  @Override
  public Configurator<Client> with(AuthScopeConfig.Properties scope, DigestAuthConfig.Properties config) {
    // Digest stores the same username and password credentials type as Basic; which scheme is used
    // depends on the server's challenge and the preferred-scheme order.
    credentialsProvider.setCredentials(
        toAuthScope(scope),
        new UsernamePasswordCredentials(config.user(), config.password())
    );
    return this;
  }

  @Override
  public HttpClientComponentBuilder with(NTLMConfig.Properties config) {
    return with(null, config);
  }

  @Override
  public HttpClientComponentBuilder with(AuthScopeConfig.Properties scope, NTLMConfig.Properties config) {
    NTCredentials ntCredentials =
        new NTCredentials(config.user(), config.password(), config.workstation(), config.domain());
    credentialsProvider.setCredentials(toAuthScope(scope), ntCredentials);

    // Putting NTLM first makes it preferred whenever the server offers several schemes, and the
    // list is replaced for the whole client, not only for this scope.
    List<String> targetPreferredAuthSchemes = Lists.newArrayList("NTLM", "Digest", "Basic");
    requestConfig.setTargetPreferredAuthSchemes(targetPreferredAuthSchemes);
    return this;
  }

  private AuthScope toAuthScope(AuthScopeConfig.Properties scope) {
    if (scope == null) {
      return AuthScope.ANY;
    }
    // Each field is passed unchanged; in Apache's AuthScope, a null host, realm or scheme and a
    // port of -1 act as wildcards.
    return new AuthScope(scope.host(), scope.port(), scope.realm(), scope.scheme());
  }
}
