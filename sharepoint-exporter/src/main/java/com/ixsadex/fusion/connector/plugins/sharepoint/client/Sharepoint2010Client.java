/*
 * Fetches SharePoint 2010 site users and builds change tokens by posting requests to the
 * client-side object model ProcessQuery endpoint, on top of the behaviour inherited from
 * SharepointCSOMClient. Each public call first obtains a form digest through
 * getUpdatedFormDigestInformation and sends it as the X-RequestDigest header. getUsers and
 * getUserById both run processQuerySiteUserInfoList, which pages through the site user info list,
 * swaps in a renewed digest when a response reports an expired one, and keeps only entries whose
 * content type resolves to a person. buildChangeToken combines the site collection GUID with the
 * current UTC time.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportStats;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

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

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides user lookup, user construction and change-token building for SharePoint 2010.
 */
public class Sharepoint2010Client extends SharepointCSOMClient implements SharepointClient
{

	private static final Logger logger = LoggerFactory.getLogger(Sharepoint2010Client.class);

	@Inject
	public Sharepoint2010Client(SharepointHttpClient httpClient,
	    SharepointConfig config,
	    SharepointVersion sharepointVersion,
	    LoginSessionStore loginSessionStore,
	    SharepointExportStats exportStats) {

		super(httpClient, config, sharepointVersion, loginSessionStore, exportStats);

	}

	@Override
	public void getUsers(String siteCollectionUrl, Consumer<List<SharepointUser>> usersConsumer) {

		// If no digest can be obtained the consumer is never called, so callers receive nothing
		// rather than an empty list.
		Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
		if (digestValue.isPresent()) {
			// A null user id is passed to the request builder, whereas getUserById passes the id
			// it was given.
			List<SharepointUser> users = processQuerySiteUserInfoList(siteCollectionUrl, digestValue.get(), null);
			// All pages are gathered first and handed to the consumer in a single call.
			usersConsumer.accept(users);
		}

	}

	@Override
	public Optional<SharepointUser> getUserById(String siteCollectionUrl, Integer userId) {

    Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    if (digestValue.isPresent()) {
      List<SharepointUser> users = processQuerySiteUserInfoList(siteCollectionUrl, digestValue.get(), userId);
      // Only the first match is returned. An empty result covers a missing digest, a user that was
      // not found, and a failed request, because the paging loop logs errors and stops instead of
      // throwing.
      if (!users.isEmpty()) {
				return Optional.of(users.get(0));
			}
    }
    return Optional.empty();

	}

	/**
	 * Inspects only the first element of a ProcessQuery response. When that element is a map whose
	 * ErrorInfo carries the error code checked below, a fresh digest is fetched for url; otherwise
	 * the empty result means the response can be used as it is. The code is compared as a boxed
	 * Integer, so a value parsed as another numeric type would not match.
	 */
	@SuppressWarnings("rawtypes")
	protected Optional<String> getNewDigestIfExpired(String url,
	    List processQueryResponseList) {

		if (!processQueryResponseList.isEmpty() &&
		    processQueryResponseList.get(0) instanceof Map) {
			Map resp = (Map) processQueryResponseList.get(0);
			if (resp.containsKey("ErrorInfo")) {
				Map errorInfoMap = (Map) resp.get("ErrorInfo");
				if (errorInfoMap != null &&
				    new Integer(-2130575252).equals(errorInfoMap.get("ErrorCode"))) {

					// Form digest has expired
					return getUpdatedFormDigestInformation(url);

				}
			}
		}
		return Optional.empty();

	}

	/**
	 * Sends one request per page. The body carries the configured row limit, the paging token from
	 * the previous response and the optional user id. After a digest-expiry error the same page is
	 * requested again with the new digest; otherwise users are collected, and the loop continues
	 * only while the response holds a ListItemCollectionPosition. Any exception ends the loop and
	 * returns what was gathered so far.
	 */
	@SuppressWarnings({"unchecked"})
	private List<SharepointUser> processQuerySiteUserInfoList(String siteCollectionUrl,
	    String digestValue,
	    Integer userId) {

		List<SharepointUser> result = Lists.newArrayList();

		// Empty for the first request; afterwards it holds the PagingInfo string from the last
		// response.
		AtomicReference<Optional<String>> currentPage = new AtomicReference<>(Optional.empty());
		AtomicBoolean keepRunning = new AtomicBoolean(true);
		// Used only for the running total in the progress log.
		AtomicInteger totalFetched = new AtomicInteger(0);
		AtomicReference<String> digestValueReference = new AtomicReference<>(digestValue);
		while (keepRunning.get()) {
			String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
			String payload =
			    SharepointCSOMUtil.getProcessQuerySiteUserInfoListRequest(properties.apiQueryRowLimit(), currentPage.get(), userId);
			try {
				StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
				// The second argument is true only for SharePoint Online when no JS auth config
				// JSON is set.
				List responseList = httpClient.request(url,
				    isSharepointOnline &&
				        StringUtils.isBlank(config.properties().sharepointOnlineAuthProperties().jsAuthConfigJson()))
						.withHeader("Accept", "application/json")
						.withHeader("X-RequestForceAuthentication", "true")
						.withHeader("X-RequestDigest", digestValueReference.get())
						.post(entity, List.class);

        int numFetched = 0;
        Optional<String> possiblyNewDigestValue = getNewDigestIfExpired(siteCollectionUrl, responseList);
        if (possiblyNewDigestValue.isPresent()) {
          digestValueReference.set(possiblyNewDigestValue.get());
          // When a renewed digest is returned, the same page is requested again with it.
          continue;
        } else {
          Map listCollectionContents = null;
          Map listContents = null;
          // The SP.List row supplies the list identity and the row with _Child_Items_ holds the
          // entries; if several rows match, the last one wins.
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
          // A response without a child-items row is treated as the end of the data.
          if (listCollectionContents != null) {
            String listObjectIdentity = (String) listContents.get("_ObjectIdentity_");
            List<Map<String, Object>> data = (List<Map<String, Object>>) listCollectionContents.get("_Child_Items_");
            // Each entry is filtered by resolving its content type, which can trigger a lookup
            // request for content type ids not yet cached.
            List<SharepointUser> childItems = data.stream()
                .filter(d -> doUserGroupFilter(d, SharepointPrincipalType.USER, siteCollectionUrl, listObjectIdentity))
                .map(d -> buildUser(d)).collect(Collectors.toList());
            result.addAll(childItems);
            // Counts only entries kept after filtering, so groups are excluded from the logged
            // total.
            numFetched += childItems.size();

            Map listItemCollectionPosition = (Map) listCollectionContents.get("ListItemCollectionPosition");
            if (listItemCollectionPosition != null) {
              String pagingInfo = (String) listItemCollectionPosition.get("PagingInfo");
              currentPage.set(Optional.of(pagingInfo));
              // Example: pages of 2, 3 and 1 users log 2 and then 5; the last page has no
              // position, so its count is never logged.
              logger.info("Getting next page {} from site user info list of siteCollectionUrl={}. Num fetched so far: {}",
                  currentPage.get().get(), siteCollectionUrl, totalFetched.addAndGet(numFetched));
            } else {
              keepRunning.set(false);
            }
          } else {
            keepRunning.set(false);
          }
        }

			} catch (Exception e) {
				// The error is logged and paging stops without rethrowing, so callers get a
				// partial or empty list.
				logger.error("Error while processing processQuerySiteUserInfoList with siteCollectionUrl [{}]", siteCollectionUrl, e);
				keepRunning.set(false);
			}

		}

		return result;

	}

	/**
	 * Reads ContentTypeId.StringValue and maps the content type name: Person, SharePointGroup and
	 * DistributionList get their own types, and any other name counts as a security group. Names
	 * are cached per content type id, and the cache loader passes the site collection URL as the
	 * site URL. Failures are rethrown unchecked.
	 */
	private SharepointPrincipalType getPrincipalTypeOfSecurityObject(String siteCollectionUrl,
	    String listObjectIdentity,
	    Map<String, Object> data) {

    @SuppressWarnings("unchecked")
		Map<String, Object> contentTypeIdMap = (Map<String, Object>) data.get("ContentTypeId");
		String contentTypeId = (String) contentTypeIdMap.get("StringValue");
		try {
			String contentTypeName = contentNameCache.get(contentTypeId, () -> {
				return getContentTypeName(siteCollectionUrl, siteCollectionUrl, contentTypeId, listObjectIdentity).get();
			});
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

		throw new SharepointRuntimeException("Could not get principalType of security object " + data.toString());

	}

	/**
	 * With USER, keeps only users; with any other type, keeps every principal that is not a user,
	 * so all kinds of group pass together.
	 */
	private boolean doUserGroupFilter(Map<String, Object> data,
	    SharepointPrincipalType matches,
	    String siteCollectionUrl,
	    String listObjectIdentity) {

		SharepointPrincipalType principalType = getPrincipalTypeOfSecurityObject(siteCollectionUrl, listObjectIdentity, data);
		if (matches.equals(SharepointPrincipalType.USER)) {
			return matches.equals(principalType);
		} else {
			return !SharepointPrincipalType.USER.equals(principalType);
		}

	}

	/**
	 * The object identity becomes the id. Name is preferred as the login name, with LoginName used
	 * when Name is blank or absent, and IsSiteAdmin defaults to false when missing.
	 */
	@Override
	protected SharepointUser buildUser(Map<String, Object> data) {

		return new SharepointUser.Builder() {
			{
				id = (String) data.get("_ObjectIdentity_");
				loginName = StringUtils.defaultIfBlank((String) data.get("Name"), (String) data.get("LoginName"));
				title = (String) data.get("Title");
				isSiteAdmin = (Boolean) data.getOrDefault("IsSiteAdmin", false);
				principalType = SharepointPrincipalType.USER;
				userId = (Integer) data.get("Id");
			}
		}.create();

	}

	/**
	 * objectIdentity is not used. The token is built from the leading 1 passed to
	 * formatChangeToken, the site collection GUID and the current UTC time, and a missing digest
	 * throws.
	 */
	@Override
	public String buildChangeToken(String siteCollectionUrl,
	    String objectIdentity) {

		Optional<String> digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
		if (!digestValue.isPresent()) {
			throw new SharepointRuntimeException("Could not get digest information");
		}

		String siteCollectionGuid = getSiteCollectionGuid(siteCollectionUrl, digestValue.get());
		return SharepointUtil.formatChangeToken(1, siteCollectionGuid, OffsetDateTime.now(ZoneOffset.UTC));

	}

	/**
	 * Unlike the user query, this request also sends the headers and cookies from
	 * getAdditionalHeaders and getCookies. The first map row with an _ObjectType_ key supplies the
	 * Id, which getGuidFromString normalizes. A malformed Id, a failed request or the absence of
	 * such a row all end in SharepointRuntimeException, because the inner exception is caught and
	 * logged first.
	 */
	@SuppressWarnings("unchecked")
	private String getSiteCollectionGuid(String siteCollectionUrl,
	    String digestValue) {

		String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
		String payload = SharepointCSOMUtil.getProcessQueryGetSiteCollection2010();
		try {
			StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
			List responseList = httpClient.request(url,
			    isSharepointOnline &&
			        StringUtils.isBlank(config.properties().sharepointOnlineAuthProperties().jsAuthConfigJson()))
					.withHeader("X-RequestForceAuthentication", "true")
					.withHeader("X-RequestDigest", digestValue)
					.withHeaders(getAdditionalHeaders(siteCollectionUrl))
					.withCookies(getCookies(siteCollectionUrl))
					.post(entity, List.class);

			for (Object nextRow : responseList) {
				if (nextRow instanceof Map) {
					Map<String, Object> entry = (Map<String, Object>) nextRow;
					if (entry.containsKey("_ObjectType_")) {
						String guidAsString = getGuidFromString((String) entry.get("Id"))
						    .orElseThrow(() -> new RuntimeException("Invalid GUID format"));
						return guidAsString;
					}
				}
			}

		} catch (Exception e) {
			logger.error("Error while processing processGetRootSiteCollection with siteCollectionUrl [{}]", siteCollectionUrl, e);
		}
		throw new SharepointRuntimeException("Site collection GUID was not found");

	}

	/**
	 * Returns SP_2010 regardless of the version passed to the constructor.
	 */
	@Override
	public SharepointVersion getSharepointVersion() {

		return SharepointVersion.SP_2010;

	}

}
