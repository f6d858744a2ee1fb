/*
 * Static helpers for a SharePoint connector. They parse and build SharePoint URLs, login names,
 * colon-delimited object identities and change tokens that count time in 100-nanosecond ticks.
 * They turn crawled metadata maps into index fields whose suffix is chosen from the Java type of
 * each value: getHints produces a set of Type flags, and TYPE_MAPPING maps that set to a suffix
 * format. They also expand configured restrict-to-specific-items URLs into inclusive regexes. The
 * only shared state is the logger and constant tables, and the object-identity getters all strip
 * the prefix up to the first pipe before splitting on colons.
 */
package com.ixsadex.connector.plugins.sharepoint.util;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.net.UrlEscapers;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Chars;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.connector.plugins.sharepoint.constants.SharepointConstants;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointUtil {

  private static final Logger logger = LoggerFactory.getLogger(SharepointUtil.class);

  /**
   * Tick count at the Unix epoch. With 10,000 ticks per millisecond, epoch millis 1,000 becomes
   * TICKS_AT_EPOCH + 10,000,000.
   */
  private static final long TICKS_AT_EPOCH = 621355968000000000L;
  private static final long TICKS_PER_MILLISECOND = 10000;
  private static final Pattern badSharepointOnlineUrlRegex = Pattern.compile("http://.*");

  /**
   * This is the limit on how large a string field can be
   */
  static final long STRING_MAX_LENGTH = 32766;

  public static String encodePath(String url, boolean encodeUrl) {
    if (url == null) return null;
    return encodeUrl ? UrlEscapers.urlFragmentEscaper().escape(url) : url;
  }

  public static boolean isBadSharepointOnline(String webAppUrl) {
    String webApplicationUrl = getWebApplicationUrl(webAppUrl);
    return webApplicationUrl != null && badSharepointOnlineUrlRegex.matcher(webApplicationUrl).matches();
  }

  public static String getWebApplicationUrl(String urlStr) {
    try {
      final URL url = new URL(urlStr);
      // Rebuilding through the multi-argument URI constructor quotes characters that are illegal
      // in a URI, such as spaces in the path, instead of failing on them.
      final URI sharePointUri = new URI(
          url.getProtocol(),
          url.getUserInfo(),
          url.getHost(),
          url.getPort(),
          url.getPath(),
          url.getQuery(),
          url.getRef());
      return sharePointUri.getScheme() + "://" + sharePointUri.getHost() +
          (sharePointUri.getPort() != -1 ? ":" + sharePointUri.getPort() : "");
    } catch (URISyntaxException | MalformedURLException e) {
      logger.warn(String.format("URL %s is not valid. %s", urlStr, e.getMessage()));
      return null;
    }
  }

  public static String getWebApplicationDomain(String sharepointUrl) throws URISyntaxException {
    String webAppUri = getWebApplicationUrl(sharepointUrl);
    if (webAppUri == null) {
      throw new URISyntaxException(sharepointUrl, "Invalid URL: getWebApplicationUrl returned null");
    }
    URI uri = new URI(webAppUri);
    String webappDomain = uri.getHost();
    webappDomain = webappDomain.startsWith("www.") && webappDomain.length() > 4 ? webappDomain.substring(4)
        : webappDomain;
    webappDomain = webappDomain.endsWith("sharepoint.com") ? "sharepoint.com" : webappDomain;
    return webappDomain;
  }

  public static String removeWebApplicationUrl(String urlStr) {
    try {
      final URL url = new URL(urlStr);
      final URI sharePointUri = new URI(
          url.getProtocol(),
          url.getUserInfo(),
          url.getHost(),
          url.getPort(),
          url.getPath(),
          url.getQuery(),
          url.getRef());
      // Returns the decoded path only; query and fragment are dropped. Unparsable input gives null
      // without logging.
      return sharePointUri.getPath();
    } catch (URISyntaxException | MalformedURLException e) {
      return null;
    }
  }

  public static String formatLoginName(String loginName) {
    if (loginName == null) return null;
    int gateIdx = loginName.lastIndexOf("|");
    String result = gateIdx >= 0 && gateIdx < loginName.length() - 1 ? loginName.substring(gateIdx + 1) : loginName;
    return StringUtils.lowerCase(result);
  }

  public static String getSharepointOnlineAdminUrl(String sharePointOnlineWebApplicationUrl) {
    try {
      URI sharePointUri = new URI(sharePointOnlineWebApplicationUrl);
      String tenantName = sharePointUri.getHost().split("\\.")[0];
      return "https://" + tenantName + "-admin.sharepoint.com";
    } catch (URISyntaxException e) {
      return null;
    }
  }

  public static long getSharepointGroupIdFromObjectIdentity(String objectIdentity) {
    // The group id is the last colon segment, the inverse of formatSharepointGroupObjectGuid:
    // "S:12" gives 12. A non-numeric tail throws NumberFormatException, and an empty identity
    // throws SharepointRuntimeException.
    String[] spl = StringUtils.split(objectIdentity, ":");
    if (spl.length == 0) throw new SharepointRuntimeException("Invalid object identity " + objectIdentity);
    return Long.parseLong(spl[spl.length - 1]);
  }

  public static String formatSharepointGroupObjectGuid(String siteCollectionObjectIdentity, long groupId) {
    return String.format("%s:%d", siteCollectionObjectIdentity, groupId);
  }

  public static String formatRoleDefinitionId(Long roleDefinition) {
    return String.format("roleDefinition-%d", roleDefinition);
  }

  public static String formatRoleDefinitionReindexKey(String siteCollectionGuid) {
    return String.format("role-definition-reindex-key-%s", siteCollectionGuid);
  }

  public static String formatSamAccountNameId(String netbiosDomain, String samAccountName) {
    return String.format("%s\\%s", netbiosDomain, samAccountName);
  }

  public static String sharepointUserToSamAccountName(String loginName) {
    // Names starting with SHAREPOINT in any case are returned unchanged.
    if (StringUtils.startsWithIgnoreCase(loginName, "SHAREPOINT")) {
      return loginName;
    }
    if (loginName.contains("|")) {
      int lastPipeIndex = loginName.lastIndexOf("|");
      String afterPipe = loginName.substring(lastPipeIndex + 1);
      if (loginName.contains("membership|")) {
        return afterPipe;
      } else {
        return afterPipe;
      }
    } else {
      String[] split = loginName.split("\\\\");
      return split.length > 1 ? split[1] : loginName;
    }
  }

  public static long getUTCTicks(Date date) {
    // Calendar only carries the instant here. getTimeInMillis is zone-independent, so the result
    // is UTC ticks whatever the default time zone.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return (calendar.getTimeInMillis() * TICKS_PER_MILLISECOND) + TICKS_AT_EPOCH;
  }

  public static String formatSiteAdminId(String siteCollectionObjectIdentity) {
    return String.format("sa-%s", removeGuidFromObjectIdentity(siteCollectionObjectIdentity));
  }

  public static boolean isGroupWithAllAccessUsers(String groupName) {
    // Case-insensitive match against three exact claim or group names, plus a prefix match for the
    // role-manager claim.
    return "c:0(.s|true".equalsIgnoreCase(groupName) || "NT Authority\\Authenticated Users".equalsIgnoreCase(groupName)
        || "c:0!.s|windows".equalsIgnoreCase(groupName)
        || StringUtils.startsWithIgnoreCase(groupName, "c:0-.f|rolemanager|spo-grid-all-users");
  }

  public static String formatListItemObjectGUID(String listGuid, long itemId) {
    return String.format("%s:%d", listGuid, itemId);
  }

  public static String formatListId(String siteUrl, String serverRelativeUrl) {
    return String.format("%s%s", getWebApplicationUrl(siteUrl), serverRelativeUrl);
  }
  public static String removeGuidFromObjectIdentity(String objectIdentity) {
    if (objectIdentity == null) return null;
    // Drops everything up to and including the first pipe: "x|site:S:web:W" gives "site:S:web:W".
    // Text without a pipe is returned unchanged.
    return StringUtils.containsIgnoreCase(objectIdentity, "|") ?
        objectIdentity.substring(objectIdentity.indexOf("|") + 1) :
        objectIdentity;
  }

  public static String getSiteGuidFromObjectIdentity(String objectIdentity) {
    // Returns the segment that directly follows a "site" marker, or null when the marker is absent
    // or is the last segment.
    String[] spl = StringUtils.split(removeGuidFromObjectIdentity(objectIdentity), ":");
    for (int i = 0; i < spl.length; i++) {
      if ("site".equals(spl[i]) && i + 1 < spl.length) return spl[i + 1];
    }
    return null;
  }

  public static String getWebGuidFromObjectIdentity(String objectIdentity) {
    String[] spl = StringUtils.split(removeGuidFromObjectIdentity(objectIdentity), ":");
    for (int i = 0; i < spl.length; i++) {
      if ("web".equals(spl[i]) && i + 1 < spl.length) return spl[i + 1];
    }
    return null;
  }

  public static String getListObjectIdentityFromListItemObjectIdentity(String objectIdentity) {
    String objWithoutPipe = removeGuidFromObjectIdentity(objectIdentity);
    if (objWithoutPipe == null) return null;
    // Cuts at the last ":item" marker: "x|site:S:list:L:item:5" gives "site:S:list:L". A missing
    // marker, or one at position 0, throws.
    int itemIndex = objWithoutPipe.lastIndexOf(":item");
    if (itemIndex <= 0) throw new SharepointRuntimeException("Invalid list item object identity: " + objectIdentity);
    return objWithoutPipe.substring(0, itemIndex);
  }

  public static String getListGuidFromObjectIdentity(String objectIdentity) {
    String[] spl = StringUtils.split(removeGuidFromObjectIdentity(objectIdentity), ":");
    for (int i = 0; i < spl.length; i++) {
      if ("list".equals(spl[i]) && i + 1 < spl.length) return spl[i + 1];
    }
    return null;
  }

  public static String getListItemGuidFromObjectIdentity(String objectIdentity) {
    StringBuilder sb = new StringBuilder();
    String[] spl = StringUtils.split(removeGuidFromObjectIdentity(objectIdentity), ":");
    boolean isList = false;
    for (int i = 0; i < spl.length; i++) {
      // Once a "list" marker with a following segment is seen, every later segment is appended
      // without separators. "x|list:L:item:5" gives "Litem5".
      if ("list".equals(spl[i]) && i + 1 < spl.length) isList = !false;
      else if (isList) sb.append(spl[i]);
    }
    if (sb.length() > 0) return sb.toString();
    return null;
  }

  private static String formatKey(String key) {
    // Spaces and dollar signs become underscores in flattened keys: "a b$c" gives "a_b_c".
    return key.replace(" ", "_")
        .replace("$", "_");
  }

  private static void formatEntry(String key, Object value, List<Map.Entry<String, Object>> result) {
    // Null leaves are dropped, so a null nested value adds no entry.
    if (value == null) return;
    if (value instanceof Map) {
      final Map<String, Object> valueMap = (Map<String, Object>) value;
      final Set<String> keys = valueMap.keySet();
      // Nested maps are flattened with dot-joined keys. formatKey runs again on the full composed
      // key at the leaf, so every level is sanitised: {"a b": {"$c": 1}} gives "a_b._c" = 1. An
      // empty nested map adds nothing.
      keys.forEach(k -> formatEntry(formatKey(key) + "." + k, valueMap.get(k), result));
    } else {
      String formatKey = formatKey(key);
      result.add(new AbstractMap.SimpleEntry(formatKey, value));
    }
  }

  public static List<Map.Entry<String, Object>> formatEntry(final Map.Entry<String, Object> entry) {
    // Wraps the recursive helper so that one entry can expand into any number of flattened
    // entries, including none.
    final List<Map.Entry<String, Object>> result = Lists.newArrayList();
    formatEntry(entry.getKey(), entry.getValue(), result);
    return result;
  }

  public static boolean isSiteCollectionByServerRelative(String webApplicationUrl, String serverRelativeUrl, String siteCollectionUrl) {
    String currentWebApplicationUrl = webApplicationUrl;
    if (!currentWebApplicationUrl.endsWith("/")) currentWebApplicationUrl = currentWebApplicationUrl + "/";
    // Takes the leading character off serverRelativeUrl, which is expected to be '/', after making
    // sure the web application URL ends in '/'. A value shorter than 2 characters means the root.
    String parentSiteUrl = currentWebApplicationUrl + (serverRelativeUrl.length() < 2 ? "" : serverRelativeUrl.substring(1));
    if (siteCollectionUrl.endsWith("/") && !parentSiteUrl.endsWith("/")) parentSiteUrl = parentSiteUrl + "/";
    return parentSiteUrl.equals(siteCollectionUrl);
  }

  /**
   * Removes trailing slash from a siteUrl (if there is one)
   */
  public static String removeTrailingSlash(String siteUrl) {
    // A lone "/" is kept, and only one trailing slash is removed.
    if (siteUrl != null && siteUrl.endsWith("/") && siteUrl.length() > 1) {
      siteUrl = siteUrl.substring(0, siteUrl.length() - 1);
    }
    return siteUrl;
  }

  /**
   * Get List cache key
   */
  public static String formatListCache(String siteCollectionUrl, String siteUrl, String listGuid) {
    // Key shape is "collectionUrl;siteUrl:listGuid".
    return String.format("%s;%s:%s", siteCollectionUrl, siteUrl, listGuid);
  }

  /**
   * Parses the GUID out of the following format SPIncludedIdentityRole (bdf92c6f-2659-43c4-96ed-9e07881ff40e)
   *
   * @param guidString the string to parse for the GUID
   * @return a string with just the GUID
   */
  public static String parseGuid(String guidString) {
    if (guidString == null) return guidString;

    // Takes the text between the first '(' and the last ')'. Input missing either one is returned
    // unchanged.
    int start = guidString.indexOf('(');
    int end = guidString.lastIndexOf(')');

    if (start == -1 || end == -1) {
      return guidString;
    }

    return guidString.substring(start + 1, end);
  }

  public static String formatListObjectIdentity(String siteObjectIdentity, String listGuid) {
    return String.format("%s:list:%s", siteObjectIdentity, listGuid);
  }

  public static String encodeSharepointUrl(String sharepointUrl) {
    if (sharepointUrl == null) {
      return null;
    }
    int schemeIndex = sharepointUrl.indexOf("://");
    if (schemeIndex <= 0) {
      throw new IllegalArgumentException("Invalid SharePoint URL: " + sharepointUrl);
    }
    String scheme = sharepointUrl.substring(0, schemeIndex);
    String postfix = sharepointUrl.substring(schemeIndex + 3);
    postfix = StringUtils.replace(postfix, "%", "%25");
    postfix = StringUtils.replace(postfix, "&", "%26");
    postfix = StringUtils.replace(postfix, ":", "%3A");
    postfix = StringUtils.replace(postfix, ";", "%3B");
    postfix = StringUtils.replace(postfix, "@", "%40");
    postfix = StringUtils.replace(postfix, "<", "%3C");
    postfix = StringUtils.replace(postfix, ">", "%3E");
    postfix = StringUtils.replace(postfix, "=", "%3D");
    postfix = StringUtils.replace(postfix, "$", "%24");
    postfix = StringUtils.replace(postfix, "#", "%23");
    postfix = StringUtils.replace(postfix, "+", "%2B");
    postfix = StringUtils.replace(postfix, ",", "%2C");
    postfix = StringUtils.replace(postfix, "?", "%3F");
    postfix = StringUtils.replace(postfix, "[", "%5B");
    postfix = StringUtils.replace(postfix, "]", "%5D");
    postfix = StringUtils.replace(postfix, "{", "%7B");
    postfix = StringUtils.replace(postfix, "}", "%7D");
    return String.format("%s://%s", scheme, postfix);
  }

  /**
   * Returns the integer listItemId from the part of the id after the last underscore.
   * That part can be like 34.0 instead of just 34.
   *
   * @return integer version of id
   */
  public static int getListItemIdFromId(String nextItemId) {
    if (nextItemId == null) return -1;
    int lastUnderscore = nextItemId.lastIndexOf("_");
    if (lastUnderscore < 0) return -1;
    // The part after the last underscore is parsed as a double and truncated: "x_34.0" gives 34. A
    // non-numeric tail throws NumberFormatException.
    return (int) Double.parseDouble(nextItemId.substring(lastUnderscore + 1));
  }

  public static String normalize(String origFieldName) {
    // A space and a hyphen are literal in a regex, so replaceAll acts here as a plain replace.
    // "My-Field Name" gives "My_Field_Name".
    final String normalizedFieldName = origFieldName.replaceAll(" ", "_");
    return normalizedFieldName.replaceAll("-", "_");
  }

  public static Map<String, Object> getNormalizedMetadata(Map<String, Object> metadata) {
    if(metadata.containsKey("objectIdentity")) {
      // This writes into the caller's map, so the stripped objectIdentity stays visible to the
      // caller after the call.
      metadata.put("objectIdentity", removeGuidFromObjectIdentity((String) metadata.get("objectIdentity")));
    }
    final Map<String, Object> normalizedMetadata = new HashMap<>();
    for (Map.Entry<String, Object> metadataEntry : metadata.entrySet()) {
      Object fieldValue = metadataEntry.getValue();
      // Null and map-valued fields are skipped entirely. Nested maps are not indexed here.
      if (fieldValue == null || Map.class.isAssignableFrom(fieldValue.getClass())) {
        continue;
      }

      String fieldKey = normalize(metadataEntry.getKey());
      // Adds a type suffix when the value's type is known: a String "Title" becomes "Title_s".
      // Lists of lookup maps get no mapping, so their key stays as normalized.
      final Optional<String> newFieldKey = SharepointUtil.getFieldName(fieldKey, fieldValue);
      if (newFieldKey.isPresent()) {
        fieldKey = newFieldKey.get();
      }

      // The original key is tested, not the suffixed one. "Tags_SP.FieldLookupValue___Array"
      // becomes "Tags_SP.FieldLookupValue_LookupValues", holding each element's LookupValue. An
      // empty list adds nothing.
      if (metadataEntry.getKey().endsWith("_SP.FieldLookupValue___Array")) {
        final List<Map<String, Object>> fieldLookupVal = (List<Map<String, Object>>) metadataEntry.getValue();
        final List<Object> lookupValues = fieldLookupVal.stream().map(fieldLookup -> fieldLookup.get("LookupValue")).collect(
            Collectors.toList());

        if (!lookupValues.isEmpty()) {
          normalizedMetadata.put(fieldKey.replace("___Array", "_LookupValues"), lookupValues);
        }
      } else if (metadataEntry.getKey().endsWith("_SP.FieldUserValue___Array")) {
        final List<Map<String, Object>> fieldLookupVal = (List<Map<String, Object>>) metadataEntry.getValue();
        final List<Object> lookupValues = fieldLookupVal.stream().map(fieldLookup -> fieldLookup.get("LookupValue")).collect(
            Collectors.toList());

        if (!lookupValues.isEmpty()) {
          normalizedMetadata.put(fieldKey.replace("___Array", "_LookupValues"), lookupValues);
        }

        // The email list has one slot per user value, and a value without an "Email" key
        // contributes a null. It is added whenever the array is non-empty.
        final List<Object> emails = fieldLookupVal.stream().map(fieldLookup -> fieldLookup.get("Email")).collect(
            Collectors.toList());
        if (!emails.isEmpty()) {
          normalizedMetadata.put(fieldKey.replace("___Array", "_Emails"), emails);
        }
      } else {
        normalizedMetadata.put(fieldKey, fieldValue);
      }
    }
    normalizedMetadata.put("_lw_document_type_s", "contentDocument");

    // drop top-level id fields
    normalizedMetadata.remove("id");
    // String ids have already been renamed to "id_s" by getFieldName, so both forms are removed.
    normalizedMetadata.remove("id_s");

    return normalizedMetadata;
  }

  public static String roleAssignmentInheritGuid(String siteCollectionOi, String id) {
    // The id is underscore-delimited and its first token selects the source kind. For example,
    // "list-item_x_L_34.0" gives "L:34".
    String[] spl = StringUtils.split(id, "_");
    if ("web".equals(spl[0])) {
      String[] siteColSpl = siteCollectionOi.split(":");
      // Rebuilds a web identity from segments 0 and 2 of the site collection identity: "A:site:S"
      // with "web_x_W" gives "A:site:S:web:W".
      return siteColSpl[0] + ":site:" + siteColSpl[2] + ":web:" + spl[spl.length - 1];
    } else if ("list".equals(spl[0])) {
      return spl[spl.length - 1];
    } else if ("list-item".equals(spl[0])) {
      return spl[spl.length - 2] + ":" + (int) Double.parseDouble(spl[spl.length - 1]);
    } else if ("attachment".equals(spl[0])) {
      // Attachment ids carry the list GUID and the item id at token positions 5 and 6. The item id
      // is truncated to an int just like list items.
      return spl[5] + ":" + (int) Double.parseDouble(spl[6]);
    } else {
      logger.error("Cannot get the role assignment guid for id={}", id);
      return null;
    }
  }

  public static boolean isAclFetchingEnabled(SharepointConfig config) {
    return config.properties().fetchACLs();
  }

  /**
   * The principals every user of an all-access group holds: "all-users", and for everyone including external
   * users ("c:0(.s|true") also "guest-users|guests-only".
   */
  public static Collection<String> allAccessPrincipals(String loginName) {
    return SharepointConstants.EVERYONE_LOGIN_NAME.equalsIgnoreCase(loginName)
        ? Arrays.asList(SharepointConstants.ALL_USERS, SharepointConstants.GUEST_USERS)
        : Collections.singletonList(SharepointConstants.ALL_USERS);
  }

  /**
   * The ACLs of a document: the role assignment document of the object it takes its permissions from, or none when
   * ACLs are not fetched.
   */
  public static List<String> buildAcls(SharepointConfig config, PermissionsObject permissionsObject) {
    return isAclFetchingEnabled(config)
        ? Collections.singletonList(permissionsObject.aclPermission())
        : Collections.emptyList();
  }

  /**
   * Flags collected by getHints. MULTI is combined with a scalar type for array and collection
   * values, and the resulting set is the lookup key into TYPE_MAPPING.
   */
  enum Type {
    STRING,
    TEXT,
    DATETIME,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BOOLEAN,
    MULTI;
  }

  /**
   * Keys are looked up by set equality, so the HashSet built by getHints matches these EnumSet
   * keys. Combinations not listed, such as TEXT with MULTI or MULTI alone, have no suffix.
   */
  private static final ImmutableMap<Set<Type>, String> TYPE_MAPPING = ImmutableMap.<Set<Type>, String>builder()
      .put(EnumSet.of(Type.STRING), "%s_s")
      .put(EnumSet.of(Type.TEXT), "%s_txt")
      .put(EnumSet.of(Type.STRING, Type.MULTI), "%s_ss")
      .put(EnumSet.of(Type.DATETIME), "%s_dt")
      .put(EnumSet.of(Type.DATETIME, Type.MULTI), "%s_dts")
      .put(EnumSet.of(Type.INTEGER), "%s_i")
      .put(EnumSet.of(Type.INTEGER, Type.MULTI), "%s_is")
      .put(EnumSet.of(Type.LONG), "%s_l")
      .put(EnumSet.of(Type.LONG, Type.MULTI), "%s_ls")
      .put(EnumSet.of(Type.FLOAT), "%s_f")
      .put(EnumSet.of(Type.FLOAT, Type.MULTI), "%s_fs")
      .put(EnumSet.of(Type.DOUBLE), "%s_d")
      .put(EnumSet.of(Type.DOUBLE, Type.MULTI), "%s_ds")
      .put(EnumSet.of(Type.BOOLEAN), "%s_b")
      .put(EnumSet.of(Type.BOOLEAN, Type.MULTI), "%s_bs")
      .build();

  public static Optional<String> getFieldName(final String field, final Object value) {

    final Set<Type> hints = getHints(value);

    if (!TYPE_MAPPING.containsKey(hints)) {
      logger.debug("Could not deduce field type for field '{}' with class '{}' with value: {}",
          field, value == null ? "null" : value.getClass().getName(), value);
      return Optional.empty();
    }

    final String format = TYPE_MAPPING.get(hints);

    // Formatting with an empty name gives the bare suffix, such as "_i". A field that already ends
    // with it is kept, so "count_i" stays and "count" becomes "count_i".
    if (field.endsWith(String.format(format, ""))) {
      return Optional.of(field);
    }

    return Optional.of(String.format(format, field));
  }

  public static Set<Type> getHints(final Object value) {
    if (value == null) {
      return Collections.emptySet();
    }
    final Set<Type> types = new HashSet<>();
    // Primitive arrays are boxed into lists so that they share the collection rule. Other object
    // arrays give an empty set and so get no mapping.
    if (value.getClass().isArray()) {
      if (value instanceof short[]) {
        types.addAll(getCollectionHints(Shorts.asList((short[]) value)));
      } else if (value instanceof int[]) {
        types.addAll(getCollectionHints(Ints.asList((int[]) value)));
      } else if (value instanceof byte[]) {
        types.addAll(getCollectionHints(Bytes.asList((byte[]) value)));
      } else if (value instanceof char[]) {
        types.addAll(getCollectionHints(Chars.asList((char[]) value)));
      } else if (value instanceof long[]) {
        types.addAll(getCollectionHints(Longs.asList((long[]) value)));
      } else if (value instanceof double[]) {
        types.addAll(getCollectionHints(Doubles.asList((double[]) value)));
      } else if (value instanceof float[]) {
        types.addAll(getCollectionHints(Floats.asList((float[]) value)));
      } else if (value instanceof boolean[]) {
        types.addAll(getCollectionHints(Booleans.asList((boolean[]) value)));
      } else if (value instanceof String[]) {
        types.addAll(getCollectionHints(Arrays.asList((String[]) value)));
      } else {
        return Collections.emptySet();
      }
    } else if (value instanceof Collection<?>) {
      final Collection<?> collection = (Collection<?>) value;
      types.addAll(getCollectionHints(collection));
    } else {
      if (value instanceof Double) {
        types.add(Type.DOUBLE);
      } else if (value instanceof Float) {
        types.add(Type.FLOAT);
      } else if (value instanceof Long) {
        types.add(Type.LONG);
      } else if (value instanceof Integer) {
        types.add(Type.INTEGER);
      } else if (value instanceof Boolean) {
        types.add(Type.BOOLEAN);
      } else if (value instanceof String && value.toString().length() > STRING_MAX_LENGTH) {
        types.add(Type.TEXT);
      } else if (value instanceof String) {
        types.add(Type.STRING);
      } else if (value instanceof Date) {
        types.add(Type.DATETIME);
      } else if (!(value instanceof byte[])) {
        return Collections.emptySet();
      }
    }
    return types;
  }

  private static Set<Type> getCollectionHints(final Collection<?> values) {
    // Hints are based on distinct runtime classes. A uniform List of Integer gives {INTEGER,
    // MULTI} and so "_is". Mixed classes and empty collections fall back to {STRING, MULTI}, or
    // "_ss".
    final Set<Class> types = values.stream()
        .map(Object::getClass)
        .collect(Collectors.toSet());
    if (types.size() == 1) {
      // A uniform collection takes the hints of its first element. A String list whose first
      // element is over the limit becomes {TEXT, MULTI}, which is unmapped.
      final Set<Type> hints = new HashSet(getHints(Iterables.get(values, 0)));
      hints.add(Type.MULTI);
      return hints;
    }
    return new HashSet(Arrays.asList(Type.STRING, Type.MULTI));
  }

  public static String getOrigFieldName(String transformedField, final Object value) {

    final Set<Type> hints = getHints(value);

    if (!TYPE_MAPPING.containsKey(hints)) {
      logger.debug("Could not deduce field type for field '{}' with class '{}' with value: {}",
          transformedField, value == null ? "null" : value.getClass().getName(), value);
      return transformedField;
    }

    // Reverses getFieldName by cutting at the last underscore, but only when the value's type is
    // mappable: "title_s" gives "title".
    final int lastIndexOfUnderscore = transformedField.lastIndexOf("_");

    return lastIndexOfUnderscore > 0 ? transformedField.substring(0, lastIndexOfUnderscore) : transformedField;
  }

  public static OffsetDateTime getDateTimeFromChangeToken(String changeToken) {
    try {
      String[] tokenSplit = changeToken.split(";");
      // The fourth semicolon field holds the ticks, matching the token layout written by
      // formatChangeToken. Any parse or index failure gives null.
      long ticks = Long.parseLong(tokenSplit[3]);
      Date date = new Date((ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND);
      return date.toInstant().atOffset(ZoneOffset.UTC);
    } catch (Exception e) {
      return null;
    }
  }

  public static void generateInclusiveRegexesFromRestrictToSpecificItems(Set<String> inclusiveRegexs, WebApplicationConfig webApplicationConfig) {
    Set<String> restrictToSpecificItems = webApplicationConfig.restrictToSpecificItems();
    if(restrictToSpecificItems != null) {
      for (String nextUrl : restrictToSpecificItems) {
        if(!nextUrl.startsWith("http:") && !nextUrl.startsWith("https:")) {
          String webAppUrl = webApplicationConfig.webApplicationUrl();
          if(nextUrl.startsWith("/") && nextUrl.length() > 1) nextUrl = nextUrl.substring(1);
          if(webAppUrl.endsWith("/") && webAppUrl.length() > 1) webAppUrl = webAppUrl.substring(0, webAppUrl.length() - 1);
          nextUrl = webAppUrl + "/" + nextUrl;
        }
        if (nextUrl.endsWith("/") && nextUrl.length() > 1) {
          nextUrl = nextUrl.substring(0, nextUrl.length() - 1);
        }
        if (nextUrl.contains("/Forms/AllItems.aspx?newTargetListUrl=")
                || nextUrl.contains("/Forms/AllItems.aspx?RootFolder=")) {
          String query = nextUrl.split("\\?")[1];
          // Guava's key-value splitter throws IllegalArgumentException on a parameter without '='
          // or a repeated key, and that exception is not caught here.
          final Map<String, String> paramsMap = Splitter
                  .on('&')
                  .trimResults()
                  .withKeyValueSeparator('=')
                  .split(query);
          try {
            URL url = new URL(nextUrl);
            final String portStr = url.getPort() == -1 ? "" : ":" + url.getPort();

            String rootFolder = paramsMap.containsKey("id") ?
                    paramsMap.get("id") :
                    paramsMap.get("RootFolder");

            if (StringUtils.isNotBlank(rootFolder)) {
              // The folder parameter is URL-decoded twice and used as a server-relative path on
              // the same host and port, replacing the view URL.
              final String folder = URLDecoder.decode(rootFolder, StandardCharsets.UTF_8);
              nextUrl = getDecLink(url, portStr, URLDecoder.decode(folder, StandardCharsets.UTF_8));
            }
          } catch (MalformedURLException m) {
          }
        }

        // List view pages and any remaining query are stripped, so the entry points at the list or
        // folder itself.
        nextUrl = RegExUtils.removeFirst(nextUrl, "\\/Forms\\/AllItems\\.aspx.*");
        nextUrl = RegExUtils.removeFirst(nextUrl, "\\/SitePages\\/Home\\.aspx.*");
        nextUrl = RegExUtils.removeFirst(nextUrl, "\\/AllItems\\.aspx.*");
        nextUrl = RegExUtils.removeFirst(nextUrl, "\\/Forms\\/ByAuthor\\.aspx.*");
        if (nextUrl.contains("?")) {
          nextUrl = nextUrl.substring(0, nextUrl.indexOf("?"));
        }

        URL url;
        try {
          url = new URL(nextUrl);
        } catch (MalformedURLException m) {
          logger.error("Could not parse SharePoint restrict item URL {}", nextUrl, m);
          continue;
        }

        final String portStr = url.getPort() == -1 ? "" : ":" + url.getPort();
        final String path = url.getPath();

        // Each proper ancestor path, from the bare host up to the parent, gets an exact-match
        // regex with an optional trailing slash. This admits the ancestors themselves without
        // admitting their other children. "/sites/a/Docs" yields "", "/sites" and "/sites/a".
        for (int idx = path.indexOf('/'); idx != -1; idx = path.indexOf('/', idx + 1)) {
          final String link = escapeLink(getDecLink(url, portStr, path.substring(0, idx)));
          // add in (/?) for e.g. Shared%20Documents placed at end of the list
          inclusiveRegexs.add(link + "(/?)");
          // Space and %20 variants are added so that a URL matches whichever encoding it uses.
          inclusiveRegexs.add(StringUtils.replace(link, " ", "%20") + "(/?)");
          inclusiveRegexs.add(StringUtils.replace(link, "%20", " ") + "(/?)");
        }



        String decodedPath;
        try {
          // URLDecoder also turns '+' into a space, so "a+b" in the path decodes as "a b".
          decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
          logger.error("Could not decode SharePoint restrict item path {}", path, e);
          continue;
        }

        final String newLink = getDecLink(url, portStr, path);
        // The item itself gets both an exact match and a "/.*" match, so everything beneath it is
        // included. This is done in raw, decoded and %20 forms.
        inclusiveRegexs.add(escapeLink(newLink) + "(/?)");
        inclusiveRegexs.add(escapeLink(newLink) + "/.*");

        final String decLink = getDecLink(url, portStr, decodedPath);
        inclusiveRegexs.add(escapeLink(decLink) + "(/?)");
        inclusiveRegexs.add(escapeLink(decLink) + "/.*");

        final String linkWithPercent20s = StringUtils.replace(getDecLink(url, portStr, decodedPath), " ", "%20");
        inclusiveRegexs.add(escapeLink(linkWithPercent20s) + "(/?)");
        inclusiveRegexs.add(escapeLink(linkWithPercent20s) + "/.*");
      }
      logger.info("After exploding restrictToSpecificItems, {} exploded into inclusive regexes: {}", restrictToSpecificItems, inclusiveRegexs);
    }
  }

  private static String getDecLink(final URL url, final String portStr, final String decodedPath) {
    // Drops user info, query and fragment. The path is appended exactly as passed, whether encoded
    // or not.
    return url.getProtocol() + "://" + url.getHost() + portStr + decodedPath;
  }

  public static String escapeLink(final String link) {
    return link.replaceAll("([\\\\+*?\\[\\](){}|.^$])", "\\\\$1");
  }

  /**
   * 64 characters; randomId draws only from indices 0 to 61.
   */
  final static char[] alphabet = "ABCDEFGHIJKLMNPQRSTUVWXYZ0123456789Oabcdefghijklmnopqrstuvwxyz-_".toCharArray();

  /**
   * Generate a random ID using chars from the alphabet array.
   */
  public static String randomId() {
    final int length = 10;
    // A new SecureRandom is created on each call, and each of the 10 characters is drawn
    // independently.
    SecureRandom secureRandom = new SecureRandom();

    final StringBuilder sb = new StringBuilder(length);

    for (int i = 0; i < length; i++) {
      sb.append(alphabet[secureRandom.nextInt(62)]);
    }
    return sb.toString();
  }

  public static boolean isSharepointOnline(SharepointOnlineAuthConfig.Properties spoAuthProperties) {
    // Either an account or an app client id marks the config as SharePoint Online.
    return StringUtils.isNotBlank(spoAuthProperties.account()) || StringUtils.isNotBlank(spoAuthProperties.appAuthClientId());
  }

  /**
   * A change token "version;scope;guid;ticks;-1" for changes since the given time.
   */
  public static String formatChangeToken(int changeScope, String guid, OffsetDateTime since) {
    // Milliseconds are converted to ticks, so a time at the epoch gives
    // "1;scope;guid;621355968000000000;-1". getDateTimeFromChangeToken reads the ticks back from
    // the fourth field.
    return String.format("%d;%d;%s;%d;%d", 1, changeScope, guid, getUTCTicks(new Date(since.toInstant().toEpochMilli())), -1);
  }

  /**
   * The REST address of an attachment (.../Attachments/<itemId>/<fileName>) by list GUID and item id, which app-only
   * access can download.
   */
  public static String getAttachmentUrlForAppAuth(String siteUrl, String listGuid, String attachmentUrl) {
    String[] pathPart = StringUtils.split(attachmentUrl, '/');
    if (pathPart.length < 5) {
      throw new SharepointRuntimeException("Invalid sharepoint attachment url " + attachmentUrl);
    }
    // The query is dropped from the file name, and single quotes are doubled as OData string
    // literals require: "it's.txt?x=1" becomes "it''s.txt".
    String fileName = StringUtils.replace(StringUtils.substringBefore(pathPart[pathPart.length - 1], "?"), "'", "''");
    return String.format("%s/_api/web/lists(guid'%s')/items(%s)/AttachmentFiles('%s')/$value",
        siteUrl, listGuid, pathPart[pathPart.length - 2], fileName);
  }

}
