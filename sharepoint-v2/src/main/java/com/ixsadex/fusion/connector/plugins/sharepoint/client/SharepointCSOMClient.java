/*
 * Reads SharePoint sites, lists, items, security principals, taxonomy and change events through
 * the client-side object model query endpoint. Most public queries start the same way: they get a
 * form digest for a URL, which is a SOAP call cached per URL and retried while it comes back
 * empty. They then post an XML payload from SharepointCSOMUtil with that digest and the
 * forms-based-auth cookie, and scan the returned JSON array for the map whose _ObjectType_ they
 * expect. Private build methods turn that map into model objects. Site, object identity, list and
 * content type name caches let repeated lookups skip the server. Paged methods hand each batch to
 * a consumer and return the next paging info or change token, and failures inside the request
 * methods are mostly logged and turned into an empty Optional, an empty list or false.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointColumnNotFound;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointNoListFoundException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fba.FBAAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.fba.FBACookie;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeGroupEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListItemEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeUserEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeWebEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.property.Properties;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleDefinition;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSiteCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTerm;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTermGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTermSetCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.retryer.SharepointFailsafeRetryer;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointXMLUtil;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.RuntimeDelegate;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Builds on DefaultSharepointClient, using the inherited httpClient, sharepointVersion and helpers
 * such as getAdditionalHeaders, getGuidFromString, getDateFromString and siteHasNoIndex. Every
 * query request sets X-RequestForceAuthentication and sends the cached digest as X-RequestDigest.
 * It also adds the extra headers and the cookies from getCookies, both taken for the site
 * collection URL.
 */
public class SharepointCSOMClient extends DefaultSharepointClient implements SharepointClient {
  private static final Logger logger = LoggerFactory.getLogger(SharepointCSOMClient.class);

  /**
   * Connector settings read at call time: FBA credentials in ntlmProperties, apiQueryRowLimit and
   * changeApiQueryRowLimit as page sizes, and builtInFieldNames, which keeps known columns out of
   * a list item's additionalFields.
   */
  protected final SharepointConfig.Properties properties;
  /**
   * Maps a content type ID to its name and is filled by getContentTypeFromListItemData. A lookup
   * that found nothing is stored as an empty string, so the server is not asked again for that ID.
   * Because it is keyed by the ID alone, lists that share an ID share the cached name. It holds at
   * most 10000 entries with no time-based expiry.
   */
  protected Cache<String, String> contentNameCache;
  /**
   * Keyed by whatever URL the caller passes, site collection or site. Cache.get stores whatever
   * the loader returns, so an empty Optional from a failed digest fetch is kept too, and later
   * calls for that URL get empty until the entry expires.
   */
  protected Cache<String, Optional<String>> digestCache;
  /**
   * Wraps the digest SOAP call; the predicate set in the constructor makes it try again whenever
   * the call returns a non-null but empty Optional.
   */
  protected Retryer retryEmptyResponses;

  /**
   * Holds one login session per FBA user and web application URL, carrying the cookie string and
   * its expiry time in epoch milliseconds.
   */
  protected final LoginSessionStore loginSessionStore;
  /**
   * Performs the forms-based login whose cookie is stored in the session.
   */
  private final FBAAuthenticator fbaAuthenticator;

  /**
   * Site objects keyed by getSiteCacheKey, filled by both getSiteMetadataForSiteUrl and
   * getSiteMetadataForSiteGuid and capped at 5000 entries; close empties it.
   */
  protected Cache<String, SharepointSite> sitesCacheByGuid = CacheBuilder.newBuilder().maximumSize(5000).build();
  /**
   * Holds two kinds of keys: server-relative URLs, written by getSiteMetadataForSiteUrl, and full
   * site collection URLs, written by getSiteCollectionObjectIdentityFromUrl and buildSiteCollection. Values always have
   * the GUID removed by removeGuidFromObjectIdentity.
   */
  protected Cache<String, String> siteObjectIdentityCacheByUrl = CacheBuilder.newBuilder().maximumSize(400000).build();
  /**
   * Values are Optionals; empty results are removed right after loading, so only found lists stay cached.
   */
  protected Cache<String, Optional<SharepointList>> listCacheByGuid = CacheBuilder.newBuilder().maximumSize(5000).build();

  /**
   * Joins the two parts with a semicolon, so collection URL siteA and GUID g1 give the key
   * siteA;g1, and the same GUID under another collection gets its own entry.
   */
  private String getSiteCacheKey(String siteCollectionUrl, String siteGuid) {
    return siteCollectionUrl + ";" + siteGuid;
  }

  @Inject
  public SharepointCSOMClient(SharepointHttpClient httpClient, SharepointConfig config, SharepointVersion sharepointVersion,
                              LoginSessionStore loginSessionStore, FBAAuthenticator fbaAuthenticator) {
    // The last argument tells the base client whether SharePoint Online authentication is
    // configured, as judged by SharepointUtil from the online auth settings.
    super(httpClient, config, sharepointVersion, SharepointUtil.isSharepointOnline(config.properties().sharepointOnlineAuthProperties()));
    this.properties = config.properties();
    // The predicate is checked on each attempt's result. Optional.empty() triggers another
    // attempt, a present digest stops retrying, and a null result is not retried.
    this.retryEmptyResponses = new SharepointFailsafeRetryer(config.properties().fetchRetryProperties())
        .<Optional<String>>withRetryIf(s -> s != null && !s.isPresent());

    this.contentNameCache = CacheBuilder.newBuilder().maximumSize(10000).build();
    // digests are cached per URL for 30 secs
    this.digestCache = CacheBuilder.newBuilder().maximumSize(50000).expireAfterWrite(30, TimeUnit.SECONDS).build();
    this.loginSessionStore = loginSessionStore;
    this.fbaAuthenticator = fbaAuthenticator;
  }

  @Override
  protected List<Cookie> getCookies(String siteUrl) {
    // Cookies are sent only when formsBasedAuth is exactly Boolean.TRUE; a null or false setting
    // means an empty cookie list.
    if (Boolean.TRUE.equals(properties.ntlmProperties().formsBasedAuth())) {
      // The session is looked up per configured user and the site's web application URL, so all
      // sites under one web application share one cookie.
      final LoginSessionStore.LoginSession loginSession =
          loginSessionStore.get(properties.ntlmProperties().user(),
              SharepointUtil.getWebApplicationUrl(siteUrl));
      // A session without cookies counts as expired, with the value -1. Otherwise the remaining
      // lifetime is expiry minus now, and only a negative value triggers a new login, so a value
      // of exactly 0 still reuses the cookie.
      long timeUntilCookieExpires = loginSession.getCookies() == null ? -1 : loginSession.getExpiresSystemMillis() - System.currentTimeMillis();
      if (timeUntilCookieExpires < 0) {
        logger.info("Obtaining FBA login cookie because {}",
            loginSession.getCookies() == null ? "this is the first time it has been called from this thread" : "timeUntilCookiesExpires = " + timeUntilCookieExpires);
        FBACookie cookie = null;
        try {
          cookie = fbaAuthenticator.getAuthCookies(properties.ntlmProperties().user(), properties.ntlmProperties().password(), siteUrl, null, null);
          // A null result is turned into an exception so it takes the same logged failure path as
          // a login error.
          if (cookie == null) {
            throw new Exception("Null cookie");
          }
          logger.debug("Got the cookie from FBA auth");

          // The expiry is set 2000 ms before the server timeout, so the cookie is renewed slightly
          // early; for an 1800 second timeout the session expires 1,798,000 ms after now.
          loginSession.setExpiresSystemMillis(System.currentTimeMillis() + cookie.getTimeoutSeconds() * 1000 - 2000);
          // Expiry and cookie are written only after a successful login. A failed login leaves the
          // session unchanged, so the next call tries again.
          loginSession.setCookies(cookie.toString());
        } catch (Exception e) {
          logger.error("Was not able from cookie from FBA login.", e);
          // On failure the request goes out with no cookie instead of failing here.
          return Collections.emptyList();
        }
      } else {
        logger.debug("Re-using FBA login cookie. Time until expiration: {} ms", timeUntilCookieExpires);
      }
      // The stored string is parsed back into a JAX-RS Cookie through the runtime's header
      // delegate, so on this path the returned list holds exactly one cookie.
      Cookie cookie = RuntimeDelegate.getInstance().createHeaderDelegate(Cookie.class).fromString(loginSession.getCookies());
      return Lists.newArrayList(cookie);
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public Optional<String> getUpdatedFormDigestInformation(String siteCollectionUrl) {
    try {
      // Each URL gets its own digest, and callers pass either the site collection URL or a site
      // URL, so the two are cached separately. Checked exceptions from the loader arrive wrapped
      // in ExecutionException and are rethrown unchecked. Unchecked ones surface as Guava's
      // UncheckedExecutionException, which is not caught here.
      return digestCache.get(siteCollectionUrl, () -> getUpdatedFormDigestInformationImpl(siteCollectionUrl));
    } catch (ExecutionException e) {
      throw new RuntimeException("Could not get form digest information", e);
    }
  }

  private Optional<String> getUpdatedFormDigestInformationImpl(String siteCollectionUrl) {
    // The SOAP endpoint for the digest request is derived from the site collection URL by
    // SharepointCSOMUtil.
    String url = SharepointCSOMUtil.getUpdatedFormDigestInformationRestUrl(siteCollectionUrl);

    // The whole request, including building the envelope, runs inside the retryer, so every
    // attempt sends a fresh request. The Optional.empty() returned at the end is what makes the
    // retryer try again.
    return retryEmptyResponses.get(() -> {
      final StringBuilder payload = new StringBuilder();
      payload
          .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
          .append("<soap:Envelope ")
          .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
          .append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ")
          .append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n")
          .append("<soap:Body>\n")
          .append("<GetUpdatedFormDigestInformation xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"/>\n")
          .append("</soap:Body>\n")
          .append("</soap:Envelope>");

      try {
        Entity<String> entity = Entity.entity(payload.toString(), MediaType.TEXT_XML_TYPE);
        Response response = null;
        try {
          // Unlike the query methods, this request carries no X-RequestDigest header, since it is
          // the call that obtains the digest. It asks for XML and names
          // GetUpdatedFormDigestInformation in the SOAPAction header.
          response = httpClient.request(url)
              .withHeader("Accept", "text/xml")
              .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetUpdatedFormDigestInformation")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity);

          InputStream is = null;
          try {
            is = response.readEntity(InputStream.class);
            Document document = SharepointXMLUtil.loadDocument(new InputSource(is));
            // The first DigestValue element anywhere in the SOAP reply is used, trimmed of
            // surrounding whitespace because it becomes a header value.
            return Optional.of(SharepointXMLUtil.getTextNode("//DigestValue", document).trim());
          } finally {
            if(is != null) {
              is.close();
            }
          }
        } finally {
          if (response != null) {
            response.close();
          }
        }
      } catch (Exception e) {
        // A failure whose message contains 0x81020071 is thrown out of the attempt instead of
        // being logged. Every other failure falls through to the empty result, which the retryer
        // treats as a reason to try again.
        if (StringUtils.containsIgnoreCase(e.getMessage(), "0x81020071")) {
          throw e;
        }
        logger.error("Error while processing getUpdatedFormDigestInformation with site collection URL [{}]", siteCollectionUrl, e);
      }
      return Optional.empty();
    });
  }

  @Override
  public Optional<SharepointSiteCollection> getSiteCollectionMetadata(String siteCollectionUrl) {
    // Without a digest no query can be sent, so the method answers empty without trying the
    // request.
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) {
      return Optional.empty();
    }
    return processQueryGetSiteCollectionMetadata(siteCollectionUrl, digestValue.get());
  }

  /**
   * Posts the site collection query to the site collection itself and builds the result with
   * buildSiteCollection, which also records the collection's object identity.
   */
  protected Optional<SharepointSiteCollection> processQueryGetSiteCollectionMetadata(final String siteCollectionUrl, final String digestValue) {
    final String payload = SharepointCSOMUtil.getProcessQueryGetSiteCollection();

    return processGenericQueryGetSiteMetadata(siteCollectionUrl, siteCollectionUrl, digestValue, payload, (w) -> buildSiteCollection(siteCollectionUrl, w));
  }

  /**
   * Shared by the site collection and site queries: the request goes to siteUrl, while headers and
   * cookies come from siteCollectionUrl. The first row whose _ObjectType_ is SP.Web is handed to
   * function and its result returned at once, so rows after it are not checked for errors. Any
   * exception, whether from the request, the error check or function itself, is logged and gives
   * empty, as does a reply without an SP.Web row.
   */
  private <T> Optional<T> processGenericQueryGetSiteMetadata(String siteCollectionUrl, String siteUrl, String digestValue, String payload,
                                                             Function<Map<String, Object>, T> function) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    try {
      Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      // The reply is a JSON array of mixed rows; only Map rows are looked at, and each passes
      // through handleErrorsIfPresent before its type is compared.
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          if ("SP.Web".equals(possibleResponseContents.get("_ObjectType_"))) {
            Map<String, Object> data = possibleResponseContents;

            return Optional.of(function.apply(data));
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error while processing processGenericQueryGetSiteMetadata with url [{}]", siteUrl, e);
    }

    return Optional.empty();
  }

  /**
   * Builds a site collection object from an SP.Web map. The site collection URL becomes the id,
   * and the change token is made from that URL and the stripped object identity at the current UTC
   * time.
   */
  private SharepointSiteCollection buildSiteCollection(String _siteCollectionUrl, Map<String, Object> data) {
    // Known before the sub-sites are built, which look it up by the site collection URL.
    siteObjectIdentityCacheByUrl.put(_siteCollectionUrl, SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_")));
    // Each sub-site is built with an empty sub-site list and calls
    // getSiteCollectionObjectIdentityFromUrl. The identity cached just above lets that call skip a
    // fresh site collection fetch, which would otherwise build these same sub-sites again.
    final List<SharepointSite> listSubSites = buildSubSites(data, (d) -> buildSiteFromWebInfo(_siteCollectionUrl, d));
    final List<SharepointRoleDefinition> listRoleDefinitions = buildRoleDefinitions("RoleDefinitions", data);
    final boolean _noIndex = siteHasNoIndex(_siteCollectionUrl);

    return new SharepointSiteCollection.Builder() {
      {
        id = _siteCollectionUrl;
        serverRelativeUrl = (String) data.get("ServerRelativeUrl");
        // An Id that getGuidFromString cannot parse leaves the guid null instead of failing the
        // build.
        guid = SharepointCSOMClient.this.getGuidFromString((String) data.get("Id")).orElse(null);
        title = (String) data.get("Title");
        noIndex = _noIndex;
        description = (String) data.get("Description");
        // Missing or unparsable dates fall back to the current time, here and in the site and list
        // builders.
        lastItemModifiedDate = SharepointCSOMClient.this.getDateFromString((String) data.get("LastItemModifiedDate")).orElse(new Date());
        // A missing HasUniqueRoleAssignments flag counts as false.
        hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
        subSites = listSubSites;
        roleDefinitions = listRoleDefinitions;
        objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
        // Reads the builder's id and objectIdentity fields, so this line must stay after both are
        // assigned.
        changeToken = buildChangeToken(id, objectIdentity);
      }
    }.create();
  }

  @Override
  public String buildChangeToken(final String siteCollectionUrl, final String objectIdentity) {
    // Stamps the token with the moment of the call in UTC.
    return buildChangeToken(siteCollectionUrl, objectIdentity, OffsetDateTime.now((ZoneOffset.UTC)));
  }

  public String buildChangeToken(final String siteCollectionUrl, final String objectIdentity, final OffsetDateTime offsetDateTime) {
    // The object identity is split on colons and its third part taken as the GUID; for a:b:c:d
    // that is c. With fewer than three parts this throws ArrayIndexOutOfBoundsException.
    final String[] guidSplit = objectIdentity.split(":");
    final String guid = guidSplit[2];
    return SharepointUtil.formatChangeToken(1, guid, offsetDateTime);
  }

  private SharepointSite buildSiteFromWebInfo(String siteCollectionUrl, Map<String, Object> data) {
    // buildSiteFromMetadata joins the web application URL with the web's server-relative URL to
    // give an absolute site URL.
    return buildSiteFromMetadata(siteCollectionUrl, data, Collections.emptyList());
  }

  private List<SharepointRoleDefinition> buildRoleDefinitions(String key, Map<String, Object> data) {
    // A missing key gives an empty map and a missing _Child_Items_ an empty list, so absent role
    // definitions yield an empty result instead of an error. The same method reads
    // RoleDefinitionBindings for role assignments.
    Map<String, Object> roleDefinitionsMap = (Map<String, Object>) data.getOrDefault(key, Collections.emptyMap());
    List<Map<String, Object>> rawDefinitions = (List<Map<String, Object>>) roleDefinitionsMap.getOrDefault("_Child_Items_", Collections.emptyList());

    return rawDefinitions.stream().map(s -> buildRoleDefinition(s)).collect(Collectors.toList());
  }

  private SharepointRoleDefinition buildRoleDefinition(Map<String, Object> data) {
    return new SharepointRoleDefinition.Builder() {
      {
        // Id must arrive as an Integer; it is widened to long for the model.
        id = ((Integer) data.get("Id")).longValue();
        name = (String) data.get("Name");
        description = (String) data.get("Description");
      }
    }.create();
  }

  @Override
  public Optional<SharepointSite> getSiteMetadataForSiteUrl(final String siteCollectionUrl, final String serverRelativeUrl) {
    // Looks a site up through two caches. The serverRelativeUrl maps to a stripped object
    // identity, and the web GUID read from that identity, joined with the collection URL, maps to
    // the site. A miss in either gives null, which makes getGenericSiteMetadata query the server.
    return getGenericSiteMetadata(
        siteCollectionUrl,
        () -> {
          String siteObjectIdentity = siteObjectIdentityCacheByUrl.getIfPresent(serverRelativeUrl);
          if (siteObjectIdentity != null) {
            String siteGuid = SharepointUtil.getWebGuidFromObjectIdentity(siteObjectIdentity);
            return sitesCacheByGuid.getIfPresent(getSiteCacheKey(siteCollectionUrl, siteGuid));
          }
          return null;
        },
        (digestValue) -> processQueryGetSiteMetadataByUrl(siteCollectionUrl, serverRelativeUrl, digestValue),
        (site) -> {
          // After a successful fetch both caches are filled, so the next call for this relative
          // URL is answered locally. The URL cache key is the relative URL alone, not combined
          // with the collection URL.
          siteObjectIdentityCacheByUrl.put(serverRelativeUrl, SharepointUtil.removeGuidFromObjectIdentity(site.getObjectIdentity()));
          sitesCacheByGuid.put(getSiteCacheKey(siteCollectionUrl, site.getGuid()), site);
        });
  }

  @Override
  public Optional<SharepointSite> getSiteMetadataForSiteGuid(final String siteCollectionUrl, final String siteGuid) {
    // The key is built once and used for both the lookup and the store.
    final String siteCacheKey = getSiteCacheKey(siteCollectionUrl, siteGuid);
    return getGenericSiteMetadata(siteCollectionUrl,
        () -> sitesCacheByGuid.getIfPresent(siteCacheKey),
        (digestValue) -> processQueryGetSiteMetadataByGuid(siteCollectionUrl, siteGuid, digestValue),
        (site) -> sitesCacheByGuid.put(siteCacheKey, site));
  }

  private Optional<SharepointSite> getGenericSiteMetadata(final String siteCollectionUrl,
                                                          final Supplier<SharepointSite> siteCacheSupplier,
                                                          final Function<String, Optional<SharepointSite>> siteResult,
                                                          final Consumer<SharepointSite> siteCacheConsumer) {
    // The order is cache, then digest, then query: a non-null cached site is returned without any
    // request.
    final SharepointSite site = siteCacheSupplier.get();
    if (site != null) {
      return Optional.of(site);
    }

    // A missing digest returns empty and caches nothing.
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if(!digestValue.isPresent()) {
      return Optional.empty();
    }
    final Optional<SharepointSite> siteOptional = siteResult.apply(digestValue.get());
    // Only a present result reaches siteCacheConsumer, so a site that was not found is asked for
    // again on the next call.
    if (siteOptional.isPresent()) {
      siteCacheConsumer.accept(siteOptional.get());
    }
    return siteOptional;
  }

  @Override
  public Optional<SharepointListItem> getListItemMetadata(String siteCollectionUrl, String siteUrl
      , String listDefaultDisplayFormUrl, String listObjectIdentity, Integer itemId) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) {
      return Optional.empty();
    }
    // The list GUID is cut out of the object identity and, together with itemId, goes into the
    // payload; the request targets the site URL.
    final String listGuid = SharepointUtil.getListGuidFromObjectIdentity(listObjectIdentity);
    final String payload = SharepointCSOMUtil.getProcessQueryGetListItemMetadataRequest(listGuid, itemId);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);

    try {
      Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue.get())
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Optional<Map> responseContents = Optional.empty();
      // Every Map row is checked for errors, and the loop does not stop at a match, so if several
      // rows are SP.ListItemCollection the last one wins.
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        return Optional.empty();
      }
      List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      // A collection without _Child_Items_ is treated as an error; the catch below logs it and the
      // method returns empty.
      if (data == null) {
        throw new Exception("Could not getListItemMetadata for listDefaultDisplayFormUrl=" + listDefaultDisplayFormUrl + ", itemId=" + itemId + ", responseList=" + responseList);
      }
      List<SharepointListItem> items = data.stream()
          .map((i) -> buildListItem(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, i))
          .collect(Collectors.toList());
      // Only the first built item is returned, and an empty collection gives empty.
      if (items.size() > 0) {
        return Optional.of(items.get(0));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListItemMetadata with listID={}", listObjectIdentity, e);
    }
    return Optional.empty();
  }

  @Override
  public Optional<SharepointGroup> getGroup(String siteCollectionUrl, Integer groupId) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);

    // The group ID narrows the site groups query to that group, and the first group in its result
    // is returned.
    if (digestValue.isPresent()) {
      List<SharepointGroup> groups = processQueryGetSiteGroups(siteCollectionUrl, groupId, digestValue.get());
      if (!groups.isEmpty()) {
        return Optional.of(groups.get(0));
      }
    }

    return Optional.empty();
  }

  @Override
  public Optional<SharepointUser> getUserById(String siteCollectionUrl, Integer userId) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);

    // The user ID narrows the site users query to that user, and the first user in its result is
    // returned.
    if (digestValue.isPresent()) {
      List<SharepointUser> users = processQueryGetSiteUsers(siteCollectionUrl, userId, digestValue.get());
      if (!users.isEmpty()) {
        return Optional.of(users.get(0));
      }
    }

    return Optional.empty();
  }

  protected Optional<SharepointSite> processQueryGetSiteMetadataByUrl(final String siteCollectionUrl, final String relativeUrl, final String digestValue) {
    final String payload = SharepointCSOMUtil.getProcessQueryGetSiteByUrl(sharepointVersion, relativeUrl);
    // The target is the web application URL plus the relative URL. For /sites/a/b the leading
    // slash is dropped and added back, giving the web application URL followed by /sites/a/b. A
    // relative URL shorter than two characters, such as /, targets the web application URL itself.
    // The first character is always dropped, so the code assumes a leading slash, and a null
    // relative URL throws NullPointerException.
    return processGenericQueryGetSiteMetadata(siteCollectionUrl,
        SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + (relativeUrl.length() < 2 ? "" : "/" + relativeUrl.substring(1)),
        digestValue, payload, w -> buildSite(siteCollectionUrl, w));
  }

  protected Optional<SharepointSite> processQueryGetSiteMetadataByGuid(final String siteCollectionUrl, final String siteGuid, final String digestValue) {
    final String payload = SharepointCSOMUtil.getProcessQueryGetSiteByGuid(sharepointVersion, siteGuid);
    // Unlike the URL variant, the GUID query is posted to the site collection URL, with the site
    // GUID carried in the payload.
    return processGenericQueryGetSiteMetadata(siteCollectionUrl, siteCollectionUrl, digestValue, payload, w -> buildSite(siteCollectionUrl, w));
  }


  private <T> List<T> buildSubSites(Map<String, Object> data, Function<Map<String, Object>, T> function) {
    // Reads Webs._Child_Items_; a missing Webs map or child list gives an empty list.
    Map<String, Object> webs = (Map<String, Object>) data.getOrDefault("Webs", Collections.emptyMap());
    List<Map<String, Object>> rawSites = (List<Map<String, Object>>) webs.getOrDefault("_Child_Items_", Collections.emptyList());

    return rawSites.stream().map(s -> function.apply(s)).collect(Collectors.toList());
  }

  private SharepointSite buildSite(String siteCollectionUrl, Map<String, Object> data) {
    // Only one level of sub-sites is built: each child comes from buildSiteFromWebInfo with an
    // empty sub-site list of its own.
    final List<SharepointSite> sites = buildSubSites(data, (s) -> buildSiteFromWebInfo(siteCollectionUrl, s));
    return buildSiteFromMetadata(siteCollectionUrl, data, sites);
  }

  private SharepointSite buildSiteFromMetadata(String _siteCollectionUrl, Map<String, Object> data, List<SharepointSite> siteList) {
    String relativeUrl = (String) data.get("ServerRelativeUrl");
    // The absolute URL is the web application URL plus ServerRelativeUrl with one trailing slash
    // removed, so a root web with relative URL / gets the bare web application URL as its id.
    String siteUrl = SharepointUtil.getWebApplicationUrl(_siteCollectionUrl) + relativeUrl;
    if (siteUrl.endsWith("/")) {
      siteUrl = siteUrl.substring(0, siteUrl.length() - 1);
    }
    // When Id cannot be parsed, the site URL is used as the GUID, so the sites cache key still has
    // a value.
    final String _guid = getGuidFromString((String) data.get("Id")).orElse(siteUrl);
    final boolean _noIndex = siteHasNoIndex(siteUrl);
    // On a cache miss this fetches the whole site collection first; see
    // getSiteCollectionObjectIdentityFromUrl.
    final String _siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(_siteCollectionUrl);
    final String finalSiteUrl = siteUrl;

    return new SharepointSite.Builder() {
      {
        id = finalSiteUrl;
        siteCollectionUrl = _siteCollectionUrl;
        created = getDateFromString((String) data.get("Created")).orElse(new Date());
        lastItemModifiedDate = getDateFromString((String) data.get("LastItemModifiedDate")).orElse(new Date());
        guid = _guid;
        noIndex = _noIndex;
        serverRelativeUrl = relativeUrl;
        title = (String) data.get("Title");
        description = (String) data.get("Description");
        webTemplate = (String) data.get("WebTemplate");
        objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
        siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
        hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
        subSites = siteList;
        // RootFolder is optional, but when present it must be a map. WelcomePage and IsWOPIEnabled
        // are copied only if they exist, and otherwise keep the builder's defaults.
        if (data.containsKey("RootFolder")) {
          Map<String, Object> rootFolder = (Map<String, Object>) data.get("RootFolder");
          if (rootFolder.containsKey("WelcomePage")) {
            this.welcomePage = (String) rootFolder.get("WelcomePage");
          }
          if (rootFolder.containsKey("IsWOPIEnabled")) {
            this.isWOPIEnabled = (Boolean) rootFolder.get("IsWOPIEnabled");
          }
        }
      }
    }.create();
  }

  private String getSiteCollectionObjectIdentityFromUrl(String siteCollectionUrl) {
    try {
      // On a cache miss the loader fetches the whole site collection, sub-sites and role
      // definitions included, and reads its object identity. An empty result makes Optional.get
      // throw NoSuchElementException, and any failure is rethrown as a RuntimeException naming the
      // URL. The site, list or item build that asked for the identity therefore fails.
      return SharepointUtil.removeGuidFromObjectIdentity(siteObjectIdentityCacheByUrl.get(siteCollectionUrl, () -> getSiteCollectionMetadata(siteCollectionUrl).get().getObjectIdentity()));
    } catch (Exception e) {
      throw new RuntimeException("Could not get site collection object identity from url " + siteCollectionUrl, e);
    }
  }

  @Override
  public void getListsFromSite(String siteCollectionUrl, String siteUrl, Consumer<List<SharepointList>> listsConsumer) {
    // With no digest the consumer is never called.
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if(!digestValue.isPresent()) {
      return;
    }
    List<SharepointList> lists = processQueryGetLists(siteCollectionUrl, siteUrl, digestValue.get());
    // The consumer is called once with the whole result, which is empty when the query failed.
    listsConsumer.accept(lists);
  }

  protected List<SharepointList> processQueryGetLists(final String siteCollectionUrl, final String siteUrl, final String digestValue) {
    // The lists query is posted to the site URL but carries the site collection's headers and
    // cookies.
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetListsRequest();

    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      final List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          // Returns from the first SP.ListCollection row. A missing _Child_Items_ there causes a
          // NullPointerException, which the catch turns into an empty list.
          if ("SP.ListCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            final List<Map<String, Object>> data = (List<Map<String, Object>>) possibleResponseContents.get("_Child_Items_");

            return data.stream().map(d -> buildList(siteCollectionUrl, d)).collect(Collectors.toList());
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetLists with site URL [{}]", siteUrl, e);
    }
    return Collections.emptyList();
  }

  private SharepointList buildList(String _siteCollectionUrl, Map<String, Object> data) {
    // Looked up for each list; after the first call for a collection it comes from
    // siteObjectIdentityCacheByUrl.
    final String _siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(_siteCollectionUrl);
    return new SharepointList.Builder() {
      {
        // Only identity and permission fields are filled here. id and guid are both the parsed Id,
        // null when it cannot be parsed, and full list metadata comes from buildListFromMetadata
        // instead.
        id = getGuidFromString((String) data.get("Id")).orElse(null);
        siteCollectionUrl = _siteCollectionUrl;
        guid = id;
        objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
        siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
        hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
      }
    }.create();
  }

  @Override
  public Optional<SharepointList> getListMetadataForObjectIdentity(String siteCollectionUrl, String siteUrl, String listObjectIdentity) {
    // Unlike the GUID variant, lookups by object identity are not cached and go to the server
    // whenever a digest is available.
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if(!digestValue.isPresent()) {
      return Optional.empty();
    }

    final String payload = SharepointCSOMUtil.getProcessQueryListMetadataObjectIdentityRequest(listObjectIdentity);
    return processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, digestValue.get(), payload);
  }

  @Override
  public Optional<SharepointList> getListMetadataForGuid(final String siteCollectionUrl, final String siteUrl, final String listGuid) {
    try {
      // Cache.get stores the Optional as returned. An empty result, from a missing digest or a
      // list that was not found, is removed again so that the next call asks the server.
      final String listCacheKey = SharepointUtil.formatListCache(siteCollectionUrl, siteUrl, listGuid);
      final Optional<SharepointList> list = listCacheByGuid.get(listCacheKey, () -> {
        final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
        if(!digestValue.isPresent()) {
          return Optional.empty();
        }

        final String payload = SharepointCSOMUtil.getProcessQueryListMetadataGuidRequest(listGuid);
        return processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, digestValue.get(), payload);
      });
      if (!list.isPresent()) {
        listCacheByGuid.invalidate(listCacheKey);
      }
      return list;
    } catch (ExecutionException e) {
      throw new RuntimeException("Could not get list with GUID " + listGuid);
    }
  }

  @Override
  public Optional<String> getLastListItemIdInList(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String listDefaultDisplayFormUrl) {
    // The digest is fetched for the site URL, not the site collection URL, so it has its own
    // digestCache entry.
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if(!digestValue.isPresent()) {
      return Optional.empty();
    }
    return processQueryGetLastListItemIdInList(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, digestValue.get());
  }

  protected Optional<SharepointList> processQueryGenericGetListMetadata(String siteCollectionUrl, String siteUrl, String digestValue, String payload) {
    // The metadata query is posted to the site URL and shared by the object-identity and GUID
    // lookups.
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    try {

      Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          // Returns from the first SP.List row; rows after it are neither checked nor read.
          if ("SP.List".equals(possibleResponseContents.get("_ObjectType_"))) {
            return Optional.of(buildListFromMetadata(siteCollectionUrl, siteUrl, possibleResponseContents));
          }
        }
      }
    } catch (SharepointNoListFoundException e) {
      return Optional.empty();
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListMetadata with site URL [{}]", siteUrl, e);
    }

    return Optional.empty();
  }

  private SharepointList buildListFromMetadata(String _siteCollectionUrl, String _siteUrl, Map<String, Object> data) {
    // A missing RootFolder gives an empty map, so the server-relative URL is null and formatListId
    // receives null.
    final Map<String, Object> rootFolder = (Map<String, Object>) data.getOrDefault("RootFolder", Collections.emptyMap());
    final String _serverRelativeUrl = (String) rootFolder.get("ServerRelativeUrl");
    // The list id combines the site URL with the root folder's server-relative URL through
    // formatListId, not the list GUID.
    final String listId = SharepointUtil.formatListId(_siteUrl, _serverRelativeUrl);
    final String _siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(_siteCollectionUrl);

    return new SharepointList.Builder() {
      {
        id = listId;
        siteUrl = _siteUrl;
        siteCollectionUrl = _siteCollectionUrl;
        title = (String) data.get("Title");
        description = (String) data.get("Description");
        created = getDateFromString((String) data.get("Created")).orElse(new Date());
        lastItemModifiedDate = getDateFromString((String) data.get("LastItemModifiedDate")).orElse(new Date());
        // All three dates fall back to now when missing, including LastItemDeletedDate.
        lastItemDeletedDate = getDateFromString((String) data.get("LastItemDeletedDate")).orElse(new Date());
        defaultViewUrl = (String) data.get("DefaultViewUrl");
        defaultDisplayFormUrl = (String) data.get("DefaultDisplayFormUrl");
        defaultEditFormUrl = (String) data.get("DefaultEditFormUrl");
        defaultNewFormUrl = (String) data.get("DefaultNewFormUrl");
        documentTemplateUrl = (String) data.get("DocumentTemplateUrl");
        hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
        serverRelativeUrl = _serverRelativeUrl;
        objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
        siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
        // guid falls back to the stripped object identity when Id cannot be parsed. It reads the
        // builder's objectIdentity field, so that assignment must stay above this line.
        guid = getGuidFromString((String) data.get("Id")).orElse(objectIdentity);
        // IsCatalog, Hidden and NoCrawl default to false when absent.
        isCatalog = (Boolean) data.getOrDefault("IsCatalog", Boolean.FALSE);
        hidden = (Boolean) data.getOrDefault("Hidden", Boolean.FALSE);
        if (data.containsKey("ItemCount")) {
          // String.valueOf followed by parseLong accepts ItemCount whether it arrives as Integer
          // or Long; without the key, itemCount keeps the builder default.
          itemCount = Long.parseLong(String.valueOf(data.get("ItemCount")));
        }
        noCrawl = (Boolean) data.getOrDefault("NoCrawl", Boolean.FALSE);
      }
    }.create();
  }


  @Override
  public Optional<String> getListItems(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String listDefaultDisplayFormUrl, String pagingInfo,
                                       Consumer<List<SharepointListItem>> itemsConsumer, Optional<Properties> fieldFilter) {
    // The digest for list item paging is keyed by the site URL.
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if(!digestValue.isPresent()) {
      return Optional.empty();
    }

    // A paging value of 0 asks for the first page, and any other value is sent as the position to
    // resume from. The caller feeds the returned value into the next call and stops when it is
    // empty.
    Optional<String> nextPage = "0".equals(pagingInfo) ? Optional.empty() : Optional.of(pagingInfo);
    return processQueryGetListItems(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, digestValue.get(), nextPage, itemsConsumer, fieldFilter);
  }

  @Override
  public Optional<String> getListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String listDefaultDisplayFormUrl, String pagingInfo
      , Consumer<List<SharepointAttachment>> attachmentsConsumer) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if(!digestValue.isPresent()) {
      return Optional.empty();
    }

    // Same paging convention as getListItems: 0 starts from the first page.
    Optional<String> nextPage = "0".equals(pagingInfo) ? Optional.empty() : Optional.of(pagingInfo);
    return processQueryGetListItemsAttachments(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, digestValue.get(), nextPage, attachmentsConsumer);
  }

  @Override
  public boolean hasListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if(!digestValue.isPresent()) {
      // A missing digest answers false, the same answer as a list without the attachments column.
      return false;
    }
    return processQueryHasListItemsAttachments(siteCollectionUrl, siteUrl, listObjectIdentity, digestValue.get());
  }

  /**
   * Answers true when the attachments query returns without an error row, without reading the
   * rows' contents. A SharepointColumnNotFound raised while checking the rows means false without
   * logging. Any other SharepointException is logged and also gives false, and exceptions of other
   * types propagate to the caller.
   */
  private boolean processQueryHasListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String digestValue) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryHasListItemsAttachmentsRequest(listObjectIdentity);
    Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
    try {
      final List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        }
      }
      return true;
    } catch(SharepointColumnNotFound e) {
      return false;
    } catch(SharepointException e) {
      logger.error("Could not determine if has list item attachments from list.", e);
      return false;
    }
  }

  private Optional<String> processQueryGetListItemsAttachments(
      final String siteCollectionUrl,
      final String siteUrl,
      final String listObjectIdentity,
      final String listDefaultDisplayFormUrl,
      final String digestValue,
      final Optional<String> pagingInfo,
      final Consumer<List<SharepointAttachment>> attachmentsConsumer) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    // The page size comes from apiQueryRowLimit, and an empty pagingInfo requests the first page.
    final String payload = SharepointCSOMUtil.getProcessQueryListItemsAttachmentsRequest(listObjectIdentity, properties.apiQueryRowLimit(), pagingInfo);
    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      final List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          // As in the other list item queries, the last SP.ListItemCollection row is the one used.
          if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        return Optional.empty();
      }

      List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      if (data == null) {
        throw new Exception("Could not processQueryGetListItems for listDefaultDisplayFormUrl=" + listDefaultDisplayFormUrl
            + ", responseList=" + responseList);
      }
      // The consumer is called once for each list item with that item's attachments, possibly an
      // empty list, not once per page.
      data.forEach(attachment ->
          attachmentsConsumer.accept(buildListItemAttachment(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, attachment)));

      // A ListItemCollectionPosition means more pages remain, and its PagingInfo is returned for
      // the next call. Without it, or on any failure, empty ends the paging.
      if (responseContents.get().get("ListItemCollectionPosition") != null) {
        Map listItemCollectionPosition =  (Map) responseContents.get().get("ListItemCollectionPosition");
        return Optional.of((String) listItemCollectionPosition.get("PagingInfo"));
      }

    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListItemsAttachments with siteUrl [{}]", siteUrl, e);
    }
    return Optional.empty();
  }

  private List<SharepointAttachment> buildListItemAttachment(final String _siteCollectionUrl, final String siteUrl, final String listObjectIdentity,
                                                             final String listDefaultDisplayFormUrl, final Map<String, Object> listItemAttachmentsResponse) {
    // Items without AttachmentFiles or Id, or whose AttachmentFiles has no _Child_Items_, give the
    // raw immutable empty list.
    if(!listItemAttachmentsResponse.containsKey("AttachmentFiles") || !listItemAttachmentsResponse.containsKey("Id")) {
      return Collections.EMPTY_LIST;
    }
    // Id is read through String.valueOf, so both Integer and Long values parse.
    final Long itemId = Long.parseLong(String.valueOf(listItemAttachmentsResponse.get("Id")));
    final Map<String, Object> attachmentFiles = (Map<String, Object>) listItemAttachmentsResponse.get("AttachmentFiles");
    if(!attachmentFiles.containsKey("_Child_Items_")) {
      return Collections.EMPTY_LIST;
    }
    final List<SharepointAttachment> result = Lists.newArrayList();
    final List<Map<String, Object>> attachmentCollection = (List<Map<String, Object>>)attachmentFiles.get("_Child_Items_");
    for(Map<String, Object> attachment : attachmentCollection) {
      result.add(new SharepointAttachment.Builder() {
        {
          // Builder fields are assigned in order and later lines read earlier ones. listGuid feeds
          // listItemGuid, and siteCollectionUrl, the builder field set from _siteCollectionUrl,
          // feeds id.
          listGuid = SharepointUtil.getListGuidFromObjectIdentity(listObjectIdentity);
          siteCollectionUrl = _siteCollectionUrl;
          listItemGuid = SharepointUtil.formatListItemObjectGUID(listGuid, itemId);
          objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) attachment.get("_ObjectIdentity_"));
          // The attachment id is an absolute URL: the site collection's web application URL plus
          // the file's ServerRelativeUrl.
          id = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + attachment.get("ServerRelativeUrl");
        }
      }.create());
    }

    return result;
  }

  protected Optional<String> processQueryGetListItems(
      final String siteCollectionUrl,
      final String siteUrl,
      final String listObjectIdentity,
      final String listDefaultDisplayFormUrl,
      final String digestValue,
      final Optional<String> pagingInfo,
      final Consumer<List<SharepointListItem>> itemsConsumer,
      final Optional<Properties> fieldFilter) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);

    String payload;
    try {
      // The field filter is rendered outside the request's try block, so a JAXBException escapes
      // as a RuntimeException instead of being logged and turned into empty.
      payload = SharepointCSOMUtil.getProcessQueryListItemsRequest(listObjectIdentity, properties.apiQueryRowLimit(), pagingInfo, fieldFilter);
    } catch (JAXBException e) {
      throw new RuntimeException("Could not render field filter for fetching lists.", e);
    }

    try {
      Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);


          // The last SP.ListItemCollection row is the one used.
          if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        return Optional.empty();
      }

      List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      if (data == null) {
        throw new Exception("Could not processQueryGetListItems for listDefaultDisplayFormUrl=" + listDefaultDisplayFormUrl
            + ", responseList=" + responseList);
      }
      List<SharepointListItem> items = data.stream()
          .map((item) -> buildListItem(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, item))
          .collect(Collectors.toList());
      // An empty page is not passed to the consumer, but its paging info is still returned.
      if (items.size() > 0) {
        itemsConsumer.accept(items);
      }

      // The next page position is read from the same collection row, and its absence ends paging.
      if (responseContents.get().get("ListItemCollectionPosition") != null) {
        Map listItemCollectionPosition =  (Map) responseContents.get().get("ListItemCollectionPosition");
        return Optional.of((String) listItemCollectionPosition.get("PagingInfo"));
      }

    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListItems with siteUrl [{}]", siteUrl, e);
    }
    return Optional.empty();
  }

  protected Optional<String> processQueryGetLastListItemIdInList(final String siteCollectionUrl,
                                                                 final String siteUrl,
                                                                 final String listObjectIdentity,
                                                                 final String listDefaultDisplayFormUrl,
                                                                 final String digestValue) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    // Only the list GUID from the object identity goes into the payload; which item comes back is
    // decided by the query template.
    String payload = SharepointCSOMUtil.getProcessQueryGetLastIdInListTemplate(SharepointUtil.getListGuidFromObjectIdentity(listObjectIdentity));
    try {
      Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
          if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        return Optional.empty();
      }

      final List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      // Missing or empty child items mean no item ID. Otherwise the Id of the first row is
      // returned as text, so the integer 42 becomes the string 42.
      if (data == null || data.isEmpty()) {
        return Optional.empty();
      }
      final Map<String, Object> li = data.get(0);
      return Optional.of(String.valueOf(li.get("Id")));

    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListItems with siteUrl [{}]", siteUrl, e);
      return Optional.empty();
    }
  }

  /**
   * Turns one list item map into a model object. The content type lookup may call the server, and
   * getSiteCollectionObjectIdentityFromUrl may fetch the whole site collection on a cache miss, so
   * building a page of items can issue extra requests.
   */
  private SharepointListItem buildListItem(final String _siteCollectionUrl, final String _siteUrl, final String _listObjectIdentity, final String _listDefaultDisplayFormUrl, final Map<String, Object> data) {
    final String contentTypeName = getContentTypeFromListItemData(_siteCollectionUrl, _siteUrl, _listObjectIdentity, data);
    final String webApplicationUrl = SharepointUtil.getWebApplicationUrl(_siteUrl);
    // A missing Author or Editor gives an empty map, and a key present with a null value gives an
    // empty Optional; either way the name and email fields end up null.
    final Optional<Map<String, Object>> author = Optional.ofNullable((Map<String, Object>) data.getOrDefault("Author", Collections.emptyMap()));
    final Optional<Map<String, Object>> editor = Optional.ofNullable((Map<String, Object>) data.getOrDefault("Editor", Collections.emptyMap()));

    String _id, _viewUrl;
    // Rows with FileRef are identified by their absolute file URL and viewed through the display
    // form. Other items are identified by the display form URL itself and get no viewUrl. For
    // display form DispForm.aspx and Id 7, both forms produce DispForm.aspx?ID=7.
    if (data.containsKey("FileRef")) {
      _id = webApplicationUrl + data.get("FileRef");
      _viewUrl = _listDefaultDisplayFormUrl + "?ID=" + data.get("Id");
    } else {
      _id = _listDefaultDisplayFormUrl + "?ID=" + data.get("Id");
      _viewUrl = null;
    }
    final String _siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(_siteCollectionUrl);
    final String finalContentTypeName = contentTypeName;

    final SharepointListItem sharepointListItem = new SharepointListItem.Builder() {
      {
        id = _id;
        siteCollectionUrl = _siteCollectionUrl;
        viewUrl = _viewUrl;
        // Id must be an Integer. The guid below reads this itemId field, so it must be set first.
        itemId = ((Integer) data.get("Id")).longValue();
        siteUrl = _siteUrl;
        // A blank name, including the empty string cached for content type IDs the server could
        // not name, leaves contentTypeName at the builder default.
        if (StringUtils.isNotBlank(finalContentTypeName)) {
          this.contentTypeName = finalContentTypeName;
        }
        title = (String) data.get("Title");
        guid = SharepointUtil.formatListItemObjectGUID(SharepointUtil.getListGuidFromObjectIdentity(_listObjectIdentity), itemId);
        hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
        displayName = (String) data.get("DisplayName");
        // Created and Modified become null, not now, when present but unparsable; absent keys
        // leave the builder defaults.
        if (data.containsKey("Created")) {
          created = getDateFromString((String) data.get("Created")).orElse(null);
        }
        if (data.containsKey("Modified")) {
          modified = getDateFromString((String) data.get("Modified")).orElse(null);
        }
        fileLeafRef = (String) data.get("FileLeafRef");
        fileRef = (String) data.get("FileRef");
        fileDirRef = (String) data.get("FileDirRef");
        editorValue = (String) editor.map(d -> d.get("LookupValue")).orElse(null);
        editorEmail = (String) editor.map(d -> d.get("Email")).orElse(null);
        authorValue = (String) author.map(d -> d.get("LookupValue")).orElse(null);
        authorEmail = (String) author.map(d -> d.get("Email")).orElse(null);
        objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
        siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
        // When the Attachments key exists, its value must be a non-null Boolean, because it is
        // unboxed.
        attachments = data.containsKey("Attachments") && (Boolean) data.get("Attachments");
        fileType = (String) data.get("File_x0020_Type");
        // File size arrives in several JSON shapes. Null means no file. Double, Integer and
        // numeric String are converted to long with hasFile meaning size > 0, so 2048.0 gives 2048
        // and true while the string 0 gives 0 and false. A blank string gives size 1 with hasFile
        // false, and any other type is cast to Long.
        final Object fileSizeObj = data.get("File_x0020_Size");
        if(fileSizeObj == null) {
          size = null;
          hasFile = false;
        } else if (fileSizeObj instanceof Double) {
          size = ((Double) fileSizeObj).longValue();
          hasFile = size > 0;
        } else if(fileSizeObj instanceof Integer) {
          size = ((Integer) fileSizeObj).longValue();
          hasFile = size > 0;
        } else if(fileSizeObj instanceof String) {
          if(StringUtils.isNotBlank((String) fileSizeObj)) {
            size = Long.parseLong((String) fileSizeObj);
            hasFile = size > 0;
          } else {
            size = 1l;
            hasFile = false;
          }
        } else {
          size = (Long) fileSizeObj;
          hasFile = size > 0;
        }
        // Compares the builder field, so it depends on contentTypeName having been assigned above.
        isFolder = "Folder".equals(this.contentTypeName);
        // Each non-null field whose name is not in builtInFieldNames is expanded by formatEntry
        // into one or more entries and collected into a map. Collectors.toMap throws
        // IllegalStateException when two entries share a key and NullPointerException on a null
        // value.
        additionalFields = data.entrySet().stream()
            .filter(entry -> entry.getValue() != null && entry.getKey() != null && !properties.builtInFieldNames().contains(entry.getKey()))
            .map(entry -> SharepointUtil.formatEntry(entry))
            .flatMap(entries -> entries.stream())
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
      }

    }.create();

    return sharepointListItem;
  }

  /**
   * Prefers ContentType.Name from the item itself and only falls back to
   * ContentTypeId.StringValue, resolved through contentNameCache, when that is absent. Returns
   * null when neither is available, and the empty string when the server had no name for the ID.
   */
  private String getContentTypeFromListItemData(String _siteCollectionUrl, String _siteUrl, String _listObjectIdentity, Map<String, Object> data) {
    String contentTypeName = null;
    if (data.containsKey("ContentType")) {
      Map contentTypeMap = (Map) data.get("ContentType");
      if (contentTypeMap != null && contentTypeMap.containsKey("Name")) {
        contentTypeName = (String) contentTypeMap.get("Name");
      }
    }
    if (contentTypeName == null && data.containsKey("ContentTypeId")) {
      // When ContentTypeId is present it must be a map; a null value here throws
      // NullPointerException.
      final Map<String, Object> contentTypeIdMap = (Map<String, Object>) data.get("ContentTypeId");
      if (contentTypeIdMap.containsKey("StringValue")) {
        final String contentTypeId = (String) contentTypeIdMap.get("StringValue");
        if (StringUtils.isNotBlank(contentTypeId)) {
          try {
            // The loader calls getContentTypeName, which throws a RuntimeException when no digest
            // is available. Guava wraps that in UncheckedExecutionException, which the catch below
            // does not handle, so it reaches the caller. Only checked failures are logged, and
            // they leave the name null.
            contentTypeName = contentNameCache.get(contentTypeId, () -> getContentTypeName(_siteCollectionUrl, _siteUrl, contentTypeId, _listObjectIdentity).orElse(""));
          } catch (ExecutionException e) {
            logger.debug("Could not get content type name of content type ID {}", contentTypeId, e);
          }
        }
      }
    }
    return contentTypeName;
  }

  @Override
  public void getUsers(String siteCollectionUrl, Consumer<List<SharepointUser>> usersConsumer) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);

    if (digestValue.isPresent()) {
      // A null user ID asks for all site users, delivered to the consumer as one list.
      List<SharepointUser> users = processQueryGetSiteUsers(siteCollectionUrl, null, digestValue.get());
      usersConsumer.accept(users);
    }
  }

  @Override
  public void getGroups(String siteCollectionUrl, Consumer<List<SharepointGroup>> groupsConsumer) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (digestValue.isPresent()) {
      // A null group ID asks for all site groups, delivered to the consumer as one list.
      List<SharepointGroup> groups = processQueryGetSiteGroups(siteCollectionUrl, null, digestValue.get());
      groupsConsumer.accept(groups);
    }
  }

  @Override
  public List<SharepointRoleDefinition> getRoleDefinitions(String siteCollectionUrl) {
    // Fetches the full site collection, sub-sites included, to read its role definitions; a failed
    // fetch gives an empty list.
    final Optional<SharepointSiteCollection> siteCollection = getSiteCollectionMetadata(siteCollectionUrl);
    return siteCollection.map(s -> s.getRoleDefinitions()).orElse(Collections.emptyList());
  }

  @Override
  public List<String> getListItemAttachments(String siteCollectionUrl, String siteUrl, String listServerRelativeUrl, Long itemId) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if(!digestValue.isPresent()) {
      return Collections.emptyList();
    }
    // The list's server-relative URL is passed on as the FileDirRef value the payload is built
    // from.
    return processQueryGetListItemAttachments(siteCollectionUrl, siteUrl, listServerRelativeUrl, itemId, digestValue.get());
  }

  protected List<String> processQueryGetListItemAttachments(
      final String siteCollectionUrl,
      final String siteUrl,
      final String listFileDirRef,
      final Long listItemId,
      final String digestValue) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetListItemAttachments(listFileDirRef, listItemId);

    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      final List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      final List<String> attachmentsResult = Lists.newArrayList();
      // Unlike the single-result queries, URLs are collected from every SP.FileCollection row,
      // each made absolute with the site's web application URL.
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          if ("SP.FileCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            final List<Map<String, Object>> attachments = (List<Map<String, Object>>) possibleResponseContents.get("_Child_Items_");
            for(final Map<String, Object> attachment : attachments) {
              attachmentsResult.add(SharepointUtil.getWebApplicationUrl(siteUrl) + attachment.get("ServerRelativeUrl"));
            }
          }
        }
      }

      return attachmentsResult;
    } catch(Exception e) {
      logger.error("Error while processing processQueryGetListItemAttachments with siteUrl={}, listFileDirRef={}, listItemId={}", siteUrl, listFileDirRef, listItemId, e);
      return Collections.emptyList();
    }
  }

  @Override
  public List<SharepointRoleAssignment> getSiteRoleAssignments(String siteCollectionUrl, String objectIdentity) {
    // Site, list and list item role assignments all go through the same object-identity query.
    return getGenericRoleAssignments(siteCollectionUrl, objectIdentity);
  }

  public List<SharepointRoleAssignment> getGenericRoleAssignments(String siteCollectionUrl, String objectIdentity) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if(!digestValue.isPresent()) {
      return Collections.emptyList();
    }

    // The URL given as siteCollectionUrl is used both as the request target and for
    // authentication; getListItemRoleAssignments passes a site URL in that position.
    return processQueryGetRoleAssignments(siteCollectionUrl, siteCollectionUrl, objectIdentity, digestValue.get());
  }

  protected List<SharepointRoleAssignment> processQueryGetRoleAssignments(String siteCollectionUrl, String siteUrl, String objectIdentity, String digestValue) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetRoleAssignments(objectIdentity);

    try {
      Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Map responseContents = null;
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          // The first row carrying _Child_Items_ is taken whatever its _ObjectType_, and the scan
          // stops there, so later rows are not checked for errors.
          if (possibleResponseContents.containsKey("_Child_Items_")) {
            responseContents = possibleResponseContents;
            break;
          }

        }
      }

      // Without such a row the result is an empty list, which differs from the placeholder built
      // for an empty collection.
      if (responseContents != null) {
        return buildRoleAssignments((List<Map<String, Object>>) responseContents.get("_Child_Items_"));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetRoleAssignments with siteCollectionUrl [{}]", siteUrl, e);
    }

    return Collections.emptyList();
  }

  private List<SharepointRoleAssignment> buildRoleAssignments(List<Map<String, Object>> data) {
    // An empty collection becomes a single placeholder assignment with a random id and no role
    // definitions. Callers can therefore tell an object with no assignments from a failed query,
    // which returns an empty list.
    if (data.isEmpty()) {
      return Lists.newArrayList(new SharepointRoleAssignment.Builder() {
        {
          id = String.format("empty_role_assignment_%s", UUID.randomUUID().toString());
          roleDefinitions = Collections.emptyList();
        }
      }.create());
    }
    return data.stream().map(a -> buildRoleAssignment(a)).collect(Collectors.toList());
  }

  private SharepointRoleAssignment buildRoleAssignment(Map<String, Object> roleAssignment) {
    Map<String, Object> memberMap = (Map<String, Object>) roleAssignment.get("Member");
    String memberType = (String) memberMap.get("_ObjectType_");
    final List<SharepointRoleDefinition> listRoleDefinitions = buildRoleDefinitions("RoleDefinitionBindings", roleAssignment);
    // Member must be present with an _ObjectType_; SP.Group members become groups and every other
    // type becomes a user.
    final SharepointSecurityObject _member = memberType.equals("SP.Group") ? buildGroup(memberMap) : buildUser(memberMap);

    return new SharepointRoleAssignment.Builder() {
      {
        // The assignment id is its object identity with the GUID removed.
        id = SharepointUtil.removeGuidFromObjectIdentity((String) roleAssignment.get("_ObjectIdentity_"));
        member = _member;
        roleDefinitions = listRoleDefinitions;
      }
    }.create();
  }

  @Override
  public List<SharepointRoleAssignment> getListRoleAssignments(String siteCollectionUrl, String listObjectId) {
    return getGenericRoleAssignments(siteCollectionUrl, listObjectId);
  }

  @Override
  public List<SharepointRoleAssignment> getListItemRoleAssignments(String siteUrl, String listItemObjectIdentity) {
    return getGenericRoleAssignments(siteUrl, listItemObjectIdentity);
  }

  protected List<SharepointGroup> processQueryGetSiteGroups(String siteCollectionUrl, Integer groupId, String digestValue) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    // A null groupId requests all site groups, and a non-null one requests a single group.
    final String payload = SharepointCSOMUtil.getProcessQuerySiteGroupsRequest(groupId);

    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      final List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Map responseContents = null;
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          // Two reply shapes are accepted. A collection row with _Child_Items_ is taken first.
          // When one group was asked for, a single SP.Group row is returned as a one-element list.
          if (possibleResponseContents.containsKey("_Child_Items_")) {
            responseContents = possibleResponseContents;
            break;
          } else if (groupId != null && "SP.Group".equals(possibleResponseContents.get("_ObjectType_"))) {
            return Lists.newArrayList(buildGroup(possibleResponseContents));
          }
        }
      }

      if (responseContents != null) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get("_Child_Items_");
        return data.stream().map(d -> buildGroup(d)).collect(Collectors.toList());
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSiteGroups with siteCollectionUrl [{}]", siteCollectionUrl, e);
    }

    return Collections.emptyList();
  }

  private SharepointGroup buildGroup(Map<String, Object> data) {
    return new SharepointGroup.Builder() {
      {
        // The group id is its stripped object identity; the numeric id goes to groupId.
        id = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
        loginName = (String) data.get("LoginName");
        // A blank LoginName falls back to Name.
        if (StringUtils.isBlank(loginName)) {
          loginName = (String) data.get("Name");
        }
        title = (String) data.get("Title");

        // PrincipalType may be parsed as Double, Integer or Long, so 8.0 and 8 both give
        // forNumber(8). Any other type, or a missing value, fails the Long cast or its unboxing.
        if(data.get("PrincipalType") instanceof Double) {
          principalType = SharepointPrincipalType.forNumber(((Double)data.get("PrincipalType")).intValue());
        } else if(data.get("PrincipalType") instanceof Integer) {
          principalType = SharepointPrincipalType.forNumber((Integer) data.get("PrincipalType"));
        } else {
          principalType = SharepointPrincipalType.forNumber(((Long) data.get("PrincipalType")).intValue());
        }

        // Member users come from Users._Child_Items_ when present, and the list is empty
        // otherwise.
        users = buildUsers(data);
        // Id must be an Integer.
        groupId = (Integer) data.get("Id");
      }
    }.create();
  }

  private List<SharepointUser> buildUsers(Map<String, Object> data) {
    final Map<String, Object> users = (Map<String, Object>) data.getOrDefault("Users", Collections.emptyMap());
    final List<Map<String, Object>> children = (List<Map<String, Object>>) users.getOrDefault("_Child_Items_", Collections.emptyList());
    return children.stream().map(u -> buildUser(u)).collect(Collectors.toList());
  }

  protected List<SharepointUser> processQueryGetSiteUsers(String siteCollectionUrl, Integer userId, String digestValue) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    // A null userId requests all site users, and a non-null one requests a single user.
    final String payload = SharepointCSOMUtil.getProcessQuerySiteUsersRequest(userId);

    try {
      Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Map responseContents = null;
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          // Same two reply shapes as the group query: a collection row with _Child_Items_ first,
          // or a single SP.User row when one user was asked for.
          if (possibleResponseContents.containsKey("_Child_Items_")) {
            responseContents = possibleResponseContents;
            break;
          } else if (userId != null && "SP.User".equals(possibleResponseContents.get("_ObjectType_"))) {
            return Lists.newArrayList(buildUser(possibleResponseContents));
          }
        }
      }

      if (responseContents != null) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get("_Child_Items_");
        return data.stream().map(d -> buildUser(d)).collect(Collectors.toList());
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSiteUsers with siteCollectionUrl [{}]", siteCollectionUrl, e);
    }

    return Collections.emptyList();
  }

  protected SharepointUser buildUser(Map<String, Object> data) {
    // Built in two steps: the fixed fields go through the builder, then groups are added with
    // addGroup afterwards.
    final SharepointUser user = new SharepointUser.Builder() {
      {
        id = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
        loginName = (String) data.get("LoginName");
        if (StringUtils.isBlank(loginName)) {
          loginName = (String) data.get("Name");
        }
        title = (String) data.get("Title");
        // A missing IsSiteAdmin flag means false.
        isSiteAdmin = (Boolean) data.getOrDefault("IsSiteAdmin", false);

        if(data.get("PrincipalType") instanceof Double) {
          principalType = SharepointPrincipalType.forNumber(((Double)data.get("PrincipalType")).intValue());
        } else if(data.get("PrincipalType") instanceof Integer) {
          principalType = SharepointPrincipalType.forNumber((Integer) data.get("PrincipalType"));
        } else {
          principalType = SharepointPrincipalType.forNumber(((Long) data.get("PrincipalType")).intValue());
        }

        userId = (Integer) data.get("Id");
      }
    }.create();

    // Groups are optional. Each one is built with buildGroup, which also builds that group's own
    // member users.
    final Map<String, Object> groupsMap = (Map<String, Object>) data.get("Groups");
    if(groupsMap != null) {
      final List<Map<String, Object>> groupCollection = (List<Map<String, Object>>) groupsMap.get("_Child_Items_");
      if(groupCollection != null) {
        for(final Map<String, Object> groupData : groupCollection) {
          user.addGroup(buildGroup(groupData));
        }
      }
    }

    return user;
  }

  @Override
  public Boolean getChanges(String siteCollectionUrl, String changeToken, Consumer<List<SharepointChangeEvent>> consumer) {
    // A single digest, fetched up front, is reused for every page of changes.
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) {
      return Boolean.FALSE;
    }
    String payload;
    // Pages are requested until processQueryGetChanges returns no next token, and each page starts
    // from the token of the last change in the previous one.
    Optional<String> nextChangeToken = Optional.of(changeToken);
    while (nextChangeToken.isPresent()) {
      payload = SharepointCSOMUtil.getProcessQueryGetSiteCollectionChanges(nextChangeToken.get(), properties.changeApiQueryRowLimit());
      nextChangeToken = processQueryGetChanges(siteCollectionUrl, digestValue.get(), payload, consumer);
    }
    // Returns Boolean.FALSE on every path, whether or not changes were found.
    return Boolean.FALSE;
  }

  private Optional<String> processQueryGetChanges(String siteCollectionUrl, String digestValue, String payload, Consumer<List<SharepointChangeEvent>> consumer) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);

    try {
      Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          if ("SP.ChangeCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            // The consumer receives each page, even an empty one.
            final List<Map<String, Object>> childItems = (List<Map<String, Object>>) possibleResponseContents.get("_Child_Items_");
            List<SharepointChangeEvent> changes = childItems.stream().map((childItem) -> buildChangeEvent(childItem)).collect(Collectors.toList());
            consumer.accept(changes);
            // A full page means more changes may follow. With a limit of 100, a page of 100
            // continues from the last event's token, while a page of 37 ends the loop. Any
            // failure, including one event that cannot be built, drops that page, is logged and
            // ends the paging.
            if (!changes.isEmpty() && changes.size() >= properties.changeApiQueryRowLimit()) {
              return Optional.of(Iterables.getLast(changes).getChangeToken());
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetChanges with url [{}]", siteCollectionUrl, e);
    }
    return Optional.empty();
  }

  private SharepointChangeEvent buildChangeEvent(Map<String, Object> data) {
    // Every event needs a parseable SiteId and a ChangeToken map, while Time falls back to now.
    final SharepointEventType _eventType = SharepointEventType.fromString((String) data.get("_ObjectType_"));
    // ChangeType must be an Integer.
    final SharepointChangeType _changeType = SharepointChangeType.forNumber((Integer) data.get("ChangeType"));
    final String _siteId = getGuidFromString((String) data.get("SiteId")).orElseThrow(() -> new RuntimeException("Error when getting site GUID"));
    final Date _time = getDateFromString((String) data.get("Time")).orElse(new Date());

    final Map<String, Object> changeTokenMap = (Map<String, Object>) data.get("ChangeToken");
    final String _changeToken = (String) changeTokenMap.get("StringValue");

    // SITE and WEB events carry a web GUID, and LIST events add a list GUID. ITEM and FOLDER
    // events add the item ID as well, while GROUP and USER events carry only their numeric IDs.
    // Any other event type throws, which processQueryGetChanges logs.
    switch (_eventType) {
      case SITE:
      case WEB:
        return new SharepointChangeWebEvent.Builder() {
          {
            changeType = _changeType;
            siteId = _siteId;
            time = _time;
            changeToken = _changeToken;
            webId = getGuidFromString((String) data.get("WebId")).orElseThrow(() -> new RuntimeException("Error when getting web GUID"));
          }
        }.create();
      case LIST:
        return new SharepointChangeListEvent.Builder() {
          {
            changeType = _changeType;
            siteId = _siteId;
            time = _time;
            changeToken = _changeToken;
            webId = getGuidFromString((String) data.get("WebId")).orElseThrow(() -> new RuntimeException("Error when getting web GUID"));
            listId = getGuidFromString((String) data.get("ListId")).orElseThrow(() -> new RuntimeException("Error when getting list GUID"));
          }
        }.create();
      case ITEM:
      case FOLDER:
        return new SharepointChangeListItemEvent.Builder() {
          {
            changeType = _changeType;
            siteId = _siteId;
            time = _time;
            changeToken = _changeToken;
            webId = getGuidFromString((String) data.get("WebId")).orElseThrow(() -> new RuntimeException("Error when getting web GUID"));
            listId = getGuidFromString((String) data.get("ListId")).orElseThrow(() -> new RuntimeException("Error when getting list GUID"));
            itemId = (Integer) data.get("ItemId");
          }
        }.create();
      case GROUP:
        return new SharepointChangeGroupEvent.Builder() {
          {
            changeType = _changeType;
            siteId = _siteId;
            time = _time;
            changeToken = _changeToken;
            groupId = (Integer) data.get("GroupId");
          }
        }.create();
      case USER:
        return new SharepointChangeUserEvent.Builder() {
          {
            changeType = _changeType;
            siteId = _siteId;
            time = _time;
            changeToken = _changeToken;
            userId = (Integer) data.get("UserId");
          }
        }.create();
      default:
        throw new RuntimeException("Unhandled change event [{" + _eventType + "}]");
    }
  }

  @Override
  public Optional<String> getContentTypeName(final String siteCollectionUrl, final String siteUrl, final String contentTypeId, final String listObjectIdentity) {
    // The digest is keyed by the site URL, and a missing one throws here instead of returning
    // empty.
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if(!digestValue.isPresent()) {
      throw new RuntimeException("Could not obtain a digest token");
    }
    final String payload = SharepointCSOMUtil.getProcessQueryGetContentName(contentTypeId, listObjectIdentity);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);

    try {
      Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue.get())
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          // The last SP.ContentType row wins; no such row, or one without Name, gives empty.
          if ("SP.ContentType".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        return Optional.empty();
      }
      Map<String, Object> data = responseContents.get();
      if (!data.containsKey("Name")) {
        return Optional.empty();
      }
      logger.info("Looked up content type id {} and matched it to name {}", contentTypeId, data.get("Name"));
      return Optional.of((String)data.get("Name"));

    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListItemMetadata with listID={}", listObjectIdentity, e);
      return Optional.empty();
    }
  }

  @Override
  public Optional<SharepointSite> getParentSite(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl) {
    // The parent is everything before the last slash, so /sites/a/b gives /sites/a and /sites
    // gives the empty string. A URL without any slash throws StringIndexOutOfBoundsException.
    final String parentServerRelativeUrl = serverRelativeUrl.substring(0, serverRelativeUrl.lastIndexOf("/"));
    final boolean siteCollectionByServerRelative = SharepointUtil.isSiteCollectionByServerRelative(webApplicationUrl, parentServerRelativeUrl, siteCollectionUrl);
    logger.debug("Site {} {} {} siteCollectionByServerRelative={}", webApplicationUrl, parentServerRelativeUrl, siteCollectionUrl, siteCollectionByServerRelative);
    // When that parent is judged to be the site collection itself, there is no parent site to
    // return.
    if (siteCollectionByServerRelative) {
      return Optional.empty();
    }

    final Optional<SharepointSite> site = getSiteMetadataForSiteUrl(siteCollectionUrl, parentServerRelativeUrl);
    logger.debug("Site metadata for site url {} {} = {}", siteCollectionUrl, parentServerRelativeUrl, site);
    return site;
  }

  @Override
  public void getTopParentSites(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl, List<String> parentSiteObjectIdentities) {
    // Recursion stops when this site's absolute URL equals the collection URL exactly, so both
    // must be written the same way, for example without a trailing slash.
    final String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + serverRelativeUrl;

    if (siteUrl.equals(siteCollectionUrl)) {
      return;
    }
    final Optional<SharepointSite> parentSite = getParentSite(webApplicationUrl, siteCollectionUrl, serverRelativeUrl);
    if (!parentSite.isPresent()) {
      return;
    }
    // Ancestors are appended nearest first. For /sites/a/b/c in a collection at /sites/a, the
    // identity of /sites/a/b is added. The recursion from /sites/a/b then stops if
    // isSiteCollectionByServerRelative recognises /sites/a as the collection.
    parentSiteObjectIdentities.add(parentSite.get().getObjectIdentity());

    getTopParentSites(webApplicationUrl, siteCollectionUrl, parentSite.get().getServerRelativeUrl(), parentSiteObjectIdentities);
  }

  @Override
  public void getSiteCollectionAdmins(String siteCollectionUrl, Consumer<SharepointSecurityObject> usersAndGroupsConsumer) {
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) {
      return;
    }

    processQueryGetSiteCollectionAdmins(siteCollectionUrl, digestValue.get(), usersAndGroupsConsumer);
  }

  private void processQueryGetSiteCollectionAdmins(String siteCollectionUrl, String digestValue, Consumer<SharepointSecurityObject> usersAndGroupsConsumer) {
    // The admin query is built from the site collection's object identity, which may need a full
    // site collection fetch on a cache miss.
    final String siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(siteCollectionUrl);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetSiteAdmins(siteCollectionObjectIdentity);

    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      final List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          // The last SP.ListItemCollection row is used.
          if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        return;
      }

      List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      if (data == null) {
        throw new Exception("Could not processQueryGetSiteCollectionAdmins for siteCollectionUrl=" + siteCollectionUrl + ", responseList=" + responseList);
      }

      for (Map<String, Object> securityObj : data) {
        // Each row is a list item. Its list identity is derived from the item identity so that a
        // ContentTypeId can be resolved against that list.
        final String listObjectIdentity = SharepointUtil.getListObjectIdentityFromListItemObjectIdentity((String)securityObj.get("_ObjectIdentity_"));
        final String contentTypeName = getContentTypeFromListItemData(siteCollectionUrl, siteCollectionUrl, listObjectIdentity, securityObj);
        // Rows whose content type is Person, ignoring case, become users; everything else,
        // including rows with no content type, becomes a security group. PrincipalType is written
        // into the row first because buildUser and buildGroup read it.
        if("Person".equalsIgnoreCase(contentTypeName)) {
          securityObj.put("PrincipalType", SharepointPrincipalType.USER.getValue());
          // Objects are delivered one at a time, so an exception part way through leaves the
          // earlier admins already consumed.
          usersAndGroupsConsumer.accept(buildUser(securityObj));
        } else {
          securityObj.put("PrincipalType", SharepointPrincipalType.SECURITY_GROUP.getValue());
          usersAndGroupsConsumer.accept(buildGroup(securityObj));
        }
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSiteCollectionAdmins with siteCollectionUrl={}", siteCollectionUrl, e);
    }
  }

  @Override
  public List<SharepointTaxonomyTermGroup> getTaxonomyTermGroups(String webApplicationUrl, String siteCollectionUrl) {
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) {
      return Collections.emptyList();
    }

    return processQueryGetTaxonomyTermGroups(webApplicationUrl, siteCollectionUrl, digestValue.get());
  }

  private List<SharepointTaxonomyTermGroup> processQueryGetTaxonomyTermGroups(String webApplicationUrl, String siteCollectionUrl, String digestValue) {
    final List<SharepointTaxonomyTermGroup> res = Lists.newArrayList();
    // Resolved before the request so every term group carries the collection's identity.
    final String siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(siteCollectionUrl);

    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetTermGroupsTemplate();
    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      final List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          if ("SP.Taxonomy.TermStore".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        // No term store row gives an empty list; a term store without Groups is an error and is
        // logged.
        return res;
      }

      Map<String, Object> groupsData = (Map<String, Object>) responseContents.get().get("Groups");
      if (groupsData == null) {
        throw new Exception("Could not processQueryGetTaxonomyTermGroups for siteCollectionUrl=" + siteCollectionUrl + ", responseList=" + responseList);
      }

      List<Map<String, Object>> termGroups = (List<Map<String, Object>>) groupsData.get("_Child_Items_");
      for (final Map<String, Object> termGroup : termGroups) {
        // Taxonomy object identities are kept as returned, without removeGuidFromObjectIdentity,
        // unlike those of sites, lists and items.
        final String termGroupObjectIdentity = (String) termGroup.get("_ObjectIdentity_");
        res.add(buildTaxonomyTermGroup(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, termGroup, termGroupObjectIdentity));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSiteCollectionAdmins with siteCollectionUrl={}", siteCollectionUrl, e);
    }
    // res may hold a partial result when the loop failed part way through.
    return res;
  }

  private SharepointTaxonomyTermGroup buildTaxonomyTermGroup(String _webApplicationUrl, String _siteCollectionUrl, String _siteCollectionObjectIdentity, Map<String, Object> termGroup, String termGroupObjectIdentity) {
    return new SharepointTaxonomyTermGroup.Builder() {
      {
        name = (String) termGroup.get("Name");
        // Term group GUIDs are parsed with SharepointUtil.parseGuid, not the inherited
        // getGuidFromString.
        guid = SharepointUtil.parseGuid((String) termGroup.get("Id"));
        webApplicationUrl = _webApplicationUrl;
        objectIdentity = termGroupObjectIdentity;
        siteCollectionUrl = _siteCollectionUrl;
        siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
      }
    }.create();
  }

  @Override
  public List<SharepointTaxonomyTermSetCollection> getTaxonomyTermSets(String webApplicationUrl, String siteCollectionUrl, String termGroupObjectIdentity) {
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) {
      return Collections.emptyList();
    }

    return processQueryGetTaxonomyTermSets(webApplicationUrl, siteCollectionUrl, termGroupObjectIdentity, digestValue.get());
  }

  private List<SharepointTaxonomyTermSetCollection> processQueryGetTaxonomyTermSets(String webApplicationUrl, String siteCollectionUrl, String termGroupObjectIdentity, String digestValue) {
    final List<SharepointTaxonomyTermSetCollection> res = Lists.newArrayList();
    final String siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(siteCollectionUrl);

    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetTermSetsTemplate(termGroupObjectIdentity);
    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      final List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          if ("SP.Taxonomy.TermSetCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        return res;
      }

      // A missing _Child_Items_ throws NullPointerException, which the catch logs before the
      // still-empty result is returned.
      List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      for (final Map<String, Object> termSet: data) {
        res.add(buildTaxonomyTermSet(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, termSet));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSiteCollectionAdmins with siteCollectionUrl={}", siteCollectionUrl, e);
    }
    // As with term groups, a failure inside the loop keeps the term sets already added.
    return res;
  }

  private SharepointTaxonomyTermSetCollection buildTaxonomyTermSet(String _webApplicationUrl, String _siteCollectionUrl, String _siteCollectionObjectIdentity, Map<String, Object> termSet) {
    return new SharepointTaxonomyTermSetCollection.Builder() {
      {
        name = (String) termSet.get("Name");
        guid = SharepointUtil.parseGuid((String) termSet.get("Id"));
        owner = (String) termSet.get("Owner");
        description = (String) termSet.get("Description");
        contact = (String) termSet.get("Contact");
        // The two flags are set only when present, so absent ones keep the builder defaults.
        if (termSet.containsKey("IsOpenForTermCreation")) {
          isOpenForTermCreation = (Boolean) termSet.get("IsOpenForTermCreation");
        }
        if (termSet.containsKey("IsAvailableForTagging")) {
          isAvailableForTagging = (Boolean) termSet.get("IsAvailableForTagging");
        }
        // Names is expected as a map of strings and is stored as given.
        names = (Map<String,String>) termSet.get("Names");
        webApplicationUrl = _webApplicationUrl;
        objectIdentity = (String) termSet.get("_ObjectIdentity_");
        siteCollectionUrl = _siteCollectionUrl;
        siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
      }
    }.create();
  }

  @Override
  public List<SharepointTaxonomyTerm> getTaxonomyTerms(String webApplicationUrl, String siteCollectionUrl, String termSetObjectIdentity) {
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) {
      return Collections.emptyList();
    }

    return processQueryGetTaxonomyTerms(webApplicationUrl, siteCollectionUrl, termSetObjectIdentity, digestValue.get());
  }

  private List<SharepointTaxonomyTerm> processQueryGetTaxonomyTerms(final String webApplicationUrl, final String siteCollectionUrl, String termSetObjectIdentity, final String digestValue) {
    final List<SharepointTaxonomyTerm> res = Lists.newArrayList();
    final String siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(siteCollectionUrl);

    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetTermsTemplate(termSetObjectIdentity);
    try {
      final Entity<String> entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      final List responseList = httpClient.request(url)
          .withAccept(MediaType.APPLICATION_JSON_TYPE)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Optional<Map> responseContents = Optional.empty();
      for (final Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          final Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          if ("SP.Taxonomy.TermCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        return res;
      }

      // Each term gets the collection's identity resolved before the request.
      List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      for (Map<String, Object> termData: data) {
        res.add(buildTaxonomyTerm(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, termData, termSetObjectIdentity));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSiteCollectionAdmins with siteCollectionUrl={}", siteCollectionUrl, e);
    }
    return res;
  }

  private SharepointTaxonomyTerm buildTaxonomyTerm(String _webApplicationUrl, String _siteCollectionUrl, String _siteCollectionObjectIdentity, Map<String, Object> termData, String termSetObjectIdentity) {
    return new SharepointTaxonomyTerm.Builder() {
      {
        name = (String) termData.get("Name");
        guid = SharepointUtil.parseGuid((String) termData.get("Id"));
        objectIdentity = (String) termData.get("_ObjectIdentity_");

        // Without a Parent map, parentId and parentName keep the builder defaults.
        final Map<String, String> parentData = (Map<String, String>) termData.get("Parent");
        if (parentData != null) {
          parentId = SharepointUtil.parseGuid(parentData.get("Id"));
          parentName = parentData.get("Name");
        }
        webApplicationUrl = _webApplicationUrl;
        siteCollectionUrl = _siteCollectionUrl;
        siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
      }
    }.create();
  }

  @Override
  public void close() {
    // After the base client closes, the two site caches are emptied and cleanUp runs their pending
    // maintenance; listCacheByGuid, digestCache and contentNameCache keep their entries.
    super.close();
    siteObjectIdentityCacheByUrl.invalidateAll();
    siteObjectIdentityCacheByUrl.cleanUp();
    sitesCacheByGuid.invalidateAll();
    sitesCacheByGuid.cleanUp();
  }

}
