/*
 * Collects attribute names, filter templates and helpers for building Active Directory search
 * filters and converting SIDs. The DN-based builders run caller values through ldapEscape before
 * splicing them into a filter, while createSidFilter inserts the given strings as they are.
 * binarySidToStringSid turns the binary attribute into the S-prefixed text form.
 * getPrimaryGroupSid and createSearchFilterForPrimaryGroup replace the last sub-authority with a
 * primary group ID, working on the text form and the binary form respectively.
 */
package com.ixsadex.fusion.connector.ldapcomponent.util;

import java.time.format.DateTimeFormatter;
import java.util.Set;

public class LdapUtil {
  public static final String PARTITIONS_DN_FORMAT = "CN=Partitions,CN=Configuration,%s";
  public static final String PARTITIONS_DN_FOR_NETBIOS_FORMAT = "CN=%s,CN=Partitions,CN=Configuration,%s";
  public static final String OBJECT_SID_FORMAT = "(objectSid=%s)";
  public static final String OBJECT_CLASS_WILDCARD = "(objectClass=*)";
  public static final String OBJECT_CLASS_USER = "(objectClass=user)";

  public static final String NCNAME_FILTER_FORMAT = "(ncname=%s)";
  public static final String NCNAME_ATTRIBUTE = "ncname";

  public static final String NETBIOS_NAME_WILCARD = "(nETBIOSName=*)";
  public static final String NETBIOS_FROM_FQDN_FILTER_FORMAT = "(&(nETBIOSName=*)(dnsRoot=%s))";

  public static final String TOKEN_GROUPS = "TOKEN_GROUPS";
  public static final String IN_CHAIN = "IN_CHAIN";
  public static final String RECURSIVE = "RECURSIVE";
  public static final String PRIMARY_GROUP_ID = "primaryGroupID";

  public static final String OBJECT_SID_BINARY = "objectSid;binary";
  public static final String OBJECT_SID = "objectSid";
  public static final String TOKEN_GROUPS_BINARY = "tokenGroups;binary";
  public static final String MEMBER_OF = "memberOf";
  public static final String MEMBER = "member";
  public static final String SAM_ACCOUNT_NAME = "sAMAccountName";
  public static final String USER_PRINCIPAL_NAME = "userPrincipalName";
  public static final String DISTINGUISHED_NAME = "distinguishedName";
  public static final String NETBIOS_NAME = "nETBIOSName";
  public static final String WHEN_CREATED = "whenCreated";
  public static final String WHEN_CHANGED = "whenChanged";
  public static final String OBJECT_CLASS = "objectClass";
  public static final String OBJECT_CATEGORY = "objectCategory";

  public static final String PERSON = "person";
  public static final String USER = "User";
  public static final String GROUP = "Group";

  /**
   * Parses compact generalized time: a four-digit year through seconds, then an optional single
   * fractional digit, then a literal Z.
   */
  public static final DateTimeFormatter LDAP_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("uuuuMMddHHmmss[.S]'Z'");

  /**
   * Control OID of the Active Directory show-deleted server control.
   */
  public static final String LDAP_SERVER_SHOW_DELETED_OID = "1.2.840.113556.1.4.417";
  public static final String IS_DELETED = "isDeleted";
  public static final String LAST_KNOWN_PARENT = "lastKnownParent";

  public static final String CN = "cn";

  /**
   * Escape all special characters in an LDAP query to make it safe for use in requests.
   */
  public static String ldapEscape(String literal) {
    StringBuilder buffer = new StringBuilder(literal.length() * 2);
    for (int i = 0; i < literal.length(); i++) {
      char c = literal.charAt(i);
      // Special characters are written as a backslash followed by two hex digits
      if ("\\*()\0/".indexOf(c) == -1) {
        buffer.append(c);
      } else {
        String escape = (c < 16) ? "\\0" : "\\";
        buffer.append(escape).append(Integer.toHexString(c));
      }
    }
    return buffer.toString();
  }

  public static String createSidFilter(final Set<String> sids) {
    StringBuilder groupsSearchFilter = new StringBuilder();
    // Builds an OR of objectSid equality tests in the set's iteration order, e.g. {S-1-5-32-544}
    // gives (|(objectSid=S-1-5-32-544)). An empty set yields (|).
    groupsSearchFilter.append("(|");
    for (final String sid : sids) {
      groupsSearchFilter.append(String.format(OBJECT_SID_FORMAT, sid));
    }
    groupsSearchFilter.append(")");
    return groupsSearchFilter.toString();
  }

  public static String createSearchFilterForGroupsWithDN(String groupDn) {
    StringBuilder filter = new StringBuilder();
    filter.append("(&(objectClass=group)(distinguishedName=").append(ldapEscape(groupDn)).append("))");
    return filter.toString();
  }

  public static String createSearchFilterForUsersWithDN(String groupDn) {
    StringBuilder filter = new StringBuilder();
    // Matches user objects whose memberOf attribute holds the given DN.
    filter.append("(&(objectClass=user)(memberOf=").append(ldapEscape(groupDn)).append("))");
    return filter.toString();
  }

  public static String createSearchFilterForPrimaryGroup(byte[] sid, String primaryGroupId) {
    // Replace the last four bytes of the SID (the RID) with the primary group ID, little-endian
    final long primaryGroup = Long.parseLong(primaryGroupId);
    // This changes the caller's array in place. Example: ID 513 is 0x201, so the last four bytes
    // become 01 02 00 00. Long.parseLong throws NumberFormatException on non-numeric input.
    sid[sid.length - 1] = (byte) ((primaryGroup >> 24) & 0xFF);
    sid[sid.length - 2] = (byte) ((primaryGroup >> 16) & 0xFF);
    sid[sid.length - 3] = (byte) ((primaryGroup >> 8) & 0xFF);
    sid[sid.length - 4] = (byte) (primaryGroup & 0xFF);

    final StringBuilder primaryGroupSid = new StringBuilder();

    primaryGroupSid.append("(objectSid=");
    for (int i = 0; i < sid.length; i++) {
      final int unsignedByte = sid[i] & 0xFF;
      // Each byte becomes a backslash plus two hex digits, with values under 0x10 padded by a
      // zero; this is the filter syntax for matching binary attribute values.
      if (unsignedByte < 0x10) {
        primaryGroupSid.append("\\0");
      } else {
        primaryGroupSid.append("\\");
      }
      primaryGroupSid.append(Integer.toHexString(unsignedByte));
    }
    primaryGroupSid.append(")");
    return primaryGroupSid.toString();
  }

  public static String createSearchFilterForInChainQuery(String userDn) {
    // The matching rule OID makes the member test transitive in Active Directory, so the filter
    // finds groups that contain the user directly or through nested groups.
    return "(member:1.2.840.113556.1.4.1941:=" + ldapEscape(userDn) + ")";
  }

  /**
   * Escape the forward slashes in the DN
   */
  public static String escapeRemainingCharsFromDN(final String searchBase) {
    // This is a regex replacement, so the backslash must itself be escaped; CN=a/b becomes
    // CN=a\/b.
    return searchBase.replaceAll("/", "\\\\/");
  }

  public static String binarySidToStringSid(final byte[] SID) {

    // Add the 'S' as prefix
    String strSID = "S";

    // bytes[0] : the revision
    strSID = strSID + "-" + Long.toString(SID[0]);

    // the identifier authority, read from bytes[4..7]
    long i48Value = SID[4];
    for (int t = 0; t < 4; t++) {
      i48Value <<= 8;
      i48Value += SID[4 + t] & 0xFF;
    }
    strSID = strSID + "-" + Long.toString(i48Value);

    // the sub authorities count, bytes[1] with bytes[2] as high byte
    int count = SID[2];
    count <<= 8; // shift by 1 bytes
    count += SID[1] & 0xFF;

    // bytes[8..end] : the sub authorities (these are Integers - notice
    // the endian)
    for (int j = 0; j < count; j++) {
      // Each sub-authority is four little-endian bytes starting at offset 8. The loop reads the
      // highest byte at offset 11 first and then shifts in offsets 10, 9 and 8, so the hex bytes
      // 15 00 00 00 give 21.
      long iSubAuth = SID[11 + j * 4] & 0xFF;
      for (int k = 1; k < 4; k++) {
        iSubAuth <<= 8;
        iSubAuth += SID[11 - k + j * 4] & 0xFF;
      }
      strSID = strSID + "-" + Long.toString(iSubAuth);
    }
    return strSID;
  }

  public static String getPrimaryGroupSid(String sid, String rid) {
    // Replaces everything after the last hyphen, e.g. S-1-5-21-7-8-1105 with rid 513 becomes
    // S-1-5-21-7-8-513. A SID without a hyphen throws a RuntimeException.
    int i = sid.lastIndexOf("-");
    if (i != -1) {
      final StringBuilder groupSid = new StringBuilder(sid.substring(0, i + 1));
      groupSid.append(rid);
      return groupSid.toString();
    } else
      throw new RuntimeException("Illegal sid: " + sid);
  }
}
