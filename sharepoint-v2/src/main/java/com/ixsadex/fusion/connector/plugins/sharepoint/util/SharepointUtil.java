/*
 * Static helpers for SharePoint URLs, object identity strings, id keys, change tokens and item
 * metadata. URL helpers parse with URL, rebuild with the multi-argument URI constructor, and
 * return null when parsing fails. Object identity readers drop everything up to the first "|",
 * split the rest on ":" and take the token after a marker such as "site", "web" or "list".
 * formatEntry flattens nested maps into dotted keys.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.util;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointUtil {
  private static final Logger logger = LoggerFactory.getLogger(SharepointUtil.class);

  // Ticks from DateTime.MinValue to epoch
  private static final long TICKS_AT_EPOCH = 621355968000000000L;

  // There are 10,000 ticks per millisecond
  private static final long TICKS_PER_MILLISECOND = 10000;

  /*
   * Matches URLs starting with "http://"
   */
  private static Pattern badSharepointOnlineUrlRegex = Pattern.compile("http://.*");

  /**
   * Sharepoint online web application urls should not start with http://
   */
  public static boolean isBadSharepointOnline(String webAppUrl) {
    String url = getWebApplicationUrl(webAppUrl);
    return url != null && badSharepointOnlineUrlRegex.matcher(url).matches();
  }

  public static boolean isSharepointOnline(SharepointOnlineAuthConfig.Properties spoAuthProperties) {
    // Either a non-blank account or a non-blank app client id marks the config as SharePoint
    // Online.
    return StringUtils.isNotBlank(spoAuthProperties.account()) || StringUtils.isNotBlank(spoAuthProperties.appAuthClientId());
  }

  public static String getWebApplicationUrl(String urlStr) {
    try {

      URL url;

      url = new URL(urlStr);

      URI sharePointUri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
          url.getQuery(), url.getRef());

      return sharePointUri.getScheme() + "://" + sharePointUri.getHost() + ((sharePointUri.getPort() != -1) ? (":" + sharePointUri.getPort()) : "");
    } catch (URISyntaxException | MalformedURLException e) {
      logger.warn(String.format("URL %s is not valid. %s", urlStr, e.getMessage()));
      return null;
    }
  }

  /*
   * Returns the host of the web application url, without a leading "www." and with
   * any sharepoint.com host reduced to "sharepoint.com".
   * For example, turn "https://www.portal.example" into "portal.example"
   */
  public static String getWebApplicationDomain(String sharepointUrl) throws URISyntaxException {
    String webAppUri = getWebApplicationUrl(sharepointUrl);
    URI uri = new URI(webAppUri);
    String webappDomain = uri.getHost();

    webappDomain = webappDomain.startsWith("www.") ? webappDomain.substring(4) : webappDomain;
    webappDomain = webappDomain.endsWith("sharepoint.com") ? "sharepoint.com" : webappDomain;
    return webappDomain;
  }

  public static String removeWebApplicationUrl(String urlStr) {
    try {

      URL url;

      url = new URL(urlStr);

      URI sharePointUri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
          url.getQuery(), url.getRef());

      return sharePointUri.getPath();
    } catch (URISyntaxException | MalformedURLException e) {
      return null;
    }
  }

  public static String formatLoginName(String loginName) {
    // Keeps the text after the last "|" and upper-cases it, e.g. "a|b|user" gives "USER"; with no
    // "|" or a trailing "|" the whole name is upper-cased.
    int gateIdx = loginName.lastIndexOf("|");
    return StringUtils.upperCase(gateIdx >= 0 && gateIdx < (loginName.length() - 1) ?
        loginName.substring(gateIdx + 1) : loginName);
  }

  /*
   * Given the sharepoint online web application url, return the equivalent
   * admin url.
   * For example, turn "https://tenant.sharepoint.com" into "https://tenant-admin.sharepoint.com"
   */
  public static String getSharepointOnlineAdminUrl(String sharePointOnlineWebApplicationUrl) {
    try {
      URI sharePointUri = new URI(sharePointOnlineWebApplicationUrl);
      // Only the first host label is used, so any path is dropped and the result is always https.
      String tenantName = sharePointUri.getHost().split("\\.")[0];
      return "https://" + tenantName + "-admin.sharepoint.com";
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /**
   * For site collection security groups, return the id number
   *
   * @param objectIdentity object identity
   * @return id associated to object identity
   */
  public static long getSharepointGroupIdFromObjectIdentity(String objectIdentity) {
    // StringUtils.split drops empty tokens, so "s:g:12" and "s:g::12" both give 12. An empty
    // identity throws RuntimeException, and a non-numeric last token throws NumberFormatException.
    String[] spl = StringUtils.split(objectIdentity, ":");
    if (spl.length == 0) {
      throw new RuntimeException("Invalid object identity " + objectIdentity);
    }

    return Long.parseLong(spl[spl.length - 1]);
  }

  /*
   * The object guid for a site collection security group.
   */
  public static String formatSharepointGroupObjectGuid(String siteCollectionObjectIdentity, long groupId) {
    // Produces "identity:id", whose last token getSharepointGroupIdFromObjectIdentity reads back,
    // e.g. ("s", 7) gives "s:7".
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
    if (loginName.toUpperCase().startsWith("SHAREPOINT")) {
      return loginName;
    }
    String[] split = loginName.split("\\\\");
    return split.length > 1 ? split[1] : loginName;
  }

  /**
   * Construct ticks from Date's epoch (midnight, January 1, 1970 Greenwich Mean Time.)
   * To get 'ticks' as Sharepoint uses, you have to add TICKS_AT_EPOCH
   * Note: it is possible to 'overflow' a long from too-distant dates. This method could benefit from BigInt
   */
  public static long getUTCTicks(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    // Calendar only carries the Date, and getTimeInMillis equals its epoch milliseconds, so the
    // default time zone does not change the result; 1 ms after the epoch gives TICKS_AT_EPOCH +
    // 10000.
    return calendar.getTimeInMillis() * TICKS_PER_MILLISECOND + TICKS_AT_EPOCH;
  }

  /**
   * Form the changeToken by yourself.
   */
  public static String formatChangeToken(int changeScope, String guid, OffsetDateTime since) {
    int versionNumber = 1;
    int versionNumberSinceOldEpoch = -1;
    // Produces "1;scope;guid;ticks;-1", e.g. scope 2 and guid g give "1;2;g;<ticks>;-1". since is
    // reduced to its instant in whole milliseconds, so its offset does not affect the ticks.
    return String.format("%d;%d;%s;%d;%d", versionNumber, changeScope, guid, getUTCTicks(new Date(since.toInstant().toEpochMilli())), versionNumberSinceOldEpoch);
  }

  //site-admin
  public static String formatSiteAdminId(String siteCollectionObjectIdentity) {
    return String.format("sa-%s", removeGuidFromObjectIdentity(siteCollectionObjectIdentity));
  }

  public static void fixListItemMetadata(Map<String, Object> itemMetadata) {
    // The three values are removed and put back under keys with the trailing "_s" or "_ss" cut
    // off, e.g. "_lw_sharepoint_oi_s" becomes "_lw_sharepoint_oi"; an absent key still yields the
    // new key with a null value.
    String objectGuid = (String) itemMetadata.remove("_lw_sharepoint_oi_s");
    String listGuid = (String) itemMetadata.remove("_lw_sharepoint_list_guid_s");
    List<String> parentSiteObjectIdentities = (List<String>) itemMetadata.remove("_lw_sharepoint_site_oi_ss");


    itemMetadata.put("_lw_sharepoint_oi_s".substring(0,
        "_lw_sharepoint_oi_s".length() - "_s".length()), objectGuid);
    itemMetadata.put("_lw_sharepoint_list_guid_s".substring(0,
        "_lw_sharepoint_list_guid_s".length() - "_s".length()), listGuid);
    itemMetadata.put("_lw_sharepoint_site_oi_ss".substring(0,
        "_lw_sharepoint_site_oi_ss".length() - "_ss".length()), parentSiteObjectIdentities);
  }

  /**
   * If this group has all accessed users.
   *
   * @param groupName group name
   * @return true if group has all access users.
   */
  public static boolean isGroupWithAllAccessUsers(String groupName) {
    // True for either exact name, compared ignoring case, or for any name with the given prefix; a
    // null name gives false.
    return "c:0(.s|true".equalsIgnoreCase(groupName) ||
        "NT Authority\\Authenticated Users".equalsIgnoreCase(groupName) ||
        StringUtils.startsWithIgnoreCase(groupName, "c:0-.f|rolemanager|spo-grid-all-users");
  }

  public static String formatListItemObjectGUID(String listGuid, long itemId) {
    return String.format("%s:%d", listGuid, itemId);
  }

  /**
   * List id is in the form of webapp-url+list-url,
   * for example: "https://portal.example/portalsite/Lists/RefArch2/AllItems.aspx"
   */
  public static String formatListId(String siteUrl, String serverRelativeUrl) {
    return String.format("%s%s", getWebApplicationUrl(siteUrl), serverRelativeUrl);
  }

  public static String removeGuidFromObjectIdentity(String objectIdentity) {
    if (objectIdentity == null) {
      return null;
    }

    // Keeps the text after the first "|", or the whole identity when there is none; null gives
    // null.
    return StringUtils.containsIgnoreCase(objectIdentity, "|") ? objectIdentity.substring(objectIdentity.indexOf("|") + 1) : objectIdentity;
  }

  public static String getSiteGuidFromObjectIdentity(String objectIdentity) {
    // For "g|site:S1:web:W1:list:L1:item:5" the site, web and list readers return "S1", "W1" and
    // "L1"; a marker that is missing or comes last gives null.
    String[] spl = StringUtils.split(removeGuidFromObjectIdentity(objectIdentity), ":");
    for (int i = 0; i < spl.length; i++) {
      if ("site".equals(spl[i]) && (i + 1) < spl.length)
        return spl[i + 1];
    }

    return null;
  }

  public static String getWebGuidFromObjectIdentity(String objectIdentity) {
    String[] spl = StringUtils.split(removeGuidFromObjectIdentity(objectIdentity), ":");
    for (int i = 0; i < spl.length; i++) {
      if ("web".equals(spl[i]) && (i + 1) < spl.length)
        return spl[i + 1];
    }

    return null;
  }

  public static String getListObjectIdentityFromListItemObjectIdentity(String objectIdentity) {
    String objWithoutPipe = removeGuidFromObjectIdentity(objectIdentity);
    // Cuts at the last ":item", so "g|list:L1:item:5" gives "list:L1"; an identity without ":item"
    // makes substring throw StringIndexOutOfBoundsException.
    return objWithoutPipe.substring(0, objWithoutPipe.lastIndexOf(":item"));
  }

  public static String getListGuidFromObjectIdentity(String objectIdentity) {
    String[] spl = StringUtils.split(removeGuidFromObjectIdentity(objectIdentity), ":");
    for (int i = 0; i < spl.length; i++) {
      if ("list".equals(spl[i]) && (i + 1) < spl.length)
        return spl[i + 1];
    }

    return null;
  }

  public static String getListItemGuidFromObjectIdentity(String objectIdentity) {
    StringBuilder sb = new StringBuilder();
    String[] spl = StringUtils.split(removeGuidFromObjectIdentity(objectIdentity), ":");
    boolean isList = false;
    // Every token after the first "list" marker is appended with no separator, so
    // "site:S:list:L1:item:5" gives "L1item5"; a later "list" that has a following token is
    // skipped rather than appended.
    for (int i = 0; i < spl.length; i++) {
      if ("list".equals(spl[i]) && (i + 1) < spl.length) {
        // list
        isList = true;
      } else if (isList){
        // Only the string after 'list:'
        sb.append(spl[i]);
      }
    }

    if (sb.length() > 0) {
      return sb.toString();
    }

    return null;
  }

  private static String formatKey(String key) {
    return key.replace(" ", "_").replace("$", "_");
  }

  private static void formatEntry(String key, Object value, List<Map.Entry<String, Object>> result) {

    if (value == null) return;

    // Nested maps recurse with the key "parent.child", and formatKey runs again on the combined
    // key at each level. So {"a b": {"c$d": 1}} yields "a_b.c_d" = 1, and null values at any depth
    // are dropped.
    if (value instanceof Map) {
      Map<String, Object> valueMap = (Map<String, Object>) value;
      Set<String> keys = valueMap.keySet();
      keys.forEach(k -> formatEntry(formatKey(key) + "." + k, valueMap.get(k), result));
    } else {
      String formatKey = formatKey(key);
      result.add(new AbstractMap.SimpleEntry<>(formatKey, value));
    }
  }

  public static List<Map.Entry<String, Object>> formatEntry(Map.Entry<String, Object> entry) {
    List<Map.Entry<String, Object>> result = Lists.newArrayList();
    formatEntry(entry.getKey(), entry.getValue(), result);
    return result;
  }

  public static boolean isSiteCollectionByServerRelative(String webApplicationUrl, String serverRelativeUrl, String siteCollectionUrl) {
    String currentWebApplicationUrl = webApplicationUrl;

    if (!currentWebApplicationUrl.endsWith("/")) {
      currentWebApplicationUrl = currentWebApplicationUrl + "/";
    }

    final String parentSiteUrl = currentWebApplicationUrl + (serverRelativeUrl.length() < 2 ? "" : serverRelativeUrl.substring(1));

    String a;
    String b;

    // Only a missing slash on the parent side is made up; a parent URL ending in "/" against a
    // collection URL without one compares unequal.
    if (siteCollectionUrl.endsWith("/") && !parentSiteUrl.endsWith("/")) {
      a = parentSiteUrl + "/";
      b = siteCollectionUrl;
    } else {
      a = parentSiteUrl;
      b = siteCollectionUrl;
    }

    if (a.equals(b)) {
      return true;
    } else {
      return false;
    }
  }

  public static String removeTrailingSlash(String siteUrl) {
    if (siteUrl.endsWith("/")) {
      siteUrl = siteUrl.substring(0, siteUrl.length() - 1);
    }
    return siteUrl;
  }

  /**
   * Lists per site collection.  The listGuid itself isn't unique to a list, but the combination of siteUrl and listGUid are.
   * Hence the strange id string.
   */
  public static String formatListCache(String siteCollectionUrl, String siteUrl, String listGuid) {
    return String.format("%s;%s:%s", siteCollectionUrl, siteUrl, listGuid);
  }

  public static String parseGuid(String guidString) {
    if (guidString == null) return guidString;
    // Returns the text between the first "(" and the last ")", e.g. "Guid(ab-12)" gives "ab-12";
    // input missing either bracket comes back unchanged.
    int start = guidString.indexOf('(');
    int end = guidString.lastIndexOf(')');
    if (start == -1 || end == -1) {
      return guidString;
    }

    return guidString.substring(start + 1, end);
  }
}
