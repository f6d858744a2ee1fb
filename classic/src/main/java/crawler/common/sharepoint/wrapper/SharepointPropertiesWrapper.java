/*
 * Holds the SharePoint crawl settings as public fields. They are filled either one by one after
 * the no-argument constructor, or all at once by the static builder. The builder reads
 * fetcher-scoped keys and a few global keys from a config view, applies defaults to most optional
 * values, and passes everything to the full constructor. Security trimming and its LDAP connection
 * details come from one global map and are read only when that map exists. getLdapUrl later
 * assembles a URL from the stored LDAP host, port and SSL flag. No setters exist, so values
 * assigned directly to fields skip the constructor's combining rule.
 */
package crawler.common.sharepoint.wrapper;

import crawler.common.config.CrawlConfig;
import crawler.fetch.Fetcher;

import java.util.Map;

public class SharepointPropertiesWrapper {

  public String username;
  public String password;
  public String domain;
  public boolean fba;
  public boolean avoidSslHostnameVerification;
  /**
   * The builder falls back to 600000 when the sharepoint_services_timeout key is absent.
   */
  public long servicesTimeout;
  /**
   * Set through the full constructor, this is the AND of the requested trimming flag and
   * spSecurityTrimming, so it can be false even when the global trimming map is present.
   */
  public boolean securityTrimming;
  public boolean spSecurityTrimming;

  /**
   * Taken from the global config rather than the fetcher-scoped view, so it holds the same links
   * any other reader of that global key sees.
   */
  public String[] startLinks;
  public boolean diagnosticMode;

  public boolean logSoapMessages;
  public boolean replaceInvalidXmlEntities;
  public String ldapHost;
  /**
   * The builder leaves -1 here unless the trimming map supplies a port, and getLdapUrl omits the
   * port for any value that is not positive.
   */
  public int ldapPort;
  public String ldapSearchBase;
  public String ldapUserBase;
  public String ldapGroupBase;
  public String ldapReadGroupType;
  public boolean ldapSsl;
  public boolean ldapFollowReferrals;
  public boolean enableHttpHeadersDebugging;
  public boolean removePrePendedIds;
  public boolean sharepointOnline;

  public String proxyHost;
  /**
   * Boxed, so it is null after the no-argument constructor; the builder stores -1 when proxyPort
   * is not configured.
   */
  public Integer proxyPort;
  public String adUsername;
  public String adPassword;
  public String dnsSuffix;
  public String adfsStsIssuerUri;
  public String userAgent;

  public String appAuthClientId;
  public String appAuthPfx;
  public String appAuthPfxPassword;
  public String appAuthClientSecret;
  public String appAuthRefreshToken;
  public String appAuthTenant;
  public String appAuthAzureLoginEndpoint;

    /**
     * The builder default is 10800000 ms, which is three hours.
     */
    public Long loginCookieRefreshRateMs;

    /**
     * These connection-pool and timeout fields are boxed and stay null unless assigned. The
     * builder's defaults are -1 for both connection limits, 600000 idle timeout, 360000 TTL, 5000
     * connect timeout and 300000 request timeout.
     */
    public Integer maxConnectionsPerHost;
    public Integer maxConnections;
    public Integer pooledConnectionIdleTimeout;
    public Integer pooledConnectionTtl;
    public Integer connectTimeout;
    public Integer requestTimeout;

  /**
   * Builder defaults are 1 attempt, 600000 ms max wait, 1000 ms first backoff delay, 60000 ms max
   * backoff delay and a delay factor of 1.2. The factor is read as a Double and narrowed to float
   * before it is stored.
   */
  public Integer retryAttempts;
  public Long retryMaxWaitMs;
  public Long retryBackoffDelayMs;
  public Long retryBackoffMaxDelayMs;
  public Float retryBackoffDelayFactor;
  
  public Boolean fetchWebdavFiles;

  /**
   * The builder defaults aclCommitAfter to 1800000 and contentCommitAfter to -1.
   */
  public Integer aclCommitAfter;
  public Integer contentCommitAfter;
  public Boolean fetchTaxonomies;

  /**
   * Leaves primitives at zero or false and boxed fields at null, so callers must assign every
   * field they rely on.
   */
  public SharepointPropertiesWrapper(){}

  /**
   * Copies each argument into its field. The only exception is securityTrimming, which is combined
   * with spSecurityTrimming. startLinks keeps the caller's array reference, so later changes to
   * that array show through here. Primitive arguments such as maxConnections are autoboxed, so the
   * matching boxed fields are never null after this constructor.
   */
  public SharepointPropertiesWrapper(String username, String password, String domain, boolean fba, boolean avoidSslHostnameVerification,
                                     long servicesTimeout, boolean securityTrimming, boolean spSecurityTrimming, String[] startLinks, boolean diagnosticMode, boolean logSoapMessages, boolean replaceInvalidXmlEntities,
                                     boolean sharepointOnline, String ldapHost, int ldapPort, String ldapReadGroupType, String ldapSearchBase, String ldapUserBase, String ldapGroupBase, boolean ldapSsl,
                                     boolean ldapFollowReferrals, boolean enableHttpHeadersDebugging, boolean removePrePendedIds, String adUsername, String adPassword, String dnsSuffix, String proxyHost,
                                     Integer proxyPort, String userAgent, String appAuthClientId, String appAuthPfx, String appAuthPfxPassword, String appAuthClientSecret, String appAuthRefreshToken, String appAuthTenant, String appAuthAzureLoginEndpoint, long loginCookieRefreshRateMs,
                                     int maxConnectionsPerHost, int maxConnections, int pooledConnectionIdleTimeout, int pooledConnectionTtl, int connectTimeout, int requestTimeout,
                                     int retryAttempts, long retryMaxWaitMs, long retryBackoffDelayMs, long retryBackoffMaxDelayMs, float retryBackoffDelayFactor, boolean fetchWebdavFiles, int aclCommitAfter, int contentCommitAfter, boolean fetchTaxonomies) {
    this.username = username;
    this.password = password;
    this.domain = domain;
    this.fba = fba;
    this.avoidSslHostnameVerification = avoidSslHostnameVerification;
    this.servicesTimeout = servicesTimeout;
    this.securityTrimming = securityTrimming && spSecurityTrimming;//ensure this is only ever true if both are true
    this.spSecurityTrimming = spSecurityTrimming;
    this.startLinks = startLinks;
    this.diagnosticMode = diagnosticMode;
    this.logSoapMessages = logSoapMessages;
    this.ldapHost = ldapHost;
    this.ldapPort = ldapPort;
    this.ldapReadGroupType = ldapReadGroupType;
    this.ldapSearchBase = ldapSearchBase;
    this.ldapUserBase = ldapUserBase;
    this.ldapGroupBase = ldapGroupBase;
    this.ldapSsl = ldapSsl;
    this.enableHttpHeadersDebugging = enableHttpHeadersDebugging;
    this.removePrePendedIds = removePrePendedIds;
    this.replaceInvalidXmlEntities = replaceInvalidXmlEntities;
    this.ldapFollowReferrals = ldapFollowReferrals;
    this.sharepointOnline = sharepointOnline;
    this.appAuthClientId = appAuthClientId;
    this.appAuthPfx = appAuthPfx;
    this.appAuthPfxPassword = appAuthPfxPassword;
    this.appAuthTenant = appAuthTenant;
    this.appAuthClientSecret = appAuthClientSecret;
    this.appAuthRefreshToken = appAuthRefreshToken;
    this.appAuthAzureLoginEndpoint = appAuthAzureLoginEndpoint;
      this.loginCookieRefreshRateMs = loginCookieRefreshRateMs;
    this.adUsername = adUsername;
    this.adPassword = adPassword;
    this.dnsSuffix = dnsSuffix;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.maxConnectionsPerHost = maxConnectionsPerHost;
    this.maxConnections = maxConnections;
    this.pooledConnectionIdleTimeout = pooledConnectionIdleTimeout;
    this.pooledConnectionTtl = pooledConnectionTtl;
    this.connectTimeout = connectTimeout;
    this.requestTimeout = requestTimeout;
    this.userAgent = userAgent;
    this.retryAttempts = retryAttempts;
    this.retryMaxWaitMs = retryMaxWaitMs;
    this.retryBackoffDelayMs = retryBackoffDelayMs;
    this.retryBackoffMaxDelayMs = retryBackoffMaxDelayMs;
    this.retryBackoffDelayFactor = retryBackoffDelayFactor;
    this.fetchWebdavFiles = fetchWebdavFiles;
    this.aclCommitAfter = aclCommitAfter;
    this.contentCommitAfter = contentCommitAfter;
    this.fetchTaxonomies = fetchTaxonomies;
  }

  public String getLdapUrl(){
    String url;
    if (ldapSsl) {
      url = "ldaps://";
    } else {
      url = "ldap://";
    }
    url += ldapHost;
    // Zero and negative ports, including the builder's -1 default, are left out, so the URL
    // carries no explicit port.
    if (ldapPort > 0) {
      url +=  ":" + ldapPort;
    }
    return url;
  }

  /**
   * Reads every setting in a fixed sequence and returns a new wrapper built by the full
   * constructor. Keys without a default are returned exactly as the config view gives them.
   */
  public static SharepointPropertiesWrapper buildSharepointPropertiesWrapper(CrawlConfig.View<Fetcher> config) {
    String username = config.getString("username");
    String password = config.getString("password");
    String domain = config.getString("domain");
    // Boolean.parseBoolean("false") is simply false, so FBA is off unless the fba_enabled key
    // enables it.
    boolean fba = config.getBoolean("fba_enabled", Boolean.parseBoolean("false"));
    boolean avoidSslHostnameVerification = config.getBoolean("avoid_ssl_hostname_verification");
    long servicesTimeout = config.getLong("sharepoint_services_timeout", 600000L);
    String[] startLinks = config.getGlobalStringArray("startLinks");
    boolean diagnosticMode = config.getGlobalBoolean("diagnosticMode");
    // The global value is cast unchecked to a map. Any non-null value turns trimming on here,
    // whatever its entries, but the stored flag still also needs the SharePoint-specific flag
    // below.
    Map<String,Object> securityTrimmingContainer = (Map<String,Object>) config.getGlobal("enable_security_trimming");
    boolean securityTrimming = securityTrimmingContainer != null;
    boolean enableHttpHeadersDebugging = config.getBoolean("enable_http_headers_debugging", false); // default is disabled
    boolean removePrependedIds = config.getBoolean("remove_prepended_ids", true);
    boolean logSoapMessages = config.getBoolean("log_sharepoint_xml", Boolean.parseBoolean("false"));
    boolean replaceInvalidXmlEntities = config.getBoolean("replace_invalid_xml_entities", Boolean.parseBoolean("false"));

    // These defaults survive into the wrapper when the trimming map is absent: no LDAP host, port
    // -1, plain LDAP, and referrals followed.
    String ldapHost = null;
    int ldapPort = -1;
    boolean ldapUseSsl = false;
    String ldapSearchBase = null;
    String ldapGroupBase = null;
    String ldapUserBase = null;
    String ldapReadGroupType = null;
    boolean ldapFollowReferrals = true;
    boolean spSecurityTrimming = false;
    if (securityTrimming) {
      // A missing or null f.enable_sharepoint_security_trimming entry keeps false. A present value
      // is cast to boolean, so it must be stored as a Boolean.
      spSecurityTrimming = securityTrimmingContainer.get("f.enable_sharepoint_security_trimming") == null ?
              spSecurityTrimming : (boolean) securityTrimmingContainer.get("f.enable_sharepoint_security_trimming");
      ldapHost = (String) securityTrimmingContainer.get("f.ldap_host");
      // The f.ldap_port, f.ldap_use_ssl and f.ldap_follow_referrals entries use containsKey. When
      // present, their value is cast to the primitive type and replaces the default, so each must
      // be stored as an Integer or a Boolean.
      ldapPort = securityTrimmingContainer.containsKey("f.ldap_port") ?
              (int) securityTrimmingContainer.get("f.ldap_port") : ldapPort;
      ldapUseSsl = securityTrimmingContainer.containsKey("f.ldap_use_ssl") ?
              (boolean) (securityTrimmingContainer.get("f.ldap_use_ssl")) : ldapUseSsl;
      // String entries are read with get and cast directly, so an absent key leaves null in the
      // wrapper.
      ldapSearchBase = (String) securityTrimmingContainer.get("f.ldap_search_base");
      ldapUserBase = (String) securityTrimmingContainer.get("f.ldap_user_base");
      ldapGroupBase = (String) securityTrimmingContainer.get("f.ldap_group_base");
      ldapReadGroupType = (String) securityTrimmingContainer.get("f.ldap_read_groups_type");
      ldapFollowReferrals = securityTrimmingContainer.containsKey("f.ldap_follow_referrals") ?
              (boolean) securityTrimmingContainer.get("f.ldap_follow_referrals") : ldapFollowReferrals;
    }
    boolean sharepointOnline = config.getBoolean("sharepoint_online");
    String adUsername = config.getString("adUsername");
    String adPassword = config.getString("adPassword");
    String dnsSuffix = config.getString("dnsSuffix");
    String userAgent = config.getString("user_agent");
    String appAuthClientId = config.getString("app_auth_client_id");
    String appAuthPfx = config.getString("app_auth_pfx");
    String appAuthPfxPassword = config.getString("app_auth_pfx_password");
    String appAuthClientSecret = config.getString("app_auth_client_secret");
    String appAuthRefreshToken = config.getString("app_auth_refresh_token");
    String appAuthTenant = config.getString("app_auth_tenant");
    String appAuthAzureLoginEndpoint = config.getString("app_auth_azure_login_endpoint");
    // Long.parseLong("10800000") yields the three-hour default in milliseconds.
    Long loginCookieRefreshRateMs = config.getLong("loginCookieRefreshRateMs", Long.parseLong("10800000"));
    String proxyHost = config.getString("proxyHost");
    Integer proxyPort = config.getInteger("proxyPort", -1);
    Integer maxConnectionsPerHost = config.getInteger("max_connections_per_host", Integer.parseInt("-1"));
    Integer maxConnections = config.getInteger("max_connections", Integer.parseInt("-1"));
    Integer pooledConnectionIdleTimeout = config.getInteger("pooled_connection_idle_timeout", Integer.parseInt("600000"));
    Integer pooledConnectionTtl = config.getInteger("pooled_connection_ttl", Integer.parseInt("360000"));
    Integer connectTimeout = config.getInteger("connect_timeout", Integer.parseInt("5000"));
    Integer requestTimeout = config.getInteger("request_timeout", Integer.parseInt("300000"));
    Integer retryAttempts = config.getInteger("retry_attempts", Integer.parseInt("1"));
    Long retryMaxWaitMs = config.getLong("retry_max_wait_ms", Long.parseLong("600000"));
    Long retryBackoffDelayMs = config.getLong("retry_backoff_delay_ms", Long.parseLong("1000"));
    Long retryBackoffMaxDelayMs = config.getLong("retry_backoff_max_delay_ms", Long.parseLong("60000"));
    // Read with a generic getter and cast to Double, so a configured value must be stored as a
    // Double for this cast to succeed.
    Double retryBackoffDelayFactor = (Double) config.get("retry_backoff_delay_factor", Double.parseDouble("1.2"));
    Boolean fetchWebdavFiles = config.getBoolean("fetch_webdav_files", Boolean.parseBoolean("false"));
    Integer aclCommitAfter = config.getInteger("acl_commit_after", Integer.parseInt("1800000"));
    Integer contentCommitAfter = config.getInteger("content_commit_after", Integer.parseInt("-1"));
    Boolean fetchTaxonomies=config.getBoolean("fetch_taxonomies", Boolean.parseBoolean("false"));


    // The arguments must follow the constructor's exact parameter order. Many neighbouring
    // parameters share a type, such as the LDAP strings and the boolean flags, so a swapped pair
    // would still compile but store values in the wrong fields. ldapUseSsl fills the ldapSsl
    // parameter, and the retry factor is narrowed to float here.
    return new SharepointPropertiesWrapper(username, password, domain, fba, avoidSslHostnameVerification,
            servicesTimeout, securityTrimming, spSecurityTrimming, startLinks, diagnosticMode, logSoapMessages, replaceInvalidXmlEntities, sharepointOnline,
            ldapHost, ldapPort, ldapReadGroupType, ldapSearchBase, ldapUserBase, ldapGroupBase, ldapUseSsl, ldapFollowReferrals, enableHttpHeadersDebugging, removePrependedIds,
            adUsername, adPassword, dnsSuffix, proxyHost, proxyPort, userAgent, appAuthClientId, appAuthPfx, appAuthPfxPassword, appAuthClientSecret, appAuthRefreshToken, appAuthTenant, appAuthAzureLoginEndpoint,
            loginCookieRefreshRateMs, maxConnectionsPerHost, maxConnections, pooledConnectionIdleTimeout, pooledConnectionTtl, connectTimeout, requestTimeout, retryAttempts, retryMaxWaitMs, retryBackoffDelayMs, retryBackoffMaxDelayMs, retryBackoffDelayFactor.floatValue(), fetchWebdavFiles, aclCommitAfter, contentCommitAfter, fetchTaxonomies);
  }
}
