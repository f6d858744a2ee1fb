/*
 * Reads the users of a SharePoint 2010 site collection and builds change tokens through the
 * client-side object model ProcessQuery endpoint, posting XML payloads with a form digest and
 * reading JSON lists back. The user methods first obtain a digest from the inherited
 * getUpdatedFormDigestInformation, then page through the site user info list. Each row there is
 * classified by content type name, cached in contentNameCache, and only persons are mapped to
 * SharepointUser. A reply carrying the digest-expired error code triggers a digest refresh and a
 * retry of the same page. buildChangeToken likewise fetches a digest, looks up the site collection
 * GUID and stamps the token with the current UTC time.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.fba.FBAAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sharepoint2010Client extends SharepointCSOMClient implements SharepointClient {

  private static final Logger logger = LoggerFactory.getLogger(Sharepoint2010Client.class);

  @Inject
  public Sharepoint2010Client(SharepointHttpClient httpClient, SharepointConfig config, SharepointVersion sharepointVersion,
                              LoginSessionStore loginSessionStore,
                              FBAAuthenticator fbaAuthenticator) {
    super(httpClient, config, sharepointVersion, loginSessionStore, fbaAuthenticator);
  }

  @Override
  public void getUsers(String siteCollectionUrl, Consumer<List<SharepointUser>> usersConsumer) {
    // If no digest comes back, the consumer is never called, so callers receive nothing rather
    // than an empty list.
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (digestValue.isPresent()) {
      List<SharepointUser> siteUsers = processQuerySiteUserInfoList(siteCollectionUrl, digestValue.get(), null);
      usersConsumer.accept(siteUsers);
    }
  }

  @Override
  public Optional<SharepointUser> getUserById(String siteCollectionUrl, Integer userId) {
    // Passing the id narrows the ProcessQuery request to that user. The first mapped row is
    // returned, and an empty result or a missing digest yields Optional.empty().
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (digestValue.isPresent()) {
      List<SharepointUser> siteUsers = processQuerySiteUserInfoList(siteCollectionUrl, digestValue.get(), userId);
      if (!siteUsers.isEmpty()) {
        return Optional.of(siteUsers.get(0));
      }
    }
    return Optional.empty();
  }

  /**
   * Only the first element of a ProcessQuery reply is inspected. Any other shape, or an ErrorInfo
   * with a different code, returns empty, and the caller then treats the reply as data. On the
   * matched code a fresh digest is fetched, and that result can itself be empty if the refresh
   * fails.
   */
  protected Optional<String> getNewDigestIfExpired(String siteCollection, List processQueryResponseList) {
    if (!processQueryResponseList.isEmpty() && processQueryResponseList.get(0) instanceof Map) {
      Map resp = (Map) processQueryResponseList.get(0);
      if (resp.containsKey("ErrorInfo")) {
        Map errorInfoMap = (Map) resp.get("ErrorInfo");
        // Error code returned when the form digest is no longer valid
        if (errorInfoMap != null && Integer.valueOf(-2130575252).equals(errorInfoMap.get("ErrorCode"))) {
          return getUpdatedFormDigestInformation(siteCollection);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * A null userId requests the whole list, while a non-null value is passed to the payload
   * builder. The atomic holders serve as mutable locals across loop iterations, and the digest
   * holder lets a refreshed digest replace the one passed in.
   */
  private List<SharepointUser> processQuerySiteUserInfoList(String site, String digestValue, Integer userId) {

    List<SharepointUser> result = Lists.newArrayList();

    AtomicReference<Optional<String>> currentPage = new AtomicReference<>(Optional.empty());
    AtomicBoolean keepRunning = new AtomicBoolean(true);
    AtomicInteger totalFetched = new AtomicInteger(0);
    AtomicReference<String> digestValueReference = new AtomicReference<String>(digestValue);

    // The loop ends when no ListItemCollectionPosition is returned, when no child item collection
    // is found, or on any exception. In each case the items already collected are returned. A
    // digest-expired reply repeats the same page once the digest has changed; if the cached
    // digest is handed back unchanged, paging ends.
    while (keepRunning.get()) {
      String url = SharepointCSOMUtil.processQueryRestUrl(site);

      // currentPage starts empty, so the first request carries no paging position. Later requests
      // carry the PagingInfo string from the previous reply.
      String payload = SharepointCSOMUtil.getProcessQuerySiteUserInfoListRequest(properties.apiQueryRowLimit(), currentPage.get(), userId);
      try {
        Entity entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
        List responseList = httpClient.request(url)
            .withHeader("Accept", MediaType.APPLICATION_JSON)
            .withHeader("X-RequestForceAuthentication", "true")
            .withHeader("X-RequestDigest", digestValueReference.get())
            .post(entity, List.class);

        int numFetched = 0;
        Optional<String> possiblyNewDigestValue = getNewDigestIfExpired(site, responseList);
        if (possiblyNewDigestValue.isPresent()) {
          // If the refreshed digest equals the one just sent, a retry would meet the same error,
          // so the loop stops. Otherwise the continue resends the same page with the new digest,
          // leaving currentPage unchanged.
          keepRunning.set(!possiblyNewDigestValue.get().equals(digestValueReference.get()));
          digestValueReference.set(possiblyNewDigestValue.get());
          continue;
        } else {
          Map listCollectionContents = null;
          Map listContents = null;
          // One row whose _ObjectType_ is SP.List supplies the list identity needed for
          // content-type lookups, and another row holding _Child_Items_ carries the user info
          // rows. If several rows match, the last one wins.
          for (Object nextResponseRow : responseList) {
            if (nextResponseRow instanceof Map) {
              Map possibleResponseContents = (Map) nextResponseRow;
              if ("SP.List".equals(possibleResponseContents.get("_ObjectType_"))) {
                listContents = possibleResponseContents;
              } else if (possibleResponseContents.containsKey("_Child_Items_")) {
                listCollectionContents = possibleResponseContents;
              }
            }
          }
          if (listCollectionContents != null) {

            // Exceptions thrown here or inside the stream are caught below, which ends paging with
            // the items gathered so far.
            String listObjectIdentity = (String) listContents.get("_ObjectIdentity_");

            List<Map<String, Object>> data = (List<Map<String, Object>>) listCollectionContents.get("_Child_Items_");
            // Each row costs a content-type lookup unless its ContentTypeId is already cached, and
            // only rows whose content type name is Person pass the filter.
            List<SharepointUser> childItems = data.stream().filter(d -> doUserGroupFilter(d, SharepointPrincipalType.USER, site, listObjectIdentity)).map(d -> buildUser(d)).collect(Collectors.toList());
            result.addAll(childItems);

            numFetched += childItems.size();
            Map listItemCollectionPosition = (Map) listCollectionContents.get("ListItemCollectionPosition");
            if (listItemCollectionPosition != null) {
              String pagingInfo = (String) listItemCollectionPosition.get("PagingInfo");
              currentPage.set(Optional.of(pagingInfo));
              // totalFetched advances only on pages that report a next position. For example, a
              // page of 50 with a position logs 50, and a following page of 20 without one adds 20
              // to result but leaves the counter at 50.
              logger.info("Getting next page {} from site user info list of siteCollectionUrl={}. Num fetched so far: {}", currentPage.get().get(), site, totalFetched.addAndGet(numFetched));
            } else {
              keepRunning.set(false);
            }
          } else {
            keepRunning.set(false);
          }
        }
      } catch (Exception e) {
        logger.error("Error while processing processQuerySiteUserInfoList with siteCollectionUrl [{}]", site, e);
        keepRunning.set(false);
      }
    }

    return result;
  }


  /**
   * Reads ContentTypeId.StringValue from the row and resolves its name through contentNameCache;
   * on a miss it calls getContentTypeName with the site collection URL for both site arguments.
   * Person maps to USER, and SharePointGroup and DistributionList map to their own types. Any
   * other name maps to SECURITY_GROUP. A loader failure, including get on an empty Optional, is
   * rethrown unchecked.
   */
  private SharepointPrincipalType getPrincipalTypeOfSecurityObject(String siteCollectionUrl, String listObjectIdentity, Map<String, Object> data) {
    Map<String, Object> contentTypeIdMap = (Map<String, Object>) data.get("ContentTypeId");
    String contentTypeId = (String) contentTypeIdMap.get("StringValue");
    try {
      String contentTypeName = contentNameCache.get(contentTypeId, () -> getContentTypeName(siteCollectionUrl, siteCollectionUrl, contentTypeId, listObjectIdentity).get());
      if ("Person".equals(contentTypeName)) {
        return SharepointPrincipalType.USER;
      } else if ("SharePointGroup".equals(contentTypeName)) {
        return SharepointPrincipalType.SHAREPOINT_GROUP;
      } else if ("DistributionList".equals(contentTypeName)) {
        return SharepointPrincipalType.DISTRIBUTION_LIST;
      } else {
        return SharepointPrincipalType.SECURITY_GROUP;
      }
    } catch (Exception e) {
      Throwables.propagate(e);
    }

    throw new RuntimeException("Could not get principalType of security object " + data.toString());
  }

  /**
   * When USER is requested, only users pass. Any other requested type accepts every non-user
   * principal, so group kinds are not told apart here.
   */
  private boolean doUserGroupFilter(Map<String, Object> data, SharepointPrincipalType matches, String siteCollectionUrl, String listObjectIdentity) {
    SharepointPrincipalType principalType = getPrincipalTypeOfSecurityObject(siteCollectionUrl, listObjectIdentity, data);

    if (matches.equals(SharepointPrincipalType.USER)) {
      return matches.equals(principalType);
    } else {
      return !SharepointPrincipalType.USER.equals(principalType);
    }
  }

  @Override
  protected SharepointUser buildUser(Map<String, Object> data) {
    // Double-brace initialization: an anonymous Builder subclass sets the builder fields before
    // create(). IsSiteAdmin defaults to false when absent. In this class the method runs only on
    // rows that passed the USER filter, which is why principalType is set to USER.
    return new SharepointUser.Builder() {{
      id = (String) data.get("_ObjectIdentity_");
      loginName = (String) data.get("Name");
      title = (String) data.get("Title");
      isSiteAdmin = (Boolean) data.getOrDefault("IsSiteAdmin", false);
      principalType = SharepointPrincipalType.USER;
      userId = (Integer) data.get("Id");
    }}.create();
  }

  @Override
  public String buildChangeToken(String siteCollectionUrl, String objectIdentity) {
    // A missing digest throws here, unlike the user methods, because the GUID lookup cannot run
    // without one. The objectIdentity argument is not read.
    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);

    if (!digestValue.isPresent()) {
      throw new RuntimeException("Could not get digest information");
    }
    String siteCollectionGuid = getSiteCollectionGuid(siteCollectionUrl, digestValue.get());
    return SharepointUtil.formatChangeToken(1, siteCollectionGuid, OffsetDateTime.now(ZoneOffset.UTC));
  }

  private String getSiteCollectionGuid(String siteCollectionUrl, String digestValue) {
    // Sends the 2010 site collection query with the inherited extra headers and the cookies for
    // this site collection.
    String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    String payload = SharepointCSOMUtil.getProcessQueryGetSiteCollection2010();

    try {
      Entity entity = Entity.entity(payload, MediaType.TEXT_XML_TYPE);
      List responseList = httpClient.request(url)
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeader("X-RequestDigest", digestValue)
          .withHeaders(getAdditionalHeaders(siteCollectionUrl))
          .withCookies(getCookies(siteCollectionUrl))
          .post(entity, List.class);

      // The first map row with _ObjectType_ supplies the Id, which getGuidFromString must parse. A
      // malformed value or a request failure is caught and logged inside the try, and the method
      // then ends with the not-found exception below.
      for (Object nextRow : responseList) {
        if (nextRow instanceof Map) {
          Map<String, Object> entry = (Map<String, Object>) nextRow;
          if (entry.containsKey("_ObjectType_")) {
            return getGuidFromString((String) entry.get("Id")).orElseThrow(() -> new RuntimeException("Invalid GUID format"));
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error while processing processGetRootSiteCollection with siteCollectionUrl [{}]", siteCollectionUrl, e);
    }

    throw new RuntimeException("Site collection GUID was not found");
  }

}
