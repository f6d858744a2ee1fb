/*
 * Loads SharePoint security data (site users, site groups, role assignments and site collection
 * admins) by posting CSOM ProcessQuery XML payloads and turning the JSON list responses into model
 * objects. The user, group, role-assignment and admin entry points first check a flag fixed at
 * construction and return empty, or do nothing, when ACL fetching is off. Each request takes a
 * fresh form digest for the site collection, sends it with auth headers and cookies, then scans
 * the response rows to find the result row. Rows are mapped through buildUser, buildGroup and
 * buildRoleAssignment, and users and groups build each other through their nested Users and Groups
 * collections. For site admins, the content type name of each list item decides user versus group,
 * using a cache backed by a separate ProcessQuery lookup.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointColumnNotFound;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointWcfException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.ContentTypeCache;
import com.ixsadex.connector.plugins.sharepoint.helper.SharepointLogLines;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.model.type.BasePermissions;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleDefinition;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.jodah.failsafe.FailsafeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API client for ACL (Access Control List) operations against SharePoint.
 * <p>
 * Provides methods to retrieve and parse security principals (users and groups),
 * role assignments, and group membership information.
 * </p>
 */
public class ACLsClient {
  /**
   * The constants below are JSON keys and header values shared by every request and row parser in
   * this client.
   */
  private static final Logger logger = LoggerFactory.getLogger(ACLsClient.class);
  private static final String LOGIN_NAME = "LoginName";
  private static final String NAME = "Name";
  private static final String PRINCIPAL_TYPE = "PrincipalType";
  private static final String TITLE = "Title";
  /**
   * Both headers go on every ProcessQuery POST; the digest value comes from digestValueProvider
   * for the site collection URL, never from the target site URL.
   */
  private static final String X_REQUEST_DIGEST = "X-RequestDigest";
  private static final String X_REQUEST_FORCE_AUTHENTICATION = "X-RequestForceAuthentication";
  /**
   * In CSOM JSON rows, _Child_Items_ holds a collection's members and _ObjectType_ names the row's
   * SharePoint type; the scans match on both.
   */
  private static final String CHILD_ITEMS = "_Child_Items_";
  private static final String OBJECT_TYPE = "_ObjectType_";
  private static final String APPLICATION_JSON = "application/json";
  /**
   * Logged instead of a class name when a raw field value is null, so the log line stays readable.
   */
  private static final String NULL_TEXT = "null";
  private static final String TRUE_TEXT = "true";
  /**
   * Every builder derives its id from this key after removeGuidFromObjectIdentity is applied.
   */
  private static final String OBJECT_IDENTITY = "_ObjectIdentity_";

  private final DigestValueProvider digestValueProvider;
  private final SharepointHttpClient httpClient;
  private final SharepointAuthUtil sharepointAuthUtil;
  private final ContentTypeCache contentTypeCache;
  private final SharepointConfig config;

  /**
   * Read once from config in the constructor. The user, group, role-assignment and admin calls
   * return early when it is false; getContentTypeName does not consult it.
   */
  private final boolean aclFetchingEnabled;
  /**
   * Constructs an ACLsClient with required dependencies.
   *
   * @param httpClient the HTTP client for SharePoint requests
   * @param digestValueProvider provider for Form Digest values
   * @param sharepointAuthUtil authentication utility
   * @param contentTypeCache cache for content type lookups
   * @param config the connector configuration
   */
  @Inject
  public ACLsClient(SharepointHttpClient httpClient,
                    DigestValueProvider digestValueProvider,
                    SharepointAuthUtil sharepointAuthUtil,
                    ContentTypeCache contentTypeCache,
                    SharepointConfig config) {
    this.httpClient = httpClient;
    this.sharepointAuthUtil = sharepointAuthUtil;
    this.digestValueProvider = digestValueProvider;
    this.contentTypeCache = contentTypeCache;
    this.config = config;
    // Stored as a plain boolean, so this instance keeps the value it saw at construction time.
    aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);
  }

  /**
   * Retrieves all users for the specified site collection.
   *
   * @param siteCollectionUrl the URL of the site collection
   * @return list of SharepointUser objects
   * @throws SharePointClientException if an error occurs during retrieval
   */
  public List<SharepointUser> getUsers(String siteCollectionUrl) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return Collections.emptyList();
    }
    // A null userId asks for every site user, and guest flags stay off on this path.
    return processQueryGetSiteUsers(siteCollectionUrl, null);
  }

  /**
   * Retrieves all users for the specified site collection. Toggles whether each user's guest status is also fetched
   * along with user data. If the guest-flag query is refused, the users are fetched again without guest flags.
   */
  public List<SharepointUser> getUsers(String siteCollectionUrl,
                                       boolean withGuestFlags) throws SharePointClientException {
    // Without guest flags this delegates to the one-argument overload, which performs the same ACL
    // flag check itself.
    if (!withGuestFlags) {
      return getUsers(siteCollectionUrl);
    }
    if (!aclFetchingEnabled) {
      return Collections.emptyList();
    }
    try {
      // First attempt asks for guest flags. Any failure that isGuestFlagsRefusal rejects is
      // rethrown unchanged, without a second request.
      return processQueryGetSiteUsers(siteCollectionUrl, null, true);
    } catch (SharePointClientException | RuntimeException first) {
      if (!isGuestFlagsRefusal(first)) {
        throw first;
      }
      SharepointLogLines.guestFlagsUnavailable(logger, siteCollectionUrl, first);
      try {
        // Second attempt runs the plain users payload. The ACL flag was already checked above, so
        // it calls the private method directly.
        return processQueryGetSiteUsers(siteCollectionUrl, null, false);
      } catch (SharePointClientException | RuntimeException second) {
        // The first failure is kept as a suppressed summary on the second one, so the caller sees
        // why both attempts failed.
        second.addSuppressed(new RuntimeException(SharepointLogLines.failureSummary(first)));
        throw second;
      }
    }
  }

  /**
   * True if {@code failure} indicates that SharePoint could not serve the users query
   * <em>with</em> guest flags and the call should be retried without those flags.
   * Identifies the case by exception type (exactly {@link SharepointWcfException}, or
   * {@link SharepointColumnNotFound}), not by parsing the message, and otherwise by the
   * HTTP status of a response failure, avoiding a retry on 401 and throttling (429).
   */
  static boolean isGuestFlagsRefusal(Throwable failure) {
    // The exact-class test means subclasses of SharepointWcfException are not refusals, while any
    // subclass of SharepointColumnNotFound is.
    if (failure.getClass() == SharepointWcfException.class || failure instanceof SharepointColumnNotFound) {
      return true;
    }
    // Example: a response failure with status 500 or 400 returns true and triggers the retry; 401
    // or 429 returns false and is rethrown.
    if (failure instanceof SharePointClientException && ((SharePointClientException) failure).isFromResponse()) {
      final int status = ((SharePointClientException) failure).getStatusCode();
      // Auth (401) and throttling (429) are not refusals to retry on; any other
      // HTTP failure is treated as the guest-flag query being rejected.
      return status != 401 && status != 429;
    }
    // Any other failure, including a client exception not built from an HTTP response, is rethrown
    // by getUsers with no retry.
    return false;
  }

  /**
   * Retrieves all groups for the specified site collection.
   *
   * @param siteCollectionUrl the URL of the site collection
   * @return list of SharepointGroup objects
   * @throws SharePointClientException if an error occurs during retrieval
   */
  public List<SharepointGroup> getGroups(String siteCollectionUrl) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return Collections.emptyList();
    }
    // A null groupId requests every group in the site collection, each with its member users.
    return processQueryGetSiteGroups(siteCollectionUrl, null);
  }

  /**
   * Retrieves a specific group by ID for the specified site collection.
   *
   * @param siteCollectionUrl the URL of the site collection
   * @param groupId the ID of the group
   * @return optional SharepointGroup object, empty if not found
   * @throws SharePointClientException if an error occurs during retrieval
   */
  public Optional<SharepointGroup> getGroup(String siteCollectionUrl, Integer groupId) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return Optional.empty();
    }
    // Passing the id narrows the payload to a single group; only the first built group is
    // returned.
    List<SharepointGroup> groups = processQueryGetSiteGroups(siteCollectionUrl, groupId);
    if (!groups.isEmpty()) {
      return Optional.of(groups.get(0));
    } else {
      logger.error("Could not find group with ID " + groupId + " in site collection " + siteCollectionUrl);
      return Optional.empty();
    }
  }

  /**
   * Retrieves role assignments for a specific object identity.
   *
   * @param siteCollectionUrl the URL of the site collection
   * @param objectIdentity the object identity (file/folder/web) to query
   * @return list of SharepointRoleAssignment objects
   * @throws SharePointClientException if an error occurs during retrieval
   */
  public List<SharepointRoleAssignment> getRoleAssignments(String siteCollectionUrl,
                                                           String objectIdentity) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return Collections.emptyList();
    }
    // The site collection URL serves as both the digest/auth site and the ProcessQuery target, so
    // assignments on objects in subsites are looked up there.
    return processQueryGetRoleAssignments(siteCollectionUrl, siteCollectionUrl, objectIdentity);
  }

  /**
   * Delegates to the variant without guest flags.
   */
  private List<SharepointUser> processQueryGetSiteUsers(String siteCollectionUrl,
                                                        Integer userId) throws SharePointClientException {
    // Shared by getUsers(url) and any single-user lookup; guest flags are always off on this path.
    return processQueryGetSiteUsers(siteCollectionUrl, userId, false);
  }

  private List<SharepointUser> processQueryGetSiteUsers(String siteCollectionUrl,
                                                        Integer userId,
                                                        boolean withGuestFlags) throws SharePointClientException {
    // Input validation
    if (siteCollectionUrl == null) {
      throw new SharePointClientException(400, "Site collection URL cannot be null");
    }
    if (siteCollectionUrl.trim().isEmpty()) {
      throw new SharePointClientException(400, "Site collection URL cannot be empty");
    }
    // Checked only here, and it fails with status 500 instead of a NullPointerException further
    // down.
    if (digestValueProvider == null || httpClient == null || sharepointAuthUtil == null) {
      throw new SharePointClientException(500, "Required dependencies not properly injected");
    }

    // A digest is fetched on every call, before the request is built.
    String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    // The guest-flag payload is used only when listing all users. With a userId set, the
    // single-user payload is sent even if withGuestFlags is true.
    String payload = withGuestFlags && userId == null
        ? SharepointCSOMUtil.getProcessQuerySiteUsersWithGuestFlagsRequest()
        : SharepointCSOMUtil.getProcessQuerySiteUsersRequest(userId);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      // The response is deserialized as a raw List of rows; rows that are not maps are skipped
      // below.
      @SuppressWarnings("unchecked")
      List<Object> responseList = (List<Object>)httpClient
          .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
          .withAccept(APPLICATION_JSON)
          .withHeader(X_REQUEST_FORCE_AUTHENTICATION, TRUE_TEXT)
          .withHeader(X_REQUEST_DIGEST, digestValue)
          .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
          .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
          .post(entity, List.class);

      // A null body counts as no users, not as an error.
      if (responseList == null) {
        logger.warn("Received null response from SharePoint for site users request: {}", url);
        return Collections.emptyList();
      }

      Map responseContents = null;
      // Each row is checked for errors before being matched, and the scan stops at the first row
      // that carries _Child_Items_. Rows after it are not checked.
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map)nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

        if (possibleResponseContents.containsKey(CHILD_ITEMS)) {
          responseContents = possibleResponseContents;
          break;
        }

        // Single-user lookups return on the first SP.User row. Example: userId 7 with rows
        // [header, SP.User map] yields a one-element list built from that map.
        if (userId != null && "SP.User".equals(possibleResponseContents.get(OBJECT_TYPE))) {
          return Lists.newArrayList(buildUser(possibleResponseContents));
        }
      }

      if (responseContents != null) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> data = (List<Map<String, Object>>)responseContents.get(CHILD_ITEMS);
        // Each child map becomes a user, including any groups nested under its Groups key.
        return data.stream()
            .map(d -> buildUser(d))
            .collect(Collectors.toList());
      }
    } catch (FailsafeException e) {
      logger.error("Error while processing processQueryGetSiteUsers with siteCollectionUrl [{}]", siteCollectionUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
    // Reached when neither a collection row nor a matching single-user row was found.
    return Collections.emptyList();
  }

  /**
   * Same request shape and row scan as the users query. A non-null groupId narrows the payload,
   * and the first SP.Group row then returns as a one-element list.
   */
  private List<SharepointGroup> processQueryGetSiteGroups(String siteCollectionUrl, Integer groupId) throws SharePointClientException {
    String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    String payload = SharepointCSOMUtil.getProcessQuerySiteGroupsRequest(groupId);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      @SuppressWarnings("unchecked")
      List<Object> responseList = (List<Object>)httpClient
          .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
          .withAccept(APPLICATION_JSON)
          .withHeader(X_REQUEST_FORCE_AUTHENTICATION, TRUE_TEXT)
          .withHeader(X_REQUEST_DIGEST, digestValue)
          .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
          .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
          .post(entity, List.class);

      Map responseContents = null;
      // The first row carrying _Child_Items_ ends the scan; groups built from it include their
      // Users collection.
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }

        Map possibleResponseContents = (Map)nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

        if (possibleResponseContents.containsKey(CHILD_ITEMS)) {
          responseContents = possibleResponseContents;
          break;
        }

        if (groupId != null && "SP.Group".equals(possibleResponseContents.get(OBJECT_TYPE))) {
          return Lists.newArrayList(buildGroup(possibleResponseContents));
        }
      }

      if (responseContents != null) {
        @SuppressWarnings("unchecked")
        List<Map<String,Object>> data = (List<Map<String, Object>>) responseContents.get(CHILD_ITEMS);
        return data.stream()
            .map(d -> buildGroup(d))
            .collect(Collectors.toList());
      }
    } catch (FailsafeException e) {
      logger.error("Error while processing processQueryGetSiteGroups with siteCollectionUrl [{}]", siteCollectionUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
    return Collections.emptyList();
  }

  /**
   * siteUrl picks the ProcessQuery endpoint, while the digest, headers and cookies always come
   * from siteCollectionUrl.
   */
  private List<SharepointRoleAssignment> processQueryGetRoleAssignments(String siteCollectionUrl,
                                                                        String siteUrl,
                                                                        String objectIdentity) throws SharePointClientException {
    String url=SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    String payload=SharepointCSOMUtil.getProcessQueryGetRoleAssignments(objectIdentity);
    String digestValue=digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    try {
      StringEntity entity=new StringEntity(payload,ContentType.TEXT_XML);

      @SuppressWarnings("unchecked")
      List<Object> responseList=(List<Object>)httpClient
              .request(url,sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withAccept(APPLICATION_JSON)
              .withHeader(X_REQUEST_FORCE_AUTHENTICATION,TRUE_TEXT)
              .withHeader(X_REQUEST_DIGEST,digestValue)
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
              .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
              .post(entity,List.class);
      Map responseContents = null;
      // No single-object shortcut here: only a row with _Child_Items_ yields assignments, and
      // without one the result is an empty list.
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }

        Map possibleResponseContents = (Map)nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

        if (possibleResponseContents.containsKey(CHILD_ITEMS)) {
          responseContents = possibleResponseContents;
          break;
        }
      }

      if (responseContents != null) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get(CHILD_ITEMS);
        // An empty child list is not the same as a missing one: an empty list goes through
        // buildRoleAssignments and yields a placeholder entry.
        return buildRoleAssignments(data);
      }
    } catch(FailsafeException e) {
      logger.error("Error while processing processQueryGetRoleAssignments with siteCollectionUrl [{}]", siteUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
    return Collections.emptyList();
  }

  private List<SharepointRoleAssignment> buildRoleAssignments(List<Map<String, Object>> data) {
    // An object with zero assignments still yields exactly one entry, with a random id such as
    // empty_role_assignment_ followed by a UUID and no role definitions. This builder sets no
    // member on it.
    if (data.isEmpty()) {
      return Lists.newArrayList(new SharepointRoleAssignment.Builder() {{
          id = String.format("empty_role_assignment_%s", UUID.randomUUID());
          roleDefinitions = Collections.emptyList();
        }}.create()
      );
    }

    return data.stream()
        .map(a -> buildRoleAssignment(a))
        .collect(Collectors.toList());
  }

  /**
   * Each row needs a Member map with a string _ObjectType_, because both are dereferenced without
   * checks.
   */
  private SharepointRoleAssignment buildRoleAssignment(final Map<String, Object> roleAssignment) {
    @SuppressWarnings("unchecked")
    final Map<String, Object> memberMap = (Map<String, Object>) roleAssignment.get("Member");
    final String memberType = (String) memberMap.get(OBJECT_TYPE);
    // Missing bindings give an empty definition list, and null entries are dropped rather than
    // failing the assignment.
    final List<SharepointRoleDefinition> listRoleDefinitions = buildRoleDefinitions("RoleDefinitionBindings",  roleAssignment);

    // The member is built as a group or as a user depending on its object type
    final SharepointSecurityObject _member = (memberType.equals("SP.Group") ?
        buildGroup(memberMap) :
        buildUser(memberMap));

    return new SharepointRoleAssignment.Builder() {{
      id = SharepointUtil.removeGuidFromObjectIdentity((String) roleAssignment.get(OBJECT_IDENTITY));
      member = _member;
      roleDefinitions = listRoleDefinitions;
    }}.create();
  }

  /**
   * Reads data[key]._Child_Items_. A missing key or a missing child list gives an empty result,
   * and null rows come back from buildRoleDefinition as null and are filtered out.
   */
  private List<SharepointRoleDefinition> buildRoleDefinitions(String key, Map<String, Object> data) {
    final Map<String, Object> roleDefinitionsMap = (Map<String, Object>) data.getOrDefault(key, Collections.emptyMap());
    final List<Map<String, Object>> rawDefinitions = (List<Map<String, Object>>) roleDefinitionsMap
        .getOrDefault(CHILD_ITEMS, Collections.emptyList());
    return rawDefinitions.stream()
        .map(s -> buildRoleDefinition(s)).filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Resolve SharePoint's PrincipalType numeric flag to {@link SharepointPrincipalType}.
   * The value may arrive as a {@link Double}, {@link Integer} or {@link Long}.
   * Unknown or missing values resolve to {@link SharepointPrincipalType#UNKNOWN} and a
   * WARN is emitted carrying enough context (raw value + companion fields) to identify
   * the source SharePoint record.
   *
   * @param data the row map; carries PrincipalType plus the diagnostic companions
   *             (LoginName, Title, _ObjectIdentity_) used in the WARN log
   * @param role a short tag for the log message identifying the caller
   *             (e.g. "group", "user")
   */
  private SharepointPrincipalType resolvePrincipalType(Map<String, Object> data, String role) {
    Object raw = data.get(PRINCIPAL_TYPE);
    final int intValue;
    // Numbers may arrive as Double after JSON parsing; intValue truncates, so 4.0 becomes 4 before
    // the enum lookup.
    if (raw instanceof Double) {
      intValue = ((Double) raw).intValue();
    } else if (raw instanceof Integer) {
      intValue = (Integer) raw;
    } else if (raw instanceof Long) {
      intValue = ((Long) raw).intValue();
    } else {
        // Strings also land here, so a numeric string such as "1" is logged and resolves to
        // UNKNOWN rather than being parsed.
        logger.warn("Unexpected Principal Type value for {} — skipping ACL emission. [class={}, value={}, data={}]",
            role, raw == null ? NULL_TEXT : raw.getClass().getName(), raw, data);
        return SharepointPrincipalType.UNKNOWN;
    }

    // The UNKNOWN check below covers integers that forNumber has no constant for.
    SharepointPrincipalType resolved = SharepointPrincipalType.forNumber(intValue);
    if (resolved == SharepointPrincipalType.UNKNOWN) {
      logger.warn("Unsupported SharePoint PrincipalType for {} — skipping ACL emission. "
              + "[principalType={}, loginName={}, title={}, objectIdentity={}, rawData={}]",
          role, intValue, data.get(LOGIN_NAME), data.get(TITLE), data.get(OBJECT_IDENTITY), data);
    }
    return resolved;
  }

  /**
   * Double-brace initialization builds an anonymous Builder subclass. Inside it, ACLsClient.this
   * names the client's own helpers explicitly.
   */
  private SharepointGroup buildGroup(Map<String, Object> data) {
    return new SharepointGroup.Builder() {{
      id = SharepointUtil.removeGuidFromObjectIdentity((String) data.get(OBJECT_IDENTITY));
      loginName = (String) data.get(LOGIN_NAME);
      // A blank LoginName falls back to Name; for example LoginName "" and Name "Owners" gives
      // loginName "Owners".
      if ( StringUtils.isBlank(loginName) ) {
        loginName = (String) data.get(NAME);
      }
      title = (String) data.get(TITLE);
      principalType = ACLsClient.this.resolvePrincipalType(data, "group");
      users = ACLsClient.this.buildUsers(data);
      // Id must be an Integer or absent, because the cast does not convert a Double.
      groupId = (Integer) data.get("Id");
    }}.create();
  }

  /**
   * Reads data.Users._Child_Items_ and returns an empty list when either level is missing. Each
   * user may carry its own Groups, so nesting is followed as deep as the response goes.
   */
  private List<SharepointUser> buildUsers(Map<String, Object> data) {
    Map<String, Object> users = (Map<String, Object>) data.getOrDefault("Users", Collections.emptyMap());
    List<Map<String, Object>> children = (List<Map<String, Object>>)users
        .getOrDefault(CHILD_ITEMS, Collections.emptyList());
    return children.stream()
        .map(u -> buildUser(u))
        .collect(Collectors.toList());
  }

  /**
   * Build a {@link SharepointRoleDefinition} from a RoleDefinitionBindings row map.
   * <p>
   * Missing or malformed fields are logged at debug and replaced by neutral defaults,
   * so a row lacking one of them yields a partial {@link SharepointRoleDefinition}.
   * <p>
   * Only a {@code null} row warrants a warn — there's nothing to build from it,
   * so the caller ({@code buildRoleDefinitions}) drops it via {@code Objects::nonNull}.
   */
  private SharepointRoleDefinition buildRoleDefinition(Map<String, Object> data) {
    if (data == null) {
      logger.warn("Received null role definition entry in RoleDefinitionBindings. Skipping this entry.");
      return null;
    }
    Long id = resolveRoleDefinitionId(data);
    // Looked up by the same "Name" key as NAME; a blank value is only logged, not rejected.
    String name = (String) data.get("Name");
    String objectIdentity = (String) data.get(OBJECT_IDENTITY);
    if (StringUtils.isBlank(name)) {
      logger.debug("Role definition is missing Name field. [id={}, objectIdentity={}, data={}]", id, objectIdentity, data);
    }
    return SharepointRoleDefinition.builder()
        .id(id)
        .name(name)
        .description((String) data.get("Description"))
        .objectIdentity(objectIdentity)
        .basePermissions(resolveBasePermissions(data))
        .hidden(Boolean.parseBoolean("" + data.get("Hidden")))
        .order(parseRoleDefinitionInt(data, "Order", 0))
        .roleTypeKind(parseRoleDefinitionInt(data, "RoleTypeKind", 0))
        .build();
  }

  private Long resolveRoleDefinitionId(Map<String, Object> data) {
    Object raw = data.get("Id");
    // Integer and Long are taken as is, and any other Number is truncated, so 5.0 becomes 5.
    // Strings and missing values give a null id.
    if (raw instanceof Integer) {
      return ((Integer) raw).longValue();
    }
    if (raw instanceof Long) {
      return (Long) raw;
    }
    if (raw instanceof Number) {
      return ((Number) raw).longValue();
    }
    logger.debug("Role definition is missing or has invalid Id field, defaulting id to null. [class={}, value={}, objectIdentity={}, data={}]",
        raw == null ? NULL_TEXT : raw.getClass().getName(), raw, data.get(OBJECT_IDENTITY), data);
    return null;
  }

  private BasePermissions resolveBasePermissions(Map<String, Object> data) {
    Object raw = data.get("BasePermissions");
    // A missing or non-map BasePermissions gives BasePermissions(0,0), which holds no permission
    // bits.
    if (!(raw instanceof Map)) {
      logger.debug("Role definition is missing or has invalid BasePermissions field, defaulting to BasePermissions(0,0). [class={}, objectIdentity={}, data={}]",
          raw == null ? NULL_TEXT : raw.getClass().getName(), data.get(OBJECT_IDENTITY), data);
      return new BasePermissions(0L, 0L);
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> basePermissionsMap = (Map<String, Object>) raw;
    try {
      // Values are parsed from their text, so the number 12 or the string "12" both work. A Double
      // such as 2.0 becomes "2.0", fails parseLong, and falls back to (0,0).
      long low = Long.parseLong("" + basePermissionsMap.get("Low"));
      long high = Long.parseLong("" + basePermissionsMap.get("High"));
      return new BasePermissions(low, high);
    } catch (NumberFormatException e) {
      logger.debug("Role definition BasePermissions has missing/non-numeric Low or High value, defaulting to BasePermissions(0,0). [basePermissions={}, objectIdentity={}, data={}]",
          basePermissionsMap, data.get(OBJECT_IDENTITY), data);
      return new BasePermissions(0L, 0L);
    }
  }

  /**
   * Same text-parsing rule as BasePermissions: 3 or "3" parse to 3, while 3.0 or null fall back to
   * defaultValue.
   */
  private int parseRoleDefinitionInt(Map<String, Object> data, String field, int defaultValue) {
    Object raw = data.get(field);
    try {
      return Integer.parseInt("" + raw);
    } catch (NumberFormatException e) {
      logger.debug("Role definition field {} is missing or non-numeric, defaulting to {}. [value={}, objectIdentity={}, data={}]",
          field, defaultValue, raw, data.get(OBJECT_IDENTITY), data);
      return defaultValue;
    }
  }

  /**
   * Builds the user in the same double-brace way as buildGroup, then sets the guest flag and
   * attaches groups, which the builder does not cover.
   */
  private SharepointUser buildUser(Map<String, Object> data) {
    SharepointUser user = new SharepointUser.Builder() {{
      id = SharepointUtil.removeGuidFromObjectIdentity((String) data.get(OBJECT_IDENTITY));
      loginName = (String) data.get(LOGIN_NAME);
      if ( StringUtils.isBlank(loginName) ) {
        loginName = (String) data.get(NAME);
      }
      title = (String) data.get(TITLE);
      // getOrDefault supplies FALSE only when the key is absent. An explicit null stays null, and
      // a non-Boolean value fails the cast.
      isSiteAdmin = (Boolean)data.getOrDefault("IsSiteAdmin", Boolean.FALSE);
      principalType = ACLsClient.this.resolvePrincipalType(data, "user");
      userId = (Integer) data.get("Id");
    }}.create();

    // Either guest field counts only when it is the Boolean true; a string "true" or a missing key
    // leaves the user as not a guest by flag.
    user.setGuestByFlag(Boolean.TRUE.equals(data.get("IsShareByEmailGuestUser"))
      || Boolean.TRUE.equals(data.get("IsEmailAuthenticationGuestUser")));

    // Each entry under Groups._Child_Items_ is built with buildGroup, which in turn builds that
    // group's own Users.
    Map<String, Object> groupsMap = (Map<String, Object>) data.get("Groups");
    if (groupsMap != null) {
      List<Map<String, Object>> groupCollection = (List<Map<String, Object>>) groupsMap.get(CHILD_ITEMS);
      if (groupCollection != null) {
        for (Map<String, Object> groupData : groupCollection) {
          user.addGroup(buildGroup(groupData));
        }
      }
    }

    return user;
  }

  /**
   * Results go to the consumer one at a time instead of being returned. With ACL fetching off the
   * consumer is never called.
   */
  public void getSiteCollectionAdmins(String siteCollectionUrl, String siteCollectionObjectIdentity, Consumer<SharepointSecurityObject> usersAndGroupsConsumer) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return;
    }
    processQueryGetSiteCollectionAdmins(siteCollectionUrl, siteCollectionObjectIdentity, usersAndGroupsConsumer);
  }

  /**
   * The admin payload is built from the site collection's object identity, and the reply is
   * scanned for a list item collection rather than _Child_Items_ alone.
   */
  private void processQueryGetSiteCollectionAdmins(String siteCollectionUrl,
                                                   final String siteCollectionObjectIdentity, Consumer<SharepointSecurityObject> usersAndGroupsConsumer) throws SharePointClientException {
    final String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetSiteAdmins(siteCollectionObjectIdentity);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      @SuppressWarnings("unchecked")
      List<Object> responseList=(List<Object>)httpClient
              .request(url,sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withAccept(APPLICATION_JSON)
              .withHeader(X_REQUEST_FORCE_AUTHENTICATION,TRUE_TEXT)
              .withHeader(X_REQUEST_DIGEST,digestValue)
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
              .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
              .post(entity,List.class);
      Optional<Map> responseContents=Optional.empty();
      // No break in this loop, so every map row is checked for errors and the last
      // SP.ListItemCollection row wins.
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map)nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.ListItemCollection".equals(possibleResponseContents.get(OBJECT_TYPE))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      }
      // No collection row means no admins are reported and no error is raised.
      if (!responseContents.isPresent()) {
        return;
      }
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> data = (List<Map<String, Object>>)responseContents.get().get(CHILD_ITEMS);
      // A collection row without _Child_Items_ is an error, and the exception message includes the
      // whole response list.
      if (data == null) {
        throw new SharepointRuntimeException("Could not processQueryGetSiteCollectionAdmins for siteCollectionUrl="
          + siteCollectionUrl + ", responseList=" + responseList);
      }
      // TODO instead recursively get children?
      // TODO test this to see if it works
      for (Map<String, Object> securityObj : data) {
        // Each item's list identity is derived from its own object identity so the content type
        // lookup can target that list.
        String listObjectIdentity = SharepointUtil.getListObjectIdentityFromListItemObjectIdentity((String)securityObj.get(OBJECT_IDENTITY));
        // The site collection URL is passed as both site collection and site, so content type
        // lookups for admins always go to the site collection endpoint.
        String contentTypeName = getContentTypeFromListItemData(siteCollectionUrl, siteCollectionUrl, listObjectIdentity,
          securityObj);
        // Only a content type named Person in any case builds a user. Any other name, or none at
        // all, builds a group.
        if ("Person".equalsIgnoreCase(contentTypeName)) {
          // The principal type is written into the response row itself, so resolvePrincipalType in
          // the builders finds a value instead of logging UNKNOWN.
          securityObj.put(PRINCIPAL_TYPE, SharepointPrincipalType.USER.getValue());
          usersAndGroupsConsumer.accept(buildUser(securityObj));
        } else {
          securityObj.put(PRINCIPAL_TYPE, SharepointPrincipalType.SECURITY_GROUP.getValue());
          usersAndGroupsConsumer.accept(buildGroup(securityObj));
        }
      }
    } catch(FailsafeException e) {
      logger.error("Error while processing processQueryGetSiteCollectionAdmins with siteCollectionUrl={}", siteCollectionUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }

  /**
   * Looks up a content type's name within a list. Unlike the ACL getters it ignores the ACL flag,
   * and it is also the loader behind the content type cache.
   */
  public Optional<String> getContentTypeName(String siteCollectionUrl, String siteUrl, String contentTypeId, String listObjectIdentity) throws SharePointClientException {
    if (siteCollectionUrl == null) {
      throw new SharePointClientException(400, "Site collection URL cannot be null");
    }
    if (siteUrl == null) {
      throw new SharePointClientException(400, "Site URL cannot be null");
    }
    if (contentTypeId == null) {
      throw new SharePointClientException(400, "Content type ID cannot be null");
    }
    if (listObjectIdentity == null) {
      throw new SharePointClientException(400, "List object identity cannot be null");
    }
    
    // The digest and auth come from the site collection, while the request goes to siteUrl.
    String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    String payload = SharepointCSOMUtil.getProcessQueryGetContentName(contentTypeId, listObjectIdentity);
    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    try {
      StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      @SuppressWarnings("unchecked")
      List<Object> responseList = (List<Object>)httpClient
        .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
        .withAccept(APPLICATION_JSON)
        .withHeader(X_REQUEST_FORCE_AUTHENTICATION, TRUE_TEXT)
        .withHeader(X_REQUEST_DIGEST, digestValue)
        .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
        .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
        .post(entity, List.class);
      if (responseList == null) {
        logger.warn("Received null response from SharePoint for content type name request: {}", url);
        return Optional.empty();
      }
      Optional<Map> responseContents = Optional.empty();
      // Every map row is checked for errors, and the last SP.ContentType row is the one used.
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        Map possibleResponseContents = (Map)nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if ("SP.ContentType".equals(possibleResponseContents.get(OBJECT_TYPE))) {
          responseContents = Optional.of(possibleResponseContents);
        }
      }
      if (!responseContents.isPresent()) {
        return Optional.empty();
      }
      @SuppressWarnings("unchecked")
      Map<String, Object> data = (Map<String, Object>) responseContents.get();
      // ofNullable means a Name key holding null gives an empty result, the same as a missing key.
      if (data.containsKey(NAME)) {
        logger.info("Looked up content type id {} and matched it to name {}", contentTypeId, data.get(NAME));
        return Optional.ofNullable((String)data.get(NAME));
      }
    } catch(FailsafeException e) {
      logger.error("Error while processing processQueryGetListItemMetadata with listID={}",
        listObjectIdentity, e);
      throw ExceptionsHandler.handleClientException(e);
    }
    return Optional.empty();
  }

  /**
   * Tries the inline ContentType.Name first. Only when that is absent does it use
   * ContentTypeId.StringValue for a cached lookup, and it returns null when neither is usable.
   */
  private String getContentTypeFromListItemData(String siteCollectionUrl, String siteUrl, String listId, Map<String, Object> data) throws SharePointClientException {
    String contentTypeName = null;
    
    // Try to get the content type name directly from the data
    if (data.containsKey("ContentType")) {
      Object contentTypeObj = data.get("ContentType");
      if (contentTypeObj instanceof Map) {
        final Map contentTypeMap = (Map)contentTypeObj;
        if (contentTypeMap.containsKey(NAME)) {
          contentTypeName = (String)contentTypeMap.get(NAME);
        }
      }
    }
    
    // If we couldn't get the content type name directly, try to get it from the ID
    if (contentTypeName == null && data.containsKey("ContentTypeId")) {
      Object contentTypeIdObj = data.get("ContentTypeId");
      if (contentTypeIdObj instanceof Map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> contentTypeIdMap = (Map<String, Object>)contentTypeIdObj;
        if (contentTypeIdMap.containsKey("StringValue")) {
          String contentTypeId = (String)contentTypeIdMap.get("StringValue");
          // A blank id skips the remote lookup, leaving the name null, which the admin loop treats
          // as a group.
          if (StringUtils.isNotBlank(contentTypeId)) {
            contentTypeName = getContentTypeNameCache(siteCollectionUrl, siteUrl, contentTypeId, listId);
          }
        }
      }
    }
    
    return contentTypeName;
  }

  /**
   * Entries are keyed only by content type id, so the same id seen in different lists or sites
   * shares one cached name.
   */
  private String getContentTypeNameCache(final String siteCollectionUrl, final String siteUrl, final String contentTypeId, final String listObjectIdentity) throws SharePointClientException {
    try {
      // A lookup that finds no name stores an empty string, so later calls for that id reuse it
      // and send no request.
      return contentTypeCache.get(contentTypeId,() ->
        getContentTypeName(siteCollectionUrl, siteUrl, contentTypeId, listObjectIdentity).orElse(""));
    } catch (ExecutionException | UncheckedExecutionException e) {
      logger.error("Could not get content type name of content type ID {}", contentTypeId, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }
}
