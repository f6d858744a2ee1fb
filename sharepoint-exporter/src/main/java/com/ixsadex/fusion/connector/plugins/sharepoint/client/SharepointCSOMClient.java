/*
 * Talks to the SharePoint client-side object model endpoint by posting XML query payloads built in
 * SharepointCSOMUtil, then turns the JSON response rows into sites, lists, list items,
 * attachments, users, groups, role assignments, change events and taxonomy objects. Most public
 * methods first get a form digest through getUpdatedFormDigestInformation, which is cached for 30
 * seconds per URL and retried while empty. They send that digest as X-RequestDigest in a POST to
 * the processQuery URL of a site. Each response is a list whose Map rows are checked by
 * handleErrorsIfPresent and picked by their _ObjectType_ marker before a builder maps their
 * fields. Guava caches shared by these methods hold sites, site object identities, lists and
 * content type names, so building one object can trigger or reuse requests for another, such as
 * the site collection's object identity. Most request methods log failures and return an empty
 * result instead of throwing.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointColumnNotFound;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointNoListFoundException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportStats;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporter;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeGroupEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListItemEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeUserEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeWebEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.property.Properties;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.BasePermissions;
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
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointListBaseType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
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
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSOM specific client.
 */
public class SharepointCSOMClient extends DefaultSharepointClient implements SharepointClient {

  private static final Logger logger = LoggerFactory.getLogger(SharepointCSOMClient.class);

  /**
   * Connector settings read for the item and change row limits and for the onlyFetchAcls debug
   * switch when payloads are built.
   */
  protected final SharepointConfig.Properties properties;
  /**
   * Maps a content type ID to its name, up to 10,000 entries with no expiry. A lookup that finds
   * no name stores an empty string, so the same ID is not requested again. It is keyed by ID
   * alone, so one ID seen on several sites resolves to the first name found.
   */
  protected Cache<String, String> contentNameCache;
  /**
   * Form digest per URL passed to getUpdatedFormDigestInformation. Entries expire 30 seconds after
   * being written. An empty Optional is stored just like a found value, so a failed lookup stays
   * empty for that URL until it expires.
   */
  protected Cache<String, Optional<String>> digestCache;
  /**
   * Retryer whose retry predicate is true for a non-null empty Optional, which is what the digest
   * request returns after a parse error or a logged failure.
   */
  protected Retryer retryEmptyResponses;
  protected final LoginSessionStore loginSessionStore;
  /**
   * Passed to the site and list item payload builders and returned by getSharepointVersion.
   */
  private final SharepointVersion sharepointVersion;

  /**
   * Sites keyed by getSiteCacheKey (site collection URL plus web GUID), holding at most 5,000
   * entries. It is filled by the two getSiteMetadataFor methods and emptied in close.
   */
  protected Cache<String, SharepointSite> sitesCacheByGuid = CacheBuilder.newBuilder().maximumSize(5000).build();
  /**
   * Site object identities keyed by URL, and two kinds of key share it. One is the site collection
   * URL, filled by buildSiteCollection and getSiteCollectionObjectIdentityFromUrl. The other is a
   * server-relative site URL, filled by getSiteMetadataForSiteUrl, whose value is turned into a
   * web GUID for sitesCacheByGuid.
   */
  protected Cache<String, String> siteObjectIdentityCacheByUrl = CacheBuilder.newBuilder().maximumSize(400000).build();
  /**
   * List metadata keyed by SharepointUtil.formatListCache. The Optional lets a list that was not
   * found be cached as empty. That entry stays until evicted, because the cache has no expiry and
   * close does not clear it.
   */
  protected Cache<String, Optional<SharepointList>> listCacheByGuid = CacheBuilder.newBuilder().maximumSize(5000).build();

  /**
   * Joins the two parts with a semicolon: collection URL S and GUID g1 give "S;g1". Writers and
   * readers of sitesCacheByGuid both build their keys through this method, so the keys match.
   */
  private String getSiteCacheKey(String siteCollectionUrl, String siteGuid) {
    return siteCollectionUrl + ";" + siteGuid;
  }

  /**
   * Sets up the retryer and the content-name and digest caches. The Online flag handed to the
   * parent comes from SharepointUtil judging whether Online authentication properties are
   * configured.
   */
  @Inject
  public SharepointCSOMClient(SharepointHttpClient httpClient,
                              SharepointConfig config,
                              SharepointVersion sharepointVersion,
                              LoginSessionStore loginSessionStore,
                              SharepointExportStats exportStats) {
    super(httpClient, config, sharepointVersion, SharepointUtil.isSharepointOnline(config.properties().sharepointOnlineAuthProperties()));
    this.sharepointVersion = sharepointVersion;
    this.properties = config.properties();
    // An empty Optional means try again; a null result or a present value ends the retries.
    retryEmptyResponses = new SharepointFailsafeRetryer(config.properties().fetchRetryProperties(), exportStats)
            .withRetryIf((Optional<String> s) -> s != null && !s.isPresent());
    contentNameCache = CacheBuilder.newBuilder().maximumSize(10_000).build();
    // The thirty seconds bound how long one digest is reused for a URL before a new POST is made
    // for it.
    digestCache = CacheBuilder.newBuilder().maximumSize(50_000).expireAfterWrite(30, TimeUnit.SECONDS).build();
    this.loginSessionStore = loginSessionStore;
  }

  /**
   * Override this to add cookie (for FedAuth or SPOIDCRL tokens)
   */
  @Override
  protected List<BasicClientCookie> getCookies(String siteUrl) {
    // Only the requests that call withCookies send this list. The digest, sub-site and site
    // metadata requests in this class do not call it, so an override does not reach them.
    return Collections.emptyList();
  }

  /**
   * Returns the cached digest for the URL, or loads it with
   * getUpdatedFormDigestInformationRestImpl. A checked failure in the loader surfaces as
   * ExecutionException and is rethrown as SharepointRuntimeException. Unchecked ones come out of
   * Guava as UncheckedExecutionException and are not caught here. Callers treat an empty result as
   * a reason to skip their request.
   */
  @Override
  public Optional<String> getUpdatedFormDigestInformation(String siteCollectionUrl) {
    try {
      return digestCache.get(siteCollectionUrl,
              () -> getUpdatedFormDigestInformationRestImpl(siteCollectionUrl));
    } catch (ExecutionException e) {
      throw new SharepointRuntimeException("Could not get form digest information", e);
    }
  }

  /**
   * POSTs an empty body to the digest REST URL of the site collection and reads FormDigestValue
   * from the JSON, all inside the empty-response retryer. A non-200 status, a read failure or a
   * parse failure each end in an empty Optional, so the retryer tries again. Only an exception
   * whose message contains 0x81020071 is rethrown out of the attempt.
   */
  private Optional<String> getUpdatedFormDigestInformationRestImpl(String siteCollectionUrl) {
    String url = SharepointCSOMUtil.getUpdatedFormDigestInformationRestUrl2(siteCollectionUrl);
    return retryEmptyResponses.get(() -> {
      try {
        CloseableHttpResponse response = null;
        Map<String, Object> additionalHeaders = getAdditionalHeaders(siteCollectionUrl);
        try {
          response = httpClient.request(url, isClearCookiesEachHttpCall())
                  .withHeader("Accept", "text/xml")
                  .withHeader("Accept", "application/json; odata=verbose")
                  .withHeader("Content-Type", "application/json;odata=verbose")
                  .withHeader("X-RequestForceAuthentication", "true")
                  .withHeaders(additionalHeaders)
                  .post(null);
          // Any status other than 200 is thrown here and caught by the outer catch below. That
          // catch logs it and returns empty, so the status counts as a retryable attempt rather
          // than a failure of the whole call.
          if (response.getStatusLine().getStatusCode() != 200) {
            throw new SharepointRuntimeException("Could not get GetUpdatedFormDigestInformation for site " + url + " status code " + response.getStatusLine());
          }
          String digestValue;
          InputStream is = null;
          try {
            is = response.getEntity().getContent();
            String json = IOUtils.toString(is, StandardCharsets.UTF_8);
            // UpdatedFormDigestInformation does not use the standard error payload but otherwise same format
            try {
              DocumentContext jsonPathParser = JsonPath.parse(json);
              // The $.. path searches the whole document, so the value is found at whatever depth
              // it appears, and the first match is used. If no value is found, get(0) throws,
              // which lands in the catch below.
              List<String> formDigestValueList = jsonPathParser.read("$..FormDigestValue");
              digestValue = formDigestValueList.get(0);
            } catch (Exception e) {
              // On a parse failure the raw payload and every response header are logged, showing
              // what came back instead of a digest. Returning empty lets the retryer try again.
              StringBuilder headerVals = new StringBuilder();
              Arrays.asList(response.getAllHeaders()).forEach(hd ->
                      headerVals.append(hd.getName()).append("=").append(hd.getValue()).append("  "));
              logger.error("Parse issue on GetUpdatedFormDigestInformation request. Payload={}, Headers={}", json, headerVals, e);
              return Optional.empty();
            }
            if (config.diagnosticLogging()) {
              logger.info("Digest value found from url={}, json={}, digestExtracted={}", url, json, digestValue);
            }
          } finally {
            // The entity stream is closed before the response itself, whichever way the block
            // exits.
            if (is != null) {
              is.close();
            }
          }
          // Trimmed so no surrounding whitespace reaches the X-RequestDigest header that callers
          // set from this value.
          return Optional.of(digestValue.trim());
        } finally {
          if (response != null) {
            response.close();
          }
        }
      } catch (Exception e) {
        // Errors whose message carries this code escape the attempt instead of being logged. Every
        // other exception, including the non-200 case above, becomes an empty result.
        if (StringUtils.containsIgnoreCase(e.getMessage(), "0x81020071")) {
          throw e;
        } else {
          logger.error("Error while processing getUpdatedFormDigestInformation with site collection URL [{}]", siteCollectionUrl, e);
        }
      }
      return Optional.empty();
    });
  }

  /**
   * Fetches a digest, then the site collection. Without a digest the result is empty and no
   * request is made.
   */
  @Override
  public Optional<SharepointSiteCollection> getSiteCollectionMetadata(String siteCollectionUrl) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) return Optional.empty();
    return processQueryGetSiteCollectionMetadata(siteCollectionUrl, digestValue.get());
  }

  /**
   * The site collection URL is both the request target and the key for headers. The payload
   * differs when app authentication is configured.
   */
  protected Optional<SharepointSiteCollection> processQueryGetSiteCollectionMetadata(String siteCollectionUrl, String digestValue) {
    String payload = SharepointCSOMUtil.getProcessQueryGetSiteCollection(isAppAuth());
    return processGenericQueryGetSiteMetadata(siteCollectionUrl, siteCollectionUrl, digestValue, payload, w -> buildSiteCollection(siteCollectionUrl, w));
  }

  private boolean isAppAuth() {
    return SharepointExporter.isAppAuth(config);
  }

  @Override
  public List<SharepointSite> getSubSites(String siteCollectionUrl, String siteUrl) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    // Without a digest no request is made and the result is an empty list.
    if (digestValue.isEmpty()) return Collections.emptyList();
    return processQueryGetSubwebsForCurrentUser(siteCollectionUrl, siteUrl, digestValue.get());
  }

  /**
   * POSTs the sub-web query to siteUrl and collects every SP.Web child of any SP.WebCollection
   * row. Each child is built with buildSite, so its own Webs become its sub-sites. An error is
   * logged and the sites gathered before it are still returned, so the list may be partial.
   */
  public List<SharepointSite> processQueryGetSubwebsForCurrentUser(String siteCollectionUrl, String siteUrl, String digestValue) {
    String payload = SharepointCSOMUtil.getProcessqueryGetSubwebsForCurrentUserTemplate();
    List<SharepointSite> sites = Lists.newArrayList();
    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
    try {
      Map<String, Object> additionalHeaders = getAdditionalHeaders(siteCollectionUrl);
      SharepointHttpClient.Request request = httpClient.request(url, isClearCookiesEachHttpCall())
              .withHeader("Accept", "text/xml")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(additionalHeaders);
      try (CloseableHttpResponse response = request.post(entity)) {
      // The response is read straight into a raw List, and rows that are not Maps are skipped.
      List responseList = new ObjectMapper().readValue(response.getEntity().getContent(), List.class);
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        // Throws if the row reports a server error. That ends the loop and goes to the catch
        // below.
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        // Several collection rows would all be merged into the same result list.
        if ("SP.WebCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          Map<String, Object> data = possibleResponseContents;
          List<Map<String, Object>> childItems = (List<Map<String, Object>>) data.getOrDefault("_Child_Items_", Collections.emptyList());
          for (Map<String, Object> childItem : childItems) {
            if ("SP.Web".equals(childItem.get("_ObjectType_"))) {
              sites.add(buildSite(siteCollectionUrl, childItem));
            }
          }
        }
      }
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSubwebsForCurrentUser with url [{}]", url, e);
    }
    return sites;
  }

  /**
   * Shared POST for the site and site collection queries: the first SP.Web row is handed to the
   * given function and its result returned. Any exception, from the request or from the function,
   * is logged with the site URL and gives empty. A response with no SP.Web row also gives empty.
   */
  private <T> Optional<T> processGenericQueryGetSiteMetadata(String siteCollectionUrl,
                                                             String siteUrl,
                                                             String digestValue,
                                                             String payload,
                                                             Function<Map<String, Object>, T> function) {
    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
    try {
      Map<String, Object> additionalHeaders = getAdditionalHeaders(siteCollectionUrl);
      SharepointHttpClient.Request request = httpClient.request(url, isClearCookiesEachHttpCall())
              .withHeader("Accept", "text/xml")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(additionalHeaders);
      try (CloseableHttpResponse response = request.post(entity)) {
      List responseList = new ObjectMapper().readValue(response.getEntity().getContent(), List.class);
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        // Only the first SP.Web row is used; later rows are ignored.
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
   * Builds the site collection from its SP.Web row: sub-sites from Webs, role definitions from
   * RoleDefinitions, and a change token from the object identity with the GUID removed.
   */
  private SharepointSiteCollection buildSiteCollection(String outerSiteCollectionUrl, Map<String, Object> data) {
    // Known before the sub-sites are built, which look it up by the site collection URL.
    siteObjectIdentityCacheByUrl.put(outerSiteCollectionUrl, (String) data.get("_ObjectIdentity_"));
    // Sub-sites are built from Webs without children of their own, since buildSiteFromWebInfo
    // passes an empty list.
    List<SharepointSite> listSubSites = buildSubSites(data, d -> buildSiteFromWebInfo(outerSiteCollectionUrl, d));
    List<SharepointRoleDefinition> listRoleDefinitions = buildRoleDefinitions("RoleDefinitions", data);
    // The no-index flag is looked up by the outer site collection URL, not by the
    // ServerRelativeUrl in the row.
    boolean noIndexValue = siteHasNoIndex(outerSiteCollectionUrl);
    return new SharepointSiteCollection.Builder() {{
      id = outerSiteCollectionUrl;
      serverRelativeUrl = (String) data.get("ServerRelativeUrl");
      // A missing or unparseable Id leaves the guid null.
      guid = getGuidFromString((String) data.get("Id")).orElse(null);
      title = (String) data.get("Title");
      noIndex = noIndexValue;
      description = (String) data.get("Description");
      // A missing or unparseable date falls back to the current time, so this field is never null.
      lastItemModifiedDate = getDateFromString((String) data.get("LastItemModifiedDate")).orElse(new Date());
      // Absent means false; a present value must already be a Boolean.
      hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
      subSites = listSubSites;
      roleDefinitions = listRoleDefinitions;
      objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
      // Reads the builder's id and objectIdentity, so both must be assigned above this line. The
      // token carries the time of this call, not the time of the collection's last change.
      changeToken = buildChangeToken(id, objectIdentity);
    }}.create();
  }


  @Override
  public String buildChangeToken(String siteCollectionUrl, String objectIdentity) {
    // Stamps the token with the current UTC time.
    return buildChangeToken(siteCollectionUrl, objectIdentity, OffsetDateTime.now(ZoneOffset.UTC));
  }

  /**
   * Takes the third colon-separated part of the object identity as the GUID, so "a:b:c:d" gives
   * "c". An identity with fewer than three parts makes the index throw
   * ArrayIndexOutOfBoundsException. The leading 1 and the time are passed through to
   * formatChangeToken unchanged.
   */
  public String buildChangeToken(String siteCollectionUrl, String objectIdentity, OffsetDateTime offsetDateTime) {
    String[] guidSplit = objectIdentity.split(":");
    String guid = guidSplit[2];
    return SharepointUtil.formatChangeToken(1, guid, offsetDateTime);
  }


  private SharepointSite buildSiteFromWebInfo(String siteCollectionUrl, Map<String, Object> data) {
    return buildSiteFromMetadata(siteCollectionUrl, data, Collections.emptyList());
  }

  /**
   * Reads the _Child_Items_ under the given key, and a missing key or collection gives an empty
   * list. Used both for a site's RoleDefinitions and for an assignment's RoleDefinitionBindings.
   */
  private List<SharepointRoleDefinition> buildRoleDefinitions(String key, Map<String, Object> data) {
    Map<String, Object> roleDefinitionsMap = (Map<String, Object>) data.getOrDefault(key, Collections.emptyMap());
    List<Map<String, Object>> rawDefinitions = (List<Map<String, Object>>) roleDefinitionsMap.getOrDefault("_Child_Items_", Collections.emptyList());
    return rawDefinitions.stream().map(s -> buildRoleDefinition(s)).collect(Collectors.toList());
  }

  /**
   * Id must be an Integer in the parsed JSON. The other fields are converted through a string, so
   * they parse whether the JSON held a number or text. A missing BasePermissions map throws
   * NullPointerException. A missing Hidden reads as false, while a missing Order or RoleTypeKind
   * throws NumberFormatException.
   */
  private SharepointRoleDefinition buildRoleDefinition(Map<String, Object> data) {
    return new SharepointRoleDefinition.Builder() {{
      id = ((Integer) data.get("Id")).longValue();
      name = (String) data.get("Name");
      description = (String) data.get("Description");
      objectIdentity = (String) data.get("ObjectIdentity");
      Map basePermissionsMap = (Map) data.get("BasePermissions");
      basePermissions = new BasePermissions(
        Long.parseLong("" + basePermissionsMap.get("Low")),
        Long.parseLong("" + basePermissionsMap.get("High"))
      );
      hidden = Boolean.parseBoolean("" + data.get("Hidden"));
      order = Integer.parseInt("" + data.get("Order"));
      roleTypeKind = Integer.parseInt("" + data.get("RoleTypeKind"));
    }}.create();
  }

  /**
   * Looks the site up by server-relative URL through two caches: URL to object identity, then web
   * GUID to site. On a miss it queries the server and records both entries. A later call with the
   * same URL, or with the site's GUID, is then served from memory.
   */
  @Override
  public Optional<SharepointSite> getSiteMetadataForSiteUrl(String siteCollectionUrl, String serverRelativeUrl) {
    return getGenericSiteMetadata(siteCollectionUrl,
            () -> {
              // getWebGuidFromObjectIdentity pulls the web GUID out of the stored identity to
              // build the sitesCacheByGuid key.
              String siteObjectIdentity = siteObjectIdentityCacheByUrl.getIfPresent(serverRelativeUrl);
              if (siteObjectIdentity != null) {
                String siteGuid = SharepointUtil.getWebGuidFromObjectIdentity(siteObjectIdentity);
                return sitesCacheByGuid.getIfPresent(getSiteCacheKey(siteCollectionUrl, siteGuid));
              }
              // Null signals a miss, which getGenericSiteMetadata answers by querying the server.
              return null;
            },
            digestValue -> processQueryGetSiteMetadataByUrl(siteCollectionUrl, serverRelativeUrl, digestValue),
            site -> {
              siteObjectIdentityCacheByUrl.put(serverRelativeUrl, SharepointUtil.removeGuidFromObjectIdentity(site.getObjectIdentity()));
              sitesCacheByGuid.put(getSiteCacheKey(siteCollectionUrl, site.getGuid()), site);
            }
    );
  }

  /**
   * Same flow keyed directly by collection URL and GUID. On a miss only sitesCacheByGuid is
   * filled, not the URL-to-identity cache.
   */
  @Override
  public Optional<SharepointSite> getSiteMetadataForSiteGuid(String siteCollectionUrl, String siteGuid) {
    String siteCacheKey = getSiteCacheKey(siteCollectionUrl, siteGuid);
    return getGenericSiteMetadata(siteCollectionUrl,
            () -> sitesCacheByGuid.getIfPresent(siteCacheKey),
            digestValue -> processQueryGetSiteMetadataByGuid(siteCollectionUrl, siteGuid, digestValue),
            site -> sitesCacheByGuid.put(siteCacheKey, site)
    );
  }

  /**
   * Checks the cache, then gets a digest, then runs the server query. A found site is passed to
   * the consumer to be cached. An empty result is not cached, so the next call queries again.
   */
  private Optional<SharepointSite> getGenericSiteMetadata(String siteCollectionUrl,
                                                          Supplier<SharepointSite> siteCacheSupplier,
                                                          Function<String, Optional<SharepointSite>> siteResult,
                                                          Consumer<SharepointSite> siteCacheConsumer
  ) {
    SharepointSite site = siteCacheSupplier.get();
    if (site != null) {
      return Optional.of(site);
    }

    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) return Optional.empty();

    Optional<SharepointSite> siteOptional = siteResult.apply(digestValue.get());

    if (siteOptional.isPresent()) {
      siteCacheConsumer.accept(siteOptional.get());
    }

    return siteOptional;
  }

  /**
   * Fetches one item by ID through a query on the list GUID taken from the list's object identity.
   * Failures are logged and give empty.
   */
  @Override
  public Optional<SharepointListItem> getListItemMetadata(String siteCollectionUrl, String siteUrl, String listDefaultDisplayFormUrl, String listObjectIdentity, Integer itemId) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) return Optional.empty();

    String listGuid = SharepointUtil.getListGuidFromObjectIdentity(listObjectIdentity);
    String payload = SharepointCSOMUtil.getProcessQueryGetListItemMetadataRequest(listGuid, itemId);
    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue.get())
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      // If several SP.ListItemCollection rows appear, the last one wins.
      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      }

      if (!responseContents.isPresent()) return Optional.empty();
      // A collection without _Child_Items_ is thrown as an error and logged like any other
      // failure.
      List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      if (data == null) {
        throw new Exception("Could not getListItemMetadata for listDefaultDisplayFormUrl=" + listDefaultDisplayFormUrl + ", itemId=" + itemId + ", responseList=" + responseList);
      }

      final List<SharepointListItem> items = data.stream()
              .map(i -> buildListItem(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, i))
              .collect(Collectors.toList());
      // Only the first built item is returned, even if the query yields more.
      if (items.size() > 0) {
        return Optional.of(items.get(0));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListItemMetadata with listID={}", listObjectIdentity, e);
    }
    return Optional.empty();
  }

  /**
   * Single-group lookup that reuses the site groups query with an ID. It returns the first result,
   * or empty when there is no digest or no match.
   */
  @Override
  public Optional<SharepointGroup> getGroup(String siteCollectionUrl, Integer groupId) {
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (digestValue.isPresent()) {
      List<SharepointGroup> groups = processQueryGetSiteGroups(siteCollectionUrl, groupId, digestValue.get());
      if (!groups.isEmpty()) {
        return Optional.of(groups.get(0));
      }
    }
    return Optional.empty();
  }

  /**
   * Single-user lookup that reuses the site users query with an ID. It returns the first result,
   * or empty when there is no digest or no match.
   */
  @Override
  public Optional<SharepointUser> getUserById(String siteCollectionUrl, Integer userId) {
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (digestValue.isPresent()) {
      List<SharepointUser> users = processQueryGetSiteUsers(siteCollectionUrl, userId, digestValue.get());
      if (!users.isEmpty()) {
        return Optional.of(users.get(0));
      }
    }
    return Optional.empty();
  }

  /**
   * Turns the server-relative URL into an absolute site URL for the request. "/sites/hr" becomes
   * the web application URL plus "/sites/hr". "/" or an empty value becomes the web application
   * URL alone. The digest and headers still come from the site collection.
   */
  protected Optional<SharepointSite> processQueryGetSiteMetadataByUrl(String siteCollectionUrl, String relativeUrl, String digestValue) {
    String payload = SharepointCSOMUtil.getProcessQueryGetSiteByUrl(sharepointVersion, relativeUrl, isAppAuth());
    String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + (relativeUrl.length() < 2 ? "" : ("/" + relativeUrl.substring(1)));
    return processGenericQueryGetSiteMetadata(siteCollectionUrl, siteUrl, digestValue, payload, w -> buildSite(siteCollectionUrl, w));
  }

  /**
   * Sends the query to the site collection URL; the GUID in the payload selects the web.
   */
  protected Optional<SharepointSite> processQueryGetSiteMetadataByGuid(String siteCollectionUrl, String siteGuid, String digestValue) {
    String payload = SharepointCSOMUtil.getProcessQueryGetSiteByGuid(sharepointVersion, siteGuid, isAppAuth());
    return processGenericQueryGetSiteMetadata(siteCollectionUrl, siteCollectionUrl, digestValue, payload, w -> buildSite(siteCollectionUrl, w));
  }


  /**
   * Maps each entry of Webs._Child_Items_ with the given function; no Webs or no children give an
   * empty list.
   */
  private <T> List<T> buildSubSites(Map<String, Object> data, Function<Map<String, Object>, T> function) {
    Map<String, Object> webs = (Map<String, Object>) data.getOrDefault("Webs", Collections.emptyMap());
    List<Map<String, Object>> rawSites = (List<Map<String, Object>>) webs.getOrDefault("_Child_Items_", Collections.emptyList());
    return rawSites.stream().map(s -> function.apply(s)).collect(Collectors.toList());
  }

  /**
   * Builds a site with its direct sub-sites. Those sub-sites get no children of their own, so each
   * response builds one level.
   */
  private SharepointSite buildSite(String siteCollectionUrl, Map<String, Object> data) {
    List<SharepointSite> sites = buildSubSites(data, s -> buildSiteFromWebInfo(siteCollectionUrl, s));
    return buildSiteFromMetadata(siteCollectionUrl, data, sites);
  }

  /**
   * Builds the absolute site URL from the web application URL and ServerRelativeUrl, dropping one
   * trailing slash. A root site whose ServerRelativeUrl is "/" therefore gets the bare web
   * application URL. That URL also stands in as the GUID when Id is missing or unparseable.
   */
  private SharepointSite buildSiteFromMetadata(String outerSiteCollectionUrl,
                                               Map<String, Object> data,
                                               List<SharepointSite> siteList) {
    String relativeUrl = (String) data.get("ServerRelativeUrl");
    String siteUrl = SharepointUtil.getWebApplicationUrl(outerSiteCollectionUrl) + relativeUrl;
    if (siteUrl.endsWith("/")) {
      siteUrl = siteUrl.substring(0, siteUrl.length() - 1);
    }
    final String guidValue = getGuidFromString((String) data.get("Id")).orElse(siteUrl);
    final boolean noIndexValue = siteHasNoIndex(siteUrl);
    // The first time a collection URL is seen, this can trigger a full site collection metadata
    // request through the cache loader.
    final String outerSiteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(outerSiteCollectionUrl);
    final String finalSiteUrl = siteUrl;
    return new SharepointSite.Builder() {{
      id = finalSiteUrl;
      siteCollectionUrl = outerSiteCollectionUrl;
      created = getDateFromString((String) data.get("Created")).orElse(new Date());
      lastItemModifiedDate = getDateFromString((String) data.get("LastItemModifiedDate")).orElse(new Date());
      guid = guidValue;
      noIndex = noIndexValue;
      serverRelativeUrl = relativeUrl;
      title = (String) data.get("Title");
      description = (String) data.get("Description");
      webTemplate = (String) data.get("WebTemplate");
      objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
      siteCollectionObjectIdentity = outerSiteCollectionObjectIdentity;
      hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
      subSites = siteList;
      // WelcomePage and IsWOPIEnabled are copied only when RootFolder and the key are both
      // present; otherwise the builder keeps its defaults.
      if (data.containsKey("RootFolder")) {
        Map<String, Object> rootFolder = (Map<String, Object>) data.get("RootFolder");
        if (rootFolder.containsKey("WelcomePage")) {
          welcomePage = (String) rootFolder.get("WelcomePage");
        }
        if (rootFolder.containsKey("IsWOPIEnabled")) {
          isWOPIEnabled = (Boolean) rootFolder.get("IsWOPIEnabled");
        }
      }
    }}.create();
  }

  /**
   * Returns the site collection's object identity with the GUID removed, loading it on a miss
   * through getSiteCollectionMetadata. If that lookup is empty, get() throws. Any failure becomes
   * a SharepointRuntimeException, which aborts whichever builder asked for the identity.
   */
  private String getSiteCollectionObjectIdentityFromUrl(String siteCollectionUrl) {
    try {
      return SharepointUtil.removeGuidFromObjectIdentity(siteObjectIdentityCacheByUrl.get(siteCollectionUrl, () -> getSiteCollectionMetadata(siteCollectionUrl).get().getObjectIdentity()));
    } catch (Exception e) {
      throw new SharepointRuntimeException("Could not get site collection object identity from url " + siteCollectionUrl, e);
    }
  }

  /**
   * Passes all lists of the site to the consumer in one call. Without a digest the consumer is not
   * called.
   */
  @Override
  public void getListsFromSite(String siteCollectionUrl, String siteUrl, Consumer<List<SharepointList>> listsConsumer) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);

    if (digestValue.isPresent()) {
      List<SharepointList> lists = processQueryGetLists(siteCollectionUrl, siteUrl, digestValue.get());
      listsConsumer.accept(lists);
    }
  }

  /**
   * The first SP.ListCollection row is turned into lists with buildList. A missing _Child_Items_
   * or any other failure is logged and gives an empty list.
   */
  protected List<SharepointList> processQueryGetLists(String siteCollectionUrl, String siteUrl, String digestValue) {
    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    String payload = SharepointCSOMUtil.getProcessQueryGetListsRequest();
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.ListCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          List<Map<String, Object>> data = (List<Map<String, Object>>) possibleResponseContents.get("_Child_Items_");
          return data.stream()
                  .map(d -> buildList(siteCollectionUrl, d))
                  .collect(Collectors.toList());
        }
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetLists with site URL [{}]", siteUrl, e);
    }
    return Collections.emptyList();
  }

  /**
   * Builds a minimal list from the lists query: GUID, object identity and the unique-permission
   * flag. The id and guid hold the same value, and both are null when Id cannot be parsed.
   */
  private SharepointList buildList(String outerSiteCollectionUrl, Map<String, Object> data) {
    final String outerSiteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(outerSiteCollectionUrl);
    return new SharepointList.Builder() {{
      id = getGuidFromString((String) data.get("Id")).orElse(null);
      siteCollectionUrl = outerSiteCollectionUrl;
      guid = id;
      objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
      siteCollectionObjectIdentity = outerSiteCollectionObjectIdentity;
      hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
    }}.create();
  }

  /**
   * Not cached, unlike the GUID lookup below.
   */
  @Override
  public Optional<SharepointList> getListMetadataForObjectIdentity(String siteCollectionUrl, String siteUrl, String listObjectIdentity) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) return Optional.empty();

    String payload = SharepointCSOMUtil.getProcessQueryListMetadataObjectIdentityRequest(listObjectIdentity);

    return processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, digestValue.get(), payload);
  }

  /**
   * Cached per collection, site and GUID, including an empty result, so a list that was missing on
   * the first lookup is not asked for again. A checked failure in the loader becomes
   * SharepointRuntimeException without its cause attached.
   */
  @Override
  public Optional<SharepointList> getListMetadataForGuid(String siteCollectionUrl, String siteUrl, String listGuid) {
    try {
      return listCacheByGuid.get(SharepointUtil.formatListCache(siteCollectionUrl, siteUrl, listGuid), () -> {
        Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
        if (!digestValue.isPresent()) return Optional.empty();

        String payload = SharepointCSOMUtil.getProcessQueryListMetadataGuidRequest(listGuid);
        return processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, digestValue.get(), payload);
      });
    } catch (ExecutionException e) {
      throw new SharepointRuntimeException("Could not get list with GUID " + listGuid);
    }
  }

  /**
   * Uses the OData REST endpoint rather than a processQuery payload. It asks for one item, ID
   * only, ordered by ID descending, so the result is the largest ID: a list whose items run up to
   * 42 returns "42".
   */
  @Override
  public Optional<String> getLastListItemIdInList(String siteCollectionUrl, String siteUrl, String listObjectIdentity) {
    String select = "ID";
    String getTopItemOdataUrl = SharepointUtil.removeTrailingSlash(siteUrl) + "/_api/Web/Lists(guid'" + SharepointUtil.getListGuidFromObjectIdentity(listObjectIdentity) + "')/Items?$top=1&$select=" + select + "&$orderby=ID desc";
    try {
      Map lastItemIdInListMap = httpClient.request(getTopItemOdataUrl, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .get(Map.class);

      logger.info("Found last item ID in list map result - url={}, result={}", getTopItemOdataUrl, lastItemIdInListMap);

      // The JSON shape is tried first. If value[0].ID is absent, the Atom-style path under
      // feed.entry is read and its text parsed. For an empty list both paths are missing: the
      // fallback's PathNotFoundException reaches the outer catch, and the result is empty without
      // an error log.
      int biggestIdInList = 0;
      try {
        biggestIdInList = JsonPath.read(lastItemIdInListMap, "$.value[0].ID");
      } catch (PathNotFoundException e) {
        biggestIdInList = Integer.parseInt(JsonPath.read(lastItemIdInListMap, "$.feed.entry.content.['m:properties'].['d:ID'].['#text']"));
      }
      return Optional.of(String.valueOf(biggestIdInList));
    } catch (PathNotFoundException e) {
      // do nothing
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetLastListItemIdInList with getTopItemOdataUrl [{}]", getTopItemOdataUrl, e);
    }
    return Optional.empty();
  }

  /**
   * Returns list metadata
   */
  protected Optional<SharepointList> processQueryGenericGetListMetadata(String siteCollectionUrl, String siteUrl, String digestValue, String payload) {
    // The first SP.List row is built into the list. SharepointNoListFoundException gives empty
    // without logging; other failures are logged first.
    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);

      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.List".equals(possibleResponseContents.get("_ObjectType_"))) {
          return Optional.of(buildListFromMetadata(siteCollectionUrl, siteUrl, possibleResponseContents));
        }
      }
    } catch (SharepointNoListFoundException e) {
      return Optional.empty();
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListMetadata with site URL [{}]", siteUrl, e);
    }
    return Optional.empty();
  }

  /**
   * The list id is formatted from the site URL and the root folder's server-relative URL, so a row
   * without RootFolder passes null for that part. The GUID falls back to the object identity.
   * Because objectIdentity is assigned before guid in the initializer, that fallback sees its
   * value.
   */
  private SharepointList buildListFromMetadata(String outerSiteCollectionUrl, String outerSiteUrl, Map<String, Object> data) {
    Map<String, Object> rootFolder = (Map<String, Object>) data.getOrDefault("RootFolder", Collections.emptyMap());
    final String serverRelativeUrlValue = (String) rootFolder.get("ServerRelativeUrl");
    final String listId = SharepointUtil.formatListId(outerSiteUrl, serverRelativeUrlValue);
    final String outerSiteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(outerSiteCollectionUrl);
    return new SharepointList.Builder() {{
      id = listId;
      siteUrl = outerSiteUrl;
      siteCollectionUrl = outerSiteCollectionUrl;
      title = (String) data.get("Title");
      description = (String) data.get("Description");
      created = getDateFromString((String) data.get("Created")).orElse(new Date());
      lastItemModifiedDate = getDateFromString((String) data.get("LastItemModifiedDate")).orElse(new Date());
      // All three dates fall back to the current time when missing.
      lastItemDeletedDate = getDateFromString((String) data.get("LastItemDeletedDate")).orElse(new Date());
      defaultViewUrl = (String) data.get("DefaultViewUrl");
      defaultDisplayFormUrl = (String) data.get("DefaultDisplayFormUrl");
      defaultEditFormUrl = (String) data.get("DefaultEditFormUrl");
      defaultNewFormUrl = (String) data.get("DefaultNewFormUrl");
      documentTemplateUrl = (String) data.get("DocumentTemplateUrl");
      hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
      serverRelativeUrl = serverRelativeUrlValue;
      objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
      siteCollectionObjectIdentity = outerSiteCollectionObjectIdentity;
      guid = getGuidFromString((String) data.get("Id")).orElse(objectIdentity);
      isCatalog = (Boolean) data.getOrDefault("IsCatalog", Boolean.FALSE);
      hidden = (Boolean) data.getOrDefault("Hidden", Boolean.FALSE);
      // ItemCount is set only when present. It is parsed from its string form, so an Integer or
      // Long in the JSON both work.
      if (data.containsKey("ItemCount")) {
        itemCount = Long.parseLong(String.valueOf(data.get("ItemCount")));
      }
      noCrawl = (Boolean) data.getOrDefault("NoCrawl", Boolean.FALSE);
      // BaseType is required. A missing value parses the text "null" and throws
      // NumberFormatException, which the caller logs before returning empty.
      sharepointListBaseType = SharepointListBaseType.forNumber(Integer.parseInt(String.valueOf(data.get("BaseType"))));
    }}.create();
  }

  /**
   * Loads one page of items. A pagingInfo of "0" requests the first page; any other value is
   * passed on as the paging position. The return is the paging info for the next page, or empty at
   * the end or on failure, so callers repeat with it until empty. Here the digest is keyed by
   * siteUrl, not by the site collection URL.
   */
  @Override
  public Optional<String> getListItems(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String listDefaultDisplayFormUrl, String pagingInfo, Consumer<List<SharepointListItem>> itemsConsumer, Optional<Properties> fieldFilter, boolean includeVroomFields) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if (!digestValue.isPresent()) return Optional.empty();

    final Optional<String> nextPage = "0".equals(pagingInfo) ? Optional.empty() : Optional.of(pagingInfo);
    return processQueryGetListItems(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, digestValue.get(), nextPage, itemsConsumer, fieldFilter, includeVroomFields);
  }

  /**
   * Pages through item attachments the same way: "0" starts at the first page, and the return
   * feeds the next call.
   */
  @Override
  public Optional<String> getListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String listDefaultDisplayFormUrl, String pagingInfo, Consumer<List<SharepointAttachment>> attachmentsConsumer) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if (!digestValue.isPresent()) return Optional.empty();

    final Optional<String> nextPage = "0".equals(pagingInfo) ? Optional.empty() : Optional.of(pagingInfo);

    return processQueryGetListItemsAttachments(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl,
            digestValue.get(), nextPage, attachmentsConsumer);
  }

  /**
   * Returns false when no digest is available.
   */
  @Override
  public boolean hasListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity) {

    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if (!digestValue.isPresent()) return false;

    return processQueryHasListItemsAttachments(siteCollectionUrl, siteUrl, listObjectIdentity, digestValue.get());
  }

  /**
   * @return true if has AttachmentFiles property false otherwise.
   */
  private boolean processQueryHasListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String digestValue) {
    // The response content is not inspected. If handleErrorsIfPresent accepts every row, the
    // answer is true. SharepointColumnNotFound gives false without logging; other
    // SharepointExceptions are logged and also give false.
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryHasListItemsAttachmentsRequest(listObjectIdentity);
    final StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
    try {
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);

      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        final Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
      }
      return true;
    } catch (SharepointColumnNotFound e) {
      return false;
    } catch (SharepointException e) {
      logger.error("Could not determine if has list item attachments from list.", e);
      return false;
    }
  }

  /**
   * Fetches one page of items with their AttachmentFiles, up to apiQueryRowLimit rows. The
   * consumer is called once per item with that item's attachments, which may be an empty list.
   * Returns the next PagingInfo, or empty on the last page or after any logged failure.
   */
  private Optional<String> processQueryGetListItemsAttachments(String siteCollectionUrl,
                                                              String siteUrl,
                                                              String listObjectIdentity,
                                                              String listDefaultDisplayFormUrl,
                                                              String digestValue,
                                                              Optional<String> pagingInfo,
                                                              Consumer<List<SharepointAttachment>> attachmentsConsumer) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryListItemsAttachmentsRequest(listObjectIdentity, properties.apiQueryRowLimit(), pagingInfo);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      // The last SP.ListItemCollection row wins if several are present.
      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      }
      if (!responseContents.isPresent()) return Optional.empty();
      List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      if (data == null) {
        throw new Exception("Could not processQueryGetListItems for listDefaultDisplayFormUrl=" + listDefaultDisplayFormUrl + ", responseList=" + responseList);
      }

      data.forEach(attachment -> attachmentsConsumer.accept(buildListItemAttachment(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, attachment)));
      // A non-null ListItemCollectionPosition marks that another page exists. Its PagingInfo goes
      // back to the caller for the next request.
      if (responseContents.get().get("ListItemCollectionPosition") != null) {
        Map listItemCollectionPosition = (Map) responseContents.get().get("ListItemCollectionPosition");
        return Optional.of((String) listItemCollectionPosition.get("PagingInfo"));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListItemsAttachments with siteUrl [{}]", siteUrl, e);
    }
    return Optional.empty();
  }

  /**
   * Items without AttachmentFiles, Id or a _Child_Items_ collection yield an empty list. Each
   * attachment gets the list GUID from the list's object identity, an item GUID from that GUID and
   * the item ID, and an absolute id from the web application URL plus the file's
   * ServerRelativeUrl.
   */
  private List<SharepointAttachment> buildListItemAttachment(String outerSiteCollectionUrl, String siteUrl, String listObjectIdentity,
                                                            String listDefaultDisplayFormUrl, Map<String, Object> listItemAttachmentsResponse) {
    if (!listItemAttachmentsResponse.containsKey("AttachmentFiles") || !listItemAttachmentsResponse.containsKey("Id")) {
      return Collections.EMPTY_LIST;
    }
    // The Id is parsed through its string form, so Integer and Long values both work.
    final Long itemId = Long.parseLong(String.valueOf(listItemAttachmentsResponse.get("Id")));
    final Map<String, Object> attachmentFiles = (Map<String, Object>) listItemAttachmentsResponse.get("AttachmentFiles");
    if (!attachmentFiles.containsKey("_Child_Items_")) {
      return Collections.EMPTY_LIST;
    }

    List<SharepointAttachment> result = Lists.newArrayList();
    final List<Map<String, Object>> attachmentCollection = (List<Map<String, Object>>) attachmentFiles.get("_Child_Items_");
    for (final Map<String, Object> attachment : attachmentCollection) {
      result.add(new SharepointAttachment.Builder() {{
        // listGuid and siteCollectionUrl are assigned before the lines that read them, so their
        // order within this initializer matters.
        listGuid = SharepointUtil.getListGuidFromObjectIdentity(listObjectIdentity);
        siteCollectionUrl = outerSiteCollectionUrl;
        listItemGuid = SharepointUtil.formatListItemObjectGUID(listGuid, itemId);
        objectIdentity = SharepointUtil.removeGuidFromObjectIdentity((String) attachment.get("_ObjectIdentity_"));
        id = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + attachment.get("ServerRelativeUrl");
      }}.create());
    }
    return result;
  }

  /**
   * Builds the query for one page from the row limit, paging position, field filter, optional
   * Vroom fields, SharePoint version and onlyFetchAcls setting. Items are passed to the consumer
   * only when the page is non-empty, and the next PagingInfo is returned.
   */
  protected Optional<String> processQueryGetListItems(String siteCollectionUrl,
                                                      String siteUrl,
                                                      String listObjectIdentity,
                                                      String listDefaultDisplayFormUrl,
                                                      String digestValue,
                                                      Optional<String> pagingInfo,
                                                      Consumer<List<SharepointListItem>> itemsConsumer,
                                                      Optional<Properties> fieldFilter,
                                                      boolean includeVroomFields
  ) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    final String payload;
    try {
      // A JAXB failure while rendering the payload is thrown as SharepointRuntimeException, not
      // logged and swallowed like request failures.
      payload = SharepointCSOMUtil.getProcessQueryListItemsRequest(listObjectIdentity, properties.apiQueryRowLimit(), pagingInfo,
              fieldFilter, includeVroomFields, this.sharepointVersion, properties.debug().onlyFetchAcls());
    } catch (JAXBException e) {
      throw new SharepointRuntimeException("Could not render field filter for fetching lists.", e);
    }
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        // The last matching row wins if several are present.
        if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      }
      if (!responseContents.isPresent()) return Optional.empty();
      final List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      if (data == null) {
        throw new Exception("Could not processQueryGetListItems for listDefaultDisplayFormUrl=" + listDefaultDisplayFormUrl + ", responseList=" + responseList);
      }
      final List<SharepointListItem> items = data.stream()
              .map(item -> buildListItem(siteCollectionUrl, siteUrl, listObjectIdentity, listDefaultDisplayFormUrl, item))
              .collect(Collectors.toList());
      // An empty page does not reach the consumer, though its paging position is still returned
      // below.
      if (items.size() > 0) {
        itemsConsumer.accept(items);
      }
      if (responseContents.get().get("ListItemCollectionPosition") != null) {
        Map listItemCollectionPosition = (Map) responseContents.get().get("ListItemCollectionPosition");
        return Optional.of((String) listItemCollectionPosition.get("PagingInfo"));
      }
    } catch (Exception e) {
      // When Vroom fields were requested and the list lacks VroomItemID, the error is logged at
      // debug level only. The page is still not delivered, and empty is returned as for any other
      // failure.
      if (includeVroomFields && StringUtils.contains(e.getMessage(), "Field or property \"VroomItemID\" does not exist")) {
        // this is expected
        logger.debug("Error while asking for Vroom properties when calling processQueryGetListItems with siteUrl={}, listDefaultDisplayFormUrl={}", siteUrl, listDefaultDisplayFormUrl, e);
      } else {
        logger.error("Error while processing processQueryGetListItems with siteUrl={}, listDefaultDisplayFormUrl={}", siteUrl, listDefaultDisplayFormUrl, e);
      }
    }
    return Optional.empty();
  }

  /**
   * Turns one item row into a SharepointListItem. Documents (rows with FileRef) get the file's
   * absolute URL as id, and the display form plus "?ID=" as view URL. Other items use that display
   * form URL as id and have no view URL; Id 7 with a form ending in DispForm.aspx gives
   * DispForm.aspx?ID=7. Resolving the content type name or the collection identity can trigger
   * requests when they are not cached.
   */
  private SharepointListItem buildListItem(String outerSiteCollectionUrl,
                                           String outerSiteUrl,
                                           String outerListObjectIdentity,
                                           String outerListDefaultDisplayFormUrl,
                                           Map<String, Object> data) {
    String contentTypeName = getContentTypeFromListItemData(outerSiteCollectionUrl, outerSiteUrl, outerListObjectIdentity, data);
    final String webApplicationUrl = SharepointUtil.getWebApplicationUrl(outerSiteUrl);
    // getOrDefault covers an absent key and ofNullable covers a key present with a null value, so
    // the author and editor fields become null instead of throwing.
    final Optional<Map<String, Object>> author = Optional.ofNullable((Map<String, Object>) data.getOrDefault("Author", Collections.emptyMap()));
    final Optional<Map<String, Object>> editor = Optional.ofNullable((Map<String, Object>) data.getOrDefault("Editor", Collections.emptyMap()));
    final String idValue;
    final String viewUrlValue;
    if (data.containsKey("FileRef")) {
      idValue = webApplicationUrl + data.get("FileRef");
      viewUrlValue = outerListDefaultDisplayFormUrl + "?ID=" + data.get("Id");
    } else {
      idValue = outerListDefaultDisplayFormUrl + "?ID=" + data.get("Id");
      viewUrlValue = null;
    }
    final String outerSiteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(outerSiteCollectionUrl);
    final String finalContentTypeName = contentTypeName;
    SharepointListItem sharepointListItem = new SharepointListItem.Builder() {{
      id = idValue;
      siteCollectionUrl = outerSiteCollectionUrl;
      viewUrl = viewUrlValue;
      // Id must be an Integer here, and itemId is assigned before guid below reads it.
      itemId = ((Integer) data.get("Id")).longValue();
      siteUrl = outerSiteUrl;
      // Blank names are skipped, so the builder keeps whatever default contentTypeName has.
      if (StringUtils.isNotBlank(finalContentTypeName)) {
        this.contentTypeName = finalContentTypeName;
      }
      title = (String) data.get("Title");
      guid = SharepointUtil.formatListItemObjectGUID(SharepointUtil.getListGuidFromObjectIdentity(outerListObjectIdentity), itemId);
      hasUniqueRoleAssignments = (Boolean) data.getOrDefault("HasUniqueRoleAssignments", false);
      displayName = (String) data.get("DisplayName");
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
      siteCollectionObjectIdentity = outerSiteCollectionObjectIdentity;
      // Attachments counts only when the key is present and true.
      attachments = data.containsKey("Attachments") && (Boolean) data.get("Attachments");
      fileType = (String) data.get("File_x0020_Type");

      Object fileSizeObj = data.get("File_x0020_Size");
      // The size arrives as Double, Integer, String or Long. Null means no file, and a Double is
      // truncated, so 1536.0 gives 1536. A blank string gives size 1 with hasFile false. Otherwise
      // hasFile is true only for a size above zero. Any other type fails the Long cast.
      if (fileSizeObj == null) {
        size = null;
        hasFile = false;
      } else if (fileSizeObj instanceof Double) {
        size = ((Double) fileSizeObj).longValue();
        hasFile = size > 0;
      } else if (fileSizeObj instanceof Integer) {
        size = ((Integer) fileSizeObj).longValue();
        hasFile = size > 0;
      } else if (fileSizeObj instanceof String) {
        if (StringUtils.isNotBlank((String) fileSizeObj)) {
          size = Long.parseLong((String) fileSizeObj);
          hasFile = size > 0;
        } else {
          size = 1L;
          hasFile = false;
        }
      } else {
        size = (Long) fileSizeObj;
        hasFile = size > 0;
      }
      // Evaluated after contentTypeName is set above, since isFolderContentType reads it.
      isFolder = isFolderContentType();
      // Each entry with a non-null key and value is expanded by formatEntry into one or more
      // entries. Collectors.toMap throws IllegalStateException if two of those share a key.
      additionalFields = data.entrySet().stream()
              .filter(entry -> entry.getValue() != null && entry.getKey() != null)
              .map(entry -> SharepointUtil.formatEntry(entry))
              .flatMap(entries -> entries.stream())
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

      // Counts as a folder when the content type is Folder, or when the HTML file type or content
      // type name marks a document set, compared case-insensitively.
      private boolean isFolderContentType () {
        return "Folder".equals(this.contentTypeName) || StringUtils.containsIgnoreCase((String) data.get("HTML_x0020_File_x0020_Type"), "Sharepoint.DocumentSet") || StringUtils.containsIgnoreCase(this.contentTypeName, "Document Set") || StringUtils.containsIgnoreCase(this.contentTypeName, "DocumentSet");
      }
    }.create();

    return sharepointListItem;
  }

  /**
   * Prefers ContentType.Name from the row. Otherwise it resolves ContentTypeId.StringValue through
   * contentNameCache, which calls getContentTypeName on a miss and stores "" when no name is
   * found. Only checked loader failures are caught and logged. A SharepointRuntimeException from
   * getContentTypeName, for example when no digest is available, reaches Guava as an unchecked
   * failure and propagates. Returns null when neither source gives a name.
   */
  private String getContentTypeFromListItemData(String outerSiteCollectionUrl, String outerSiteUrl, String outerListObjectIdentity, Map<String, Object> data) {
    String contentTypeName = null;
    if (data.containsKey("ContentType")) {
      Map contentTypeMap = (Map) data.get("ContentType");
      if (contentTypeMap != null && contentTypeMap.containsKey("Name")) {
        contentTypeName = (String) contentTypeMap.get("Name");
      }
    }
    if (contentTypeName == null && data.containsKey("ContentTypeId")) {
      Map<String, Object> contentTypeIdMap = (Map<String, Object>) data.get("ContentTypeId");
      if (contentTypeIdMap != null && contentTypeIdMap.containsKey("StringValue")) {
        String contentTypeId = (String) contentTypeIdMap.get("StringValue");
        if (StringUtils.isNotBlank(contentTypeId)) {
          try {
            // The empty string stands for a failed lookup so it is still cached, and it is skipped
            // as blank in buildListItem.
            contentTypeName = contentNameCache.get(contentTypeId, () ->
                    getContentTypeName(outerSiteCollectionUrl, outerSiteUrl, contentTypeId, outerListObjectIdentity).orElse(""));
          } catch (ExecutionException e) {
            logger.debug("Could not get content type name of content type ID {}", contentTypeId, e);
          }
        }
      }
    }
    return contentTypeName;
  }

  /**
   * Calls the consumer once with all site users, possibly an empty list. Without a digest the
   * consumer is not called.
   */
  @Override
  public void getUsers(String siteCollectionUrl, Consumer<List<SharepointUser>> usersConsumer) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (digestValue.isPresent()) {
      List<SharepointUser> users = processQueryGetSiteUsers(siteCollectionUrl, null, digestValue.get());
      usersConsumer.accept(users);
    }
  }

  /**
   * Calls the consumer once with all site groups, possibly an empty list. Without a digest the
   * consumer is not called.
   */
  @Override
  public void getGroups(String siteCollectionUrl, Consumer<List<SharepointGroup>> groupsConsumer) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (digestValue.isPresent()) {
      List<SharepointGroup> groups = processQueryGetSiteGroups(siteCollectionUrl, null, digestValue.get());
      groupsConsumer.accept(groups);
    }
  }

  /**
   * Each call fetches the whole site collection metadata, sub-sites included, just to read its
   * role definitions.
   */
  @Override
  public List<SharepointRoleDefinition> getRoleDefinitions(String siteCollectionUrl) {
    Optional<SharepointSiteCollection> siteCollection = getSiteCollectionMetadata(siteCollectionUrl);
    return siteCollection.map(s -> s.getRoleDefinitions()).orElse(Collections.emptyList());
  }

  /**
   * The listServerRelativeUrl is passed on as the folder reference for the attachments query.
   */
  @Override
  public List<String> getListItemAttachments(String siteCollectionUrl, String siteUrl, String listServerRelativeUrl, Long itemId) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if (!digestValue.isPresent()) {
      return Collections.emptyList();
    }
    return processQueryGetListItemAttachments(siteCollectionUrl, siteUrl, listServerRelativeUrl, itemId, digestValue.get());
  }

  /**
   * Collects absolute attachment URLs from every SP.FileCollection row, prefixing each
   * ServerRelativeUrl with the web application URL of siteUrl. Any failure is logged and gives an
   * empty list, dropping URLs already collected.
   */
  protected List<String> processQueryGetListItemAttachments(String siteCollectionUrl,
                                                            String siteUrl,
                                                            String listFileDirRef,
                                                            Long listItemId,
                                                            String digestValue
  ) {
    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    String payload = SharepointCSOMUtil.getProcessQueryGetListItemAttachments(listFileDirRef, listItemId);

    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      List<String> attachmentsResult = Lists.newArrayList();
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        final Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.FileCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          List<Map<String, Object>> attachments = (List<Map<String, Object>>) possibleResponseContents.get("_Child_Items_");

          for (Map<String, Object> attachment : attachments) {
            attachmentsResult.add(SharepointUtil.getWebApplicationUrl(siteUrl) + attachment.get("ServerRelativeUrl"));
          }
        }
      }
      return attachmentsResult;
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListItemAttachments with siteUrl={}, listFileDirRef={}, listItemId={}", siteUrl, listFileDirRef, listItemId, e);
    }

    return Collections.emptyList();
  }

  @Override
  public List<SharepointRoleAssignment> getSiteRoleAssignments(String siteCollectionUrl, String objectIdentity) {
    return getGenericRoleAssignments(siteCollectionUrl, objectIdentity);
  }

  /**
   * Shared by the site, list and list item lookups. The object identity in the payload selects the
   * securable, and here both URL arguments of the request are the first parameter.
   */
  public List<SharepointRoleAssignment> getGenericRoleAssignments(String siteCollectionUrl, String objectIdentity) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) {
      return Collections.emptyList();
    }
    return processQueryGetRoleAssignments(siteCollectionUrl, siteCollectionUrl, objectIdentity, digestValue.get());
  }

  /**
   * The first row carrying _Child_Items_ is taken as the assignment collection, whatever its type.
   * With no such row the result is an empty list.
   */
  protected List<SharepointRoleAssignment> processQueryGetRoleAssignments(String siteCollectionUrl,
                                                                          String siteUrl,
                                                                          String objectIdentity,
                                                                          String digestValue) {
    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    String payload = SharepointCSOMUtil.getProcessQueryGetRoleAssignments(objectIdentity);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      Map responseContents = null;
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if (possibleResponseContents.containsKey("_Child_Items_")) {
          responseContents = possibleResponseContents;
          break;
        }
      }
      if (responseContents != null) {
        return buildRoleAssignments((List<Map<String, Object>>) responseContents.get("_Child_Items_"));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetRoleAssignments with siteCollectionUrl [{}]", siteUrl, e);
    }
    return Collections.emptyList();
  }

  /**
   * An object with no assignments still yields one placeholder, with an id of
   * empty_role_assignment_ followed by a random UUID and no role definitions. Callers receive that
   * instead of the empty list a failed lookup returns.
   */
  private List<SharepointRoleAssignment> buildRoleAssignments(List<Map<String, Object>> data) {
    if (data.isEmpty()) {
      return Lists.newArrayList(new SharepointRoleAssignment.Builder() {{
        id = String.format("empty_role_assignment_%s", UUID.randomUUID());
        roleDefinitions = Collections.emptyList();
      }}.create());
    }

    return data.stream()
            .map(a -> buildRoleAssignment(a))
            .collect(Collectors.toList());
  }

  /**
   * Member must be present. An SP.Group member is built as a group and any other type as a user,
   * with role definitions from RoleDefinitionBindings.
   */
  private SharepointRoleAssignment buildRoleAssignment(Map<String, Object> roleAssignment) {
    Map<String, Object> memberMap = (Map<String, Object>) roleAssignment.get("Member");
    String memberType = (String) memberMap.get("_ObjectType_");
    List<SharepointRoleDefinition> listRoleDefinitions = buildRoleDefinitions("RoleDefinitionBindings", roleAssignment);
    SharepointSecurityObject securityMember = memberType.equals("SP.Group") ? buildGroup(memberMap) : buildUser(memberMap);
    return new SharepointRoleAssignment.Builder() {{
      id = SharepointUtil.removeGuidFromObjectIdentity((String) roleAssignment.get("_ObjectIdentity_"));
      member = securityMember;
      roleDefinitions = listRoleDefinitions;
    }}.create();
  }

  @Override
  public List<SharepointRoleAssignment> getListRoleAssignments(String siteCollectionUrl, String listObjectId) {
    return getGenericRoleAssignments(siteCollectionUrl, listObjectId);
  }

  @Override
  public List<SharepointRoleAssignment> getListItemRoleAssignments(String siteUrl, String listItemObjectIdentity) {
    return getGenericRoleAssignments(siteUrl, listItemObjectIdentity);
  }

  /**
   * With a null groupId the payload asks for all groups, and the first row with _Child_Items_ is
   * mapped. With an ID, an SP.Group row is returned on its own. The _Child_Items_ check runs first
   * in each row, so a collection row ahead of the group row wins.
   */
  protected List<SharepointGroup> processQueryGetSiteGroups(String siteCollectionUrl, Integer groupId, String digestValue) {
    String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    String payload = SharepointCSOMUtil.getProcessQuerySiteGroupsRequest(groupId);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      Map responseContents = null;
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if (possibleResponseContents.containsKey("_Child_Items_")) {
          responseContents = possibleResponseContents;
          break;
        }
        // The groupId check keeps a stray SP.Group row from ending the all-groups lookup early.
        if (groupId != null && "SP.Group".equals(possibleResponseContents.get("_ObjectType_"))) {
          return Lists.newArrayList(buildGroup(possibleResponseContents));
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

  /**
   * LoginName falls back to Name when blank. Members come from Users._Child_Items_.
   */
  private SharepointGroup buildGroup(Map<String, Object> data) {
    return new SharepointGroup.Builder() {{
      id = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
      loginName = (String) data.get("LoginName");
      if (StringUtils.isBlank(loginName)) {
        loginName = (String) data.get("Name");
      }
      title = (String) data.get("Title");
      // PrincipalType may be parsed as Double, Integer or Long, and each becomes an int for
      // forNumber. A missing value reaches the Long cast in the last branch and throws.
      if (data.get("PrincipalType") instanceof Double) {
        principalType = SharepointPrincipalType.forNumber(Double.valueOf((Double) data.get("PrincipalType")).intValue());
      } else if (data.get("PrincipalType") instanceof Integer) {
        principalType = SharepointPrincipalType.forNumber((Integer) data.get("PrincipalType"));
      } else {
        principalType = SharepointPrincipalType.forNumber(((Long) data.get("PrincipalType")).intValue());
      }
      users = buildUsers(data);
      groupId = (Integer) data.get("Id");
    }}.create();
  }

  private List<SharepointUser> buildUsers(Map<String, Object> data) {
    Map<String, Object> users = (Map<String, Object>) data.getOrDefault("Users", Collections.emptyMap());
    List<Map<String, Object>> children = (List<Map<String, Object>>) users.getOrDefault("_Child_Items_", Collections.emptyList());
    return children.stream().map(u -> buildUser(u)).collect(Collectors.toList());
  }

  /**
   * Same shape as the groups query. A null userId returns every user from the first _Child_Items_
   * row; with an ID, an SP.User row is returned alone.
   */
  protected List<SharepointUser> processQueryGetSiteUsers(String siteCollectionUrl, Integer userId, String digestValue) {
    String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    String payload = SharepointCSOMUtil.getProcessQuerySiteUsersRequest(userId);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      Map responseContents = null;
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if (possibleResponseContents.containsKey("_Child_Items_")) {
          responseContents = possibleResponseContents;
          break;
        }
        if (userId != null && "SP.User".equals(possibleResponseContents.get("_ObjectType_"))) {
          return Lists.newArrayList(buildUser(possibleResponseContents));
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

  /**
   * Built like a group but with IsSiteAdmin, which is false if absent. The user's groups are added
   * after creation from Groups._Child_Items_, each built with buildGroup.
   */
  protected SharepointUser buildUser(Map<String, Object> data) {
    SharepointUser user = new SharepointUser.Builder() {{
      id = SharepointUtil.removeGuidFromObjectIdentity((String) data.get("_ObjectIdentity_"));
      loginName = (String) data.get("LoginName");
      if (StringUtils.isBlank(loginName)) {
        loginName = (String) data.get("Name");
      }
      title = (String) data.get("Title");
      isSiteAdmin = (Boolean) data.getOrDefault("IsSiteAdmin", false);
      if (data.get("PrincipalType") instanceof Double) {
        principalType = SharepointPrincipalType.forNumber(Double.valueOf((Double) data.get("PrincipalType")).intValue());
      } else if (data.get("PrincipalType") instanceof Integer) {
        principalType = SharepointPrincipalType.forNumber((Integer) data.get("PrincipalType"));
      } else {
        principalType = SharepointPrincipalType.forNumber(((Long) data.get("PrincipalType")).intValue());
      }
      userId = (Integer) data.get("Id");
    }}.create();
    Map<String, Object> groupsMap = (Map<String, Object>) data.get("Groups");
    if (groupsMap != null) {
      List<Map<String, Object>> groupCollection = (List<Map<String, Object>>) groupsMap.get("_Child_Items_");
      if (groupCollection != null) {
        for (Map<String, Object> groupData : groupCollection) {
          user.addGroup(buildGroup(groupData));
        }
      }
    }
    return user;
  }


  /**
   * Get changes since the given change token.
   *
   * Each request is limited by a configurable number of results; pages are
   * fetched until a request returns no changes.
   */
  @Override
  public Boolean getChanges(String siteCollectionUrl, String changeToken, Consumer<List<SharepointChangeEvent>> consumer) {
    // One digest is used for every page of changes. Each page starts after the last change of the
    // previous page, and the loop ends when a page has no changes or a request fails. The method
    // returns false on every path, whether or not changes were read.
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) {
      return false;
    }
    Optional<String> nextChangeToken = Optional.of(changeToken);
    while (nextChangeToken.isPresent()) {
      // The page size here is changeApiQueryRowLimit, not the item row limit.
      String payload = SharepointCSOMUtil.getProcessQueryGetSiteCollectionChanges(nextChangeToken.get(), properties.changeApiQueryRowLimit());
      nextChangeToken = processQueryGetChanges(siteCollectionUrl, digestValue.get(), payload, consumer);
    }
    return false;
  }

  /**
   * Maps each child of the SP.ChangeCollection row to an event and hands the batch to the
   * consumer, even when it is empty. The next token is the last event's own token: a page ending
   * with change token T makes the next request start from T. Any error, including a malformed
   * change row, is logged and returns empty, which stops the loop in getChanges.
   */
  private Optional<String> processQueryGetChanges(String siteCollectionUrl, String digestValue, String payload, Consumer<List<SharepointChangeEvent>> consumer) {
    String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.ChangeCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          List<Map<String, Object>> childItems = (List<Map<String, Object>>) possibleResponseContents.get("_Child_Items_");
          List<SharepointChangeEvent> changes = childItems.stream().map(childItem -> buildChangeEvent(childItem)).collect(Collectors.toList());
          consumer.accept(changes);
          // An empty batch means the end of the log, so empty is returned and paging stops.
          if (!changes.isEmpty()) {
            return Optional.of(Iterables.getLast(changes).getChangeToken());
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetChanges with url [{}]", siteCollectionUrl, e);
    }
    return Optional.empty();
  }

  /**
   * _ObjectType_ picks the event class. Site and web changes both become web events, and item and
   * folder changes both become list item events. List, group and user changes get their own
   * classes, and other types throw. A missing or unparseable Time falls back to now.
   */
  private SharepointChangeEvent buildChangeEvent(Map<String, Object> data) {
    final SharepointEventType eventType = SharepointEventType.fromString((String) data.get("_ObjectType_"));
    final SharepointChangeType outerChangeType = SharepointChangeType.forNumber((Integer) data.get("ChangeType"));
    // SiteId is required, as are WebId and ListId where an event uses them. A missing one throws
    // RuntimeException, which ends the whole page in processQueryGetChanges.
    final String outerSiteId = getGuidFromString((String) data.get("SiteId")).orElseThrow(() -> new RuntimeException("Error when getting site GUID"));
    final Date outerTime = getDateFromString((String) data.get("Time")).orElse(new Date());
    Map<String, Object> changeTokenMap = (Map<String, Object>) data.get("ChangeToken");
    // ChangeToken is required; its StringValue is the point getChanges resumes from.
    final String outerChangeToken = (String) changeTokenMap.get("StringValue");
    switch (eventType) {
      case SITE:
      case WEB:
        return new SharepointChangeWebEvent.Builder() {{
          changeType = outerChangeType;
          siteId = outerSiteId;
          time = outerTime;
          changeToken = outerChangeToken;
          webId = getGuidFromString((String) data.get("WebId")).orElseThrow(() -> new RuntimeException("Error when getting web GUID"));
        }}.create();
      case LIST:
        return new SharepointChangeListEvent.Builder() {{
          changeType = outerChangeType;
          siteId = outerSiteId;
          time = outerTime;
          changeToken = outerChangeToken;
          webId = getGuidFromString((String) data.get("WebId")).orElseThrow(() -> new RuntimeException("Error when getting web GUID"));
          listId = getGuidFromString((String) data.get("ListId")).orElseThrow(() -> new RuntimeException("Error when getting list GUID"));
        }}.create();
      case ITEM:
      case FOLDER:

        return new SharepointChangeListItemEvent.Builder() {{
          changeType = outerChangeType;
          siteId = outerSiteId;
          time = outerTime;
          changeToken = outerChangeToken;
          webId = getGuidFromString((String) data.get("WebId")).orElseThrow(() -> new RuntimeException("Error when getting web GUID"));
          listId = getGuidFromString((String) data.get("ListId")).orElseThrow(() -> new RuntimeException("Error when getting list GUID"));
          itemId = (Integer) data.get("ItemId");
        }}.create();
      case GROUP:
        return new SharepointChangeGroupEvent.Builder() {{
          changeType = outerChangeType;
          siteId = outerSiteId;
          time = outerTime;
          changeToken = outerChangeToken;
          groupId = (Integer) data.get("GroupId");
        }}.create();
      case USER:
        return new SharepointChangeUserEvent.Builder() {{
          changeType = outerChangeType;
          siteId = outerSiteId;
          time = outerTime;
          changeToken = outerChangeToken;
          userId = (Integer) data.get("UserId");
        }}.create();
      default:
        throw new SharepointRuntimeException("Unhandled change event [{" + eventType + "}]");
    }
  }

  /**
   * Unlike most lookups here, this throws when no digest can be obtained. The last SP.ContentType
   * row wins. No such row, or no Name in it, gives empty, and request failures are logged and give
   * empty.
   */
  @Override
  public Optional<String> getContentTypeName(String siteCollectionUrl, String siteUrl, String contentTypeId, String listObjectIdentity) {
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteUrl);
    if (!digestValue.isPresent()) {
      throw new SharepointRuntimeException("Could not obtain a digest token");
    }
    String payload = SharepointCSOMUtil.getProcessQueryGetContentName(contentTypeId, listObjectIdentity);
    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue.get())
              .withHeaders(getAdditionalHeaders(siteCollectionUrl))
              .withCookies(getCookies(siteCollectionUrl))
              .post(entity, List.class);
      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.ContentType".equals(possibleResponseContents.get("_ObjectType_"))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      }

      if (!responseContents.isPresent()) return Optional.empty();
      Map<String, Object> data = responseContents.get();
      if (!data.containsKey("Name")) return Optional.empty();
      logger.info("Looked up content type id {} and matched it to name {}", contentTypeId, data.get("Name"));
      return Optional.of((String) data.get("Name"));
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetListItemMetadata with listID={}", listObjectIdentity, e);
    }
    return Optional.empty();
  }

  /**
   * The parent is the server-relative URL cut at its last slash, so "/sites/a/b" gives "/sites/a".
   * When that parent is the site collection itself, the result is empty; otherwise it is fetched
   * through the cached URL lookup. A URL without any slash makes substring throw.
   */
  @Override
  public Optional<SharepointSite> getParentSite(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl) {
    final String parentServerRelativeUrl = serverRelativeUrl.substring(0, serverRelativeUrl.lastIndexOf("/"));
    final boolean siteCollectionByServerRelative = SharepointUtil.isSiteCollectionByServerRelative(webApplicationUrl, parentServerRelativeUrl, siteCollectionUrl);
    logger.debug("Site {} {} {} siteCollectionByServerRelative={}", webApplicationUrl, parentServerRelativeUrl, siteCollectionUrl, siteCollectionByServerRelative);
    if (siteCollectionByServerRelative) {
      return Optional.empty();
    }
    Optional<SharepointSite> site = getSiteMetadataForSiteUrl(siteCollectionUrl, parentServerRelativeUrl);
    logger.debug("Site metadata for site url {} {} = {}", siteCollectionUrl, parentServerRelativeUrl, site);
    return site;
  }

  /**
   * Get the top parent sites of the current sub-site
   * The list 'parentSiteObjectIdentities' is updated with all the parent web object identities till the parent site collection is encountered
   *
   * @param webApplicationUrl          URL of the web application
   * @param siteCollectionUrl          URL of the current site collection
   * @param serverRelativeUrl          server relative URL of the current sub-site
   * @param parentSiteObjectIdentities receives the object identities of the parent sites
   */
  @Override
  public void getTopParentSites(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl, List<String> parentSiteObjectIdentities) {
    // Builds the absolute URL of the current site. Reaching the site collection URL ends the walk.
    final String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + serverRelativeUrl;
    if (siteUrl.equals(siteCollectionUrl)) {
      //root of the current site collection
      return;
    }

    final Optional<SharepointSite> parentSite = getParentSite(webApplicationUrl, siteCollectionUrl, serverRelativeUrl);
    if (!parentSite.isPresent()) {
      //current site is site collection
      return;
    }

    // Parents are added nearest first, so the list ends with the parent closest to the collection
    // root.
    parentSiteObjectIdentities.add(parentSite.get().getObjectIdentity());

    // Stops when the parent reports the same server-relative URL as the current site; recursing on
    // that URL would never end.
    if (!StringUtils.equals(serverRelativeUrl, parentSite.get().getServerRelativeUrl())) {
      getTopParentSites(webApplicationUrl, siteCollectionUrl, parentSite.get().getServerRelativeUrl(), parentSiteObjectIdentities);
    }
  }

  /**
   * Feeds each site collection administrator to the consumer as a user or a group. Nothing happens
   * without a digest.
   */
  @Override
  public void getSiteCollectionAdmins(final String siteCollectionUrl, final Consumer<SharepointSecurityObject> usersAndGroupsConsumer) {
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) return;
    processQueryGetSiteCollectionAdmins(siteCollectionUrl, digestValue.get(), usersAndGroupsConsumer);
  }

  /**
   * Queries the admins as items of a list, identified through the site collection's object
   * identity. A collection row without _Child_Items_, or any other error, is logged. Admins
   * already handed to the consumer before the error are not withdrawn.
   */
  private void processQueryGetSiteCollectionAdmins(final String siteCollectionUrl,
                                                   final String digestValue,
                                                   final Consumer<SharepointSecurityObject> usersAndGroupsConsumer) {
    final String siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(siteCollectionUrl);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetSiteAdmins(siteCollectionObjectIdentity);

    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
          .withAccept("application/json")
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);
      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      } //END responseList loop

      if (!responseContents.isPresent()) return;
      final List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      if (data == null) {
        throw new Exception("Could not processQueryGetSiteCollectionAdmins for siteCollectionUrl=" + siteCollectionUrl + ", responseList=" + responseList);
      }

      for (Map<String, Object> securityObj : data) {
        // Each item's list identity is derived from its own object identity so its content type
        // can be resolved through the cached lookup.
        final String listObjectIdentity = SharepointUtil.getListObjectIdentityFromListItemObjectIdentity((String) securityObj.get("_ObjectIdentity_"));
        final String contentTypeName = getContentTypeFromListItemData(siteCollectionUrl, siteCollectionUrl, listObjectIdentity, securityObj);

        // "Person", in any letter case, makes a user; any other content type, including none,
        // makes a security group.
        if ("Person".equalsIgnoreCase(contentTypeName)) {
          // PrincipalType is written into the row before building, so buildUser and buildGroup,
          // which require one, find it. This changes the response map in place.
          securityObj.put("PrincipalType", SharepointPrincipalType.USER.getValue());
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


  /**
   * Returns an empty list without a digest.
   */
  @Override
  public List<SharepointTaxonomyTermGroup> getTaxonomyTermGroups(final String webApplicationUrl,
                                                                 final String siteCollectionUrl) {

    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) return Collections.emptyList();

    return processQueryGetTaxonomyTermGroups(webApplicationUrl, siteCollectionUrl, digestValue.get());
  }

  /**
   * Reads the term groups from the Groups collection of the SP.Taxonomy.TermStore row. A store row
   * without Groups is thrown and logged. Failures return the groups built so far, which may be
   * none.
   */
  private List<SharepointTaxonomyTermGroup> processQueryGetTaxonomyTermGroups(final String webApplicationUrl,
                                                                              final String siteCollectionUrl,
                                                                              final String digestValue) {
    final List<SharepointTaxonomyTermGroup> res = Lists.newArrayList();

    final String siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(siteCollectionUrl);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetTermGroupsTemplate();

    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      final List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
          .withAccept("application/json")
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);
      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.Taxonomy.TermStore".equals(possibleResponseContents.get("_ObjectType_"))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      }

      if (!responseContents.isPresent()) return res;
      final Map<String, Object> groupsData = (Map<String, Object>) responseContents.get().get("Groups");
      if (groupsData == null) {
        throw new Exception("Could not processQueryGetTaxonomyTermGroups for siteCollectionUrl=" + siteCollectionUrl + ", responseList=" + responseList);
      }

      final List<Map<String, Object>> termGroups = (List<Map<String, Object>>) groupsData.get("_Child_Items_");
      for (final Map<String, Object> termGroup : termGroups) {
        final String termGroupObjectIdentity = (String) termGroup.get("_ObjectIdentity_");
        res.add(buildTaxonomyTermGroup(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, termGroup, termGroupObjectIdentity));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSiteCollectionAdmins with siteCollectionUrl={}", siteCollectionUrl, e);
    }
    return res;
  }

  /**
   * Keeps the term group's object identity exactly as returned; unlike sites and lists, no GUID is
   * removed.
   */
  private SharepointTaxonomyTermGroup buildTaxonomyTermGroup(String outerWebApplicationUrl,
                                                             String outerSiteCollectionUrl,
                                                             String outerSiteCollectionObjectIdentity,
                                                             Map<String, Object> termGroup,
                                                             String termGroupObjectIdentity) {
    return new SharepointTaxonomyTermGroup.Builder() {{
      name = (String) termGroup.get("Name");
      guid = SharepointUtil.parseGuid((String) termGroup.get("Id"));
      webApplicationUrl = outerWebApplicationUrl;
      objectIdentity = termGroupObjectIdentity;
      siteCollectionUrl = outerSiteCollectionUrl;
      siteCollectionObjectIdentity = outerSiteCollectionObjectIdentity;
    }}.create();
  }

  @Override
  public List<SharepointTaxonomyTermSetCollection> getTaxonomyTermSets(String webApplicationUrl,
                                                                       String siteCollectionUrl,
                                                                       String termGroupObjectIdentity) {
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) return Collections.emptyList();

    return processQueryGetTaxonomyTermSets(webApplicationUrl, siteCollectionUrl, termGroupObjectIdentity, digestValue.get());
  }


  /**
   * Term sets come from the SP.Taxonomy.TermSetCollection row for the given group identity. A
   * missing _Child_Items_ throws inside the try and is logged. As with term groups, a failure part
   * way keeps the sets already built.
   */
  private List<SharepointTaxonomyTermSetCollection> processQueryGetTaxonomyTermSets(final String webApplicationUrl,
                                                                           final String siteCollectionUrl,
                                                                           final String termGroupObjectIdentity,
                                                                           final String digestValue) {
    final List<SharepointTaxonomyTermSetCollection> res = Lists.newArrayList();

    final String siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(siteCollectionUrl);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetTermSetsTemplate(termGroupObjectIdentity);

    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
          .withAccept("application/json")
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);
      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.Taxonomy.TermSetCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      } //END responseList loop

      if (!responseContents.isPresent()) return res;
      final List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");

      for (Map<String, Object> termSet : data) {
        res.add(buildTaxonomyTermSet(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, termSet));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSiteCollectionAdmins with siteCollectionUrl={}", siteCollectionUrl, e);
    }

    return res;
  }

  /**
   * IsOpenForTermCreation and IsAvailableForTagging are copied only when present. Names is taken
   * as a map of strings, just as it was returned.
   */
  private SharepointTaxonomyTermSetCollection buildTaxonomyTermSet(String outerWebApplicationUrl, String outerSiteCollectionUrl,
                                                                   String outerSiteCollectionObjectIdentity, Map<String, Object> termSet) {
    return new SharepointTaxonomyTermSetCollection.Builder() {{
      name = (String) termSet.get("Name");
      guid = SharepointUtil.parseGuid((String) termSet.get("Id"));
      owner = (String) termSet.get("Owner");
      description = (String) termSet.get("Description");
      contact = (String) termSet.get("Contact");

      if (termSet.containsKey("IsOpenForTermCreation")) {
        isOpenForTermCreation = (Boolean) termSet.get("IsOpenForTermCreation");
      }

      if (termSet.containsKey("IsAvailableForTagging")) {
        isAvailableForTagging = (Boolean) termSet.get("IsAvailableForTagging");
      }

      names = (Map<String, String>) termSet.get("Names");
      webApplicationUrl = outerWebApplicationUrl;
      objectIdentity = (String) termSet.get("_ObjectIdentity_");
      siteCollectionUrl = outerSiteCollectionUrl;
      siteCollectionObjectIdentity = outerSiteCollectionObjectIdentity;
    }}.create();
  }

  @Override
  public List<SharepointTaxonomyTerm> getTaxonomyTerms(String webApplicationUrl,
                                                       String siteCollectionUrl,
                                                       String termSetObjectIdentity) {
    final Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (!digestValue.isPresent()) return Collections.emptyList();

    return processQueryGetTaxonomyTerms(webApplicationUrl, siteCollectionUrl, termSetObjectIdentity, digestValue.get());
  }

  /**
   * Terms come from the SP.Taxonomy.TermCollection row for the given term set identity. Failures
   * are logged and keep the terms built so far.
   */
  private List<SharepointTaxonomyTerm> processQueryGetTaxonomyTerms(final String webApplicationUrl,
                                                                    final String siteCollectionUrl,
                                                                    final String termSetObjectIdentity,
                                                                    final String digestValue) {
    final List<SharepointTaxonomyTerm> res = Lists.newArrayList();

    final String siteCollectionObjectIdentity = getSiteCollectionObjectIdentityFromUrl(siteCollectionUrl);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetTermsTemplate(termSetObjectIdentity);

    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List responseList = httpClient.request(url, isClearCookiesEachHttpCall())
          .withAccept("application/json")
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);
      Optional<Map> responseContents = Optional.empty();
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.Taxonomy.TermCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      } //END responseList loop

      if (!responseContents.isPresent()) return res;
      final List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");

      for (Map<String, Object> termData : data) {
        res.add(buildTaxonomyTerm(webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, termData, termSetObjectIdentity));
      }
    } catch (Exception e) {
      logger.error("Error while processing processQueryGetSiteCollectionAdmins with siteCollectionUrl={}", siteCollectionUrl, e);
    }

    return res;
  }

  /**
   * The object identity is kept as returned. When Parent is absent, parentId and parentName stay
   * unset.
   */
  private SharepointTaxonomyTerm buildTaxonomyTerm(String outerWebApplicationUrl, String outerSiteCollectionUrl,
                                                   String outerSiteCollectionObjectIdentity, Map<String, Object> termData,
                                                   String termSetObjectIdentity) {
    return new SharepointTaxonomyTerm.Builder() {{
      name = (String) termData.get("Name");
      guid = SharepointUtil.parseGuid((String) termData.get("Id"));
      objectIdentity = (String) termData.get("_ObjectIdentity_");

      final Map<String, String> parentData = (Map<String, String>) termData.get("Parent");
      if (parentData != null) {
        parentId = SharepointUtil.parseGuid(parentData.get("Id"));
        parentName = parentData.get("Name");
      }

      webApplicationUrl = outerWebApplicationUrl;
      siteCollectionUrl = outerSiteCollectionUrl;
      siteCollectionObjectIdentity = outerSiteCollectionObjectIdentity;
    }}.create();
  }

  @Override
  public void close() {
    // Calls the parent's close, then empties the site and site identity caches; cleanUp runs the
    // pending cache maintenance right away. The digest, list and content type caches are not
    // touched here.
    super.close();
    siteObjectIdentityCacheByUrl.invalidateAll();
    siteObjectIdentityCacheByUrl.cleanUp();
    sitesCacheByGuid.invalidateAll();
    sitesCacheByGuid.cleanUp();
  }

  @Override
  public SharepointVersion getSharepointVersion() {
    return this.sharepointVersion;
  }

}
