/*
 * Reads users, groups, group memberships, SIDs and domain-name mappings from an LDAP directory
 * that uses Active Directory attribute names, through the UnboundID SDK, and either returns the
 * results or hands them to caller-supplied consumers. open() must run first: it connects and binds
 * one connection and builds a pool from it, and most queries then go through search(), which
 * borrows and returns a pooled connection. Domain lookups (NetBIOS name, domain DN, DNS name)
 * query the Partitions container under the configuration naming context and are cached per
 * instance. The group-read mode chosen in the constructor decides how a user's groups are
 * expanded: through tokenGroups, an in-chain filter, or a recursive memberOf walk. Paged searches
 * either loop over resume cookies internally or return the cookie to the caller for the next call.
 */
package com.ixsadex.fusion.connector.ldapcomponent.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.ldapcomponent.LdapChange;
import com.ixsadex.fusion.connector.ldapcomponent.LdapChangeType;
import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.ldapcomponent.LdapObject;
import com.ixsadex.fusion.connector.ldapcomponent.LdapObjectIdentifier;
import com.ixsadex.fusion.connector.ldapcomponent.config.LDAPConfig;
import com.ixsadex.fusion.connector.ldapcomponent.util.LdapUtil;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnboundidLdapComponent implements LdapComponent {
  private static final Logger logger = LoggerFactory.getLogger(UnboundidLdapComponent.class);

  /**
   * A list of attributes to fetch about a user.
   */
  public static final HashSet<String> USER_ATTRIBUTES_TO_FETCH = Sets.newHashSet(
      "userPrincipalName",
      "sAMAccountName",
      "whenChanged",
      "memberOf",
      "objectSid"
  );

  /**
   * A list of attributes to fetch about a group.
   */
  public static final HashSet<String> GROUP_ATTRIBUTES_TO_FETCH = Sets.newHashSet(
      "distinguishedName",
      "sAMAccountName",
      "memberOf",
      "member",
      "whenChanged",
      "objectSid"
  );

  /**
   * Stays null until open() succeeds; close() checks for that, but search() and the pool branches
   * of the domain lookups dereference it directly, so calling them before open() fails with a
   * NullPointerException.
   */
  private LDAPConnectionPool ldapConnectionPool;

  /**
   * Supplies new, unconnected connections: open() turns one into the pool's seed, and the
   * global-catalog branches and getDomainsImpl each take their own and close it with
   * try-with-resources.
   */
  private final Provider<LDAPConnection> ldapConnectionProvider;

  /**
   * Taken from activeDirectoryLdapSettings() once at construction, so configuration changes made
   * later are not seen by this instance.
   */
  private LDAPConfig.Properties ldapProperties;

  /**
   * The three caches are keyed by the exact input string and hold at most 10000 entries each. A
   * failed directory lookup stores "" as its value, so later calls for the same key return ""
   * without querying again.
   */
  private Cache<String, String> domainNetbiosToDNCache = CacheBuilder.newBuilder().maximumSize(10000).build();
  private Cache<String, String> domainDNToNetbiosCache = CacheBuilder.newBuilder().maximumSize(10000).build();
  private Cache<String, String> domainFQDNToNetbiosCache = CacheBuilder.newBuilder().maximumSize(10000).build();

  /**
   * getDomainsImpl runs at most once, on the first get(). If it throws, the error is logged and
   * null is memoized instead of a map, so later calls do not retry and every reader must handle
   * null.
   */
  private Supplier<SortedMap<String, String>> domainSupplier = Suppliers.memoize(() -> {
    try {
      return getDomainsImpl();
    } catch (Exception e) {
      logger.error("Criticial error - could not get domains for ldap instance.", e);
      return null;
    }

  } );

  /**
   * At most one of the three flags is true. The comparisons use case-sensitive equals, so any
   * other value of ldapReadGroupType leaves all three false, and retrieveGroupsForUser then
   * delivers no groups.
   */
  private boolean isTokenGroups;
  private boolean isRecursive;
  private boolean isInChain;

  @Inject
  public UnboundidLdapComponent(LDAPConfig ldapConfig, Provider<LDAPConnection> ldapConnectionProvider) {
    this.ldapConnectionProvider = ldapConnectionProvider;
    this.ldapProperties = ldapConfig.activeDirectoryLdapSettings();
    this.isTokenGroups = ldapProperties.ldapReadGroupType().equals("TOKEN_GROUPS");
    this.isRecursive = ldapProperties.ldapReadGroupType().equals("RECURSIVE");
    this.isInChain = ldapProperties.ldapReadGroupType().equals("IN_CHAIN");
  }

  @Override
  public void open() throws Exception {
    // The seed connection is opened with useGlobalCatalogIfEnabled=true, so the pool uses the
    // global catalog port when that option is enabled. If connecting or binding fails, the
    // connection is closed before the exception is rethrown so it does not leak, and no pool is
    // created.
    LDAPConnection ldapConnection = ldapConnectionProvider.get();
    try {
      openLdapConnection(ldapConnection, true);
    } catch (LDAPException e) {
      ldapConnection.close();
      throw e;
    }
    // The pool is built only from a connection that is already bound, and it uses that connection
    // as the template for any additional connections, up to the configured initial and maximum
    // sizes.
    ldapConnectionPool = new LDAPConnectionPool(
        ldapConnection,
        ldapProperties.connectionPoolInitial(),
        ldapProperties.connectionPoolMax());
  }

  @Override
  public void close() {
    // Guards against close() without a successful open(). Cache cleanUp() only performs pending
    // maintenance and does not invalidate entries, so cached domain mappings remain available if
    // the instance is opened again.
    if (ldapConnectionPool != null) {
      ldapConnectionPool.close();
    }

    domainNetbiosToDNCache.cleanUp();
    domainDNToNetbiosCache.cleanUp();
    domainFQDNToNetbiosCache.cleanUp();
  }


  /**
   * Resolves a NetBIOS domain name to its naming-context DN: on a cache miss it reads ncname from
   * the entry CN=<netbiosDomain>,CN=Partitions,CN=Configuration,<baseDn>. For example, "CORP"
   * could yield "DC=corp,DC=example,DC=com". The value is stored first and then read back from the
   * cache.
   */
  @Override
  public String getDnFromNetbiosDomain(String netbiosDomain) throws Exception {
    String dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
    if (dn == null) {
      // With the global catalog enabled, pooled connections point at the global catalog port, so
      // this lookup opens a separate connection on the regular LDAP port (openLdapConnection with
      // false) and closes it when done.
      if (ldapProperties.useGlobalCatalog()) {
        try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
          openLdapConnection(mainLdapConnection, false);
          domainNetbiosToDNCache.put(netbiosDomain, queryLDAPForDomainDN(netbiosDomain, mainLdapConnection));
        }
      } else {
        // Without the global catalog, a pooled connection is used, and the finally block returns
        // it even if the query throws.
        LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
        try {
          domainNetbiosToDNCache.put(netbiosDomain, queryLDAPForDomainDN(netbiosDomain, ldapConnection));
        } finally {
          ldapConnectionPool.releaseConnection(ldapConnection);
        }
      }
      dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
      logger.debug("Fetched and cached DN={} of netbiosDomain={}", dn, netbiosDomain);
    }
    return dn;
  }


  /**
   * Reverse of getDnFromNetbiosDomain: an ncname equality search under the Partitions container
   * returns nETBIOSName. It uses the same cache-then-query flow and the same global catalog or
   * pool choice, and a miss caches "".
   */
  @Override
  public String getNetbiosDomainFromDomainDn(String dn) throws Exception {
    String netbiosDomain = domainDNToNetbiosCache.getIfPresent(dn);
    if (netbiosDomain == null) {
      if (ldapProperties.useGlobalCatalog()) {
        try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
          openLdapConnection(mainLdapConnection, false);
          domainDNToNetbiosCache.put(dn, queryLDAPForNetbiosNameFromDN(dn, mainLdapConnection));
        }
      } else {
        LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
        try {
          domainDNToNetbiosCache.put(dn, queryLDAPForNetbiosNameFromDN(dn, ldapConnection));
        } finally {
          ldapConnectionPool.releaseConnection(ldapConnection);
        }
      }
      netbiosDomain = domainDNToNetbiosCache.getIfPresent(dn);
      logger.debug("Fetched and cached netbiosDomain={} of DN={}", netbiosDomain, dn);
    }
    return netbiosDomain;
  }

  /**
   * Maps a DNS domain name such as "corp.example.com" to its NetBIOS name by matching dnsRoot in
   * the Partitions container. It uses the same caching and connection rules as the two lookups
   * above.
   */
  @Override
  public String getNetbiosDomainFromFqdn(String fqdn) throws Exception {
    String netbiosDomain = domainFQDNToNetbiosCache.getIfPresent(fqdn);
    if (netbiosDomain == null) {
      if (ldapProperties.useGlobalCatalog()) {
        try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
          openLdapConnection(mainLdapConnection, false);
          domainFQDNToNetbiosCache.put(fqdn, queryLDAPForNetbiosNameFromFqdn(fqdn, mainLdapConnection));
        }
      } else {
        LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
        try {
          domainFQDNToNetbiosCache.put(fqdn, queryLDAPForNetbiosNameFromFqdn(fqdn, ldapConnection));
        } finally {
          ldapConnectionPool.releaseConnection(ldapConnection);
        }
      }
      netbiosDomain = domainFQDNToNetbiosCache.getIfPresent(fqdn);
      logger.debug("Fetched and cached netbiosDomain={} of FQDN={}", netbiosDomain, fqdn);
    }
    return netbiosDomain;
  }

  /**
   * Collects a user's groups and passes each one to groupConsumer as an identifier. The user must
   * be given as netbiosDomain plus samAccountName in every mode, because getUserDnAndPrimaryGroups
   * throws otherwise. The set of direct groups it returns is used only in recursive mode.
   */
  @Override
  public void retrieveGroupsForUser(LdapObjectIdentifier userObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    StringBuilder userDnUnEscaped = new StringBuilder();
    // The StringBuilder works as an output parameter: getUserDnAndPrimaryGroups appends the user's
    // DN, unescaped, while returning the direct group set.
    Set<String> dnGroups = getUserDnAndPrimaryGroups(userObjectIdentifier, userDnUnEscaped);
    // The DN is escaped before use because it becomes a search base in token-groups mode and part
    // of a filter in in-chain mode.
    String userDn = LdapUtil.escapeRemainingCharsFromDN(userDnUnEscaped.toString());
    if(isTokenGroups) {
      if(StringUtils.isNotBlank(userDn)) {
        retrieveGroupsUsingTokenGroups(userDn, groupConsumer);
      }
    } else if (isInChain) {
      if(StringUtils.isNotBlank(userDn)) {
        getGroupsUsingInChainQuery(userDn, groupConsumer);
      }
    } else if (isRecursive) {
      // One set is shared across all walks, so a group reachable through several direct groups is
      // searched only once, and all DNs are then resolved in a single OR search.
      Set<String> resultGroupsDns = Sets.newHashSet();
      for (String groupName : dnGroups) {
        getAllParentGroups(groupName, resultGroupsDns);
      }
      resolveGroupsFromDNs(resultGroupsDns, groupConsumer);
    }
  }

  /**
   * Searches the domain found from the identifier's NetBIOS name. It first matches sAMAccountName
   * and, if nothing matches, retries with cn set to the same value; when several entries match,
   * the first returned wins. A domain lookup that cached "" leaves the search base empty.
   */
  @Override
  public String getDnBySamAccountName(LdapObjectIdentifier objectIdentifier) throws Exception {
    String domainDn = getDnFromNetbiosDomain(objectIdentifier.getNetbiosDomain());
    Filter samFilter = Filter.createEqualityFilter("sAMAccountName", objectIdentifier.getSamAccountName());
    SearchResult searchResult =
        search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "distinguishedName"));
    if (searchResult.getEntryCount() <= 0) {
      samFilter = Filter.createEqualityFilter("cn", objectIdentifier.getSamAccountName());
      searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "distinguishedName"));
      if (searchResult.getEntryCount() <= 0) {
        throw new Exception("Could not find DN from {} " + objectIdentifier);
      }
    }
    return searchResult.getSearchEntries().get(0).getAttributeValue("distinguishedName");
  }

  /**
   * Finds the entry whose distinguishedName equals the identifier's DN under domainDn, and returns
   * its sAMAccountName through the helper below. No match throws.
   */
  @Override
  public String getSamAccountNameByDn(
      String domainDn,
      LdapObjectIdentifier objectIdentifier
  ) throws Exception {
    Filter samFilter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
    SearchResult searchResult = search(domainDn, samFilter);
    if (searchResult.getEntryCount() <= 0)
      throw new Exception("Could not find samAccountName from DN " + objectIdentifier.getDn());

    return searchResult.getSearchEntries().get(0).getAttributeValue("sAMAccountName");
  }

  /**
   * Fixes the scope to SUB and requests only sAMAccountName, so callers can read just that
   * attribute from the result.
   */
  private SearchResult search(String domainDn, Filter samFilter) throws Exception {
      return search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "sAMAccountName"));
  }

  /**
   * Prefers an explicit DN. Otherwise both NetBIOS domain and sAMAccountName must be non-blank,
   * which means a lookup by sAMAccountName (or cn). With neither, it throws an unchecked
   * exception.
   */
  private String resolveGroupDnByObjectIdentifier(LdapObjectIdentifier groupObjectIdentifier) throws Exception {
    if (StringUtils.isNotBlank(groupObjectIdentifier.getDn())) {
      return groupObjectIdentifier.getDn();
    } else if (StringUtils.isNotBlank(groupObjectIdentifier.getNetbiosDomain()) && StringUtils.isNotBlank(groupObjectIdentifier.getSamAccountName())) {
      return getDnBySamAccountName(groupObjectIdentifier);
    } else {
      throw new RuntimeException("Must supply either the group [DN] or the group's {netbiosDomain, samAccountName}.");
    }
  }

  /**
   * Reports only the group's direct parents, taken from the memberOf values of entries matching
   * the DN filter; it does not walk further up like getAllParentGroups.
   */
  @Override
  public void retrieveGroupsForLdapGroup(LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    String groupDn = resolveGroupDnByObjectIdentifier(groupObjectIdentifier);
    for (String nestedGroupDn : getGroupsOfGroupUsingMemberOf(groupDn)) {
      groupConsumer.accept(LdapObjectIdentifier.createFromDn(nestedGroupDn));
    }
  }

  /**
   * Reads the member attribute of the first entry matching the group DN and reports each value as
   * a DN-only identifier, whatever kind of object it names. No matching entry, or an entry without
   * member, means the consumer is never called.
   */
  @Override
  public void retrieveMembersForLdapGroup(LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    String groupDn = resolveGroupDnByObjectIdentifier(groupObjectIdentifier);
    SearchResult searchResult =
        search(new SearchRequest(
            ldapProperties.baseDn(),
            SearchScope.SUB,
            LdapUtil.createSearchFilterForGroupsWithDN(groupDn),
            "member"));

    if (searchResult.getSearchEntries().isEmpty()) {
      return;
    }

    Stream.of(Optional.ofNullable(searchResult.getSearchEntries().get(0).getAttributeValues("member")).orElse(new String[0]))
        .map(g -> LdapObjectIdentifier.createFromDn(g))
        .forEach(groupConsumer);
  }

  /**
   * The netbiosDomain argument, not the group's own domain, is stamped on every user identifier
   * reported.
   */
  @Override
  public void retrieveUsersForLdapGroup(String netbiosDomain, LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> userConsumer) throws Exception {
    String groupDn;

    // Either the group Dn is known, in which case we can use it directly,
    // or we need the group's sAMAccountName.
    if (StringUtils.isNotBlank(groupObjectIdentifier.getDn())) {
      groupDn = groupObjectIdentifier.getDn();
    } else if (StringUtils.isNotBlank(groupObjectIdentifier.getSamAccountName())) {
      // Only sAMAccountName is checked here, but getDnBySamAccountName also resolves the
      // identifier's NetBIOS domain to find the search base.
      groupDn = getDnBySamAccountName(groupObjectIdentifier);
    } else {
      throw new RuntimeException("In order to call retrieveUsersForLdapGroup, must supply either the group [DN] or the group's {netbiosDomain, samAccountName}.");
    }

    // User names come from the sAMAccountName values of entries matched by the filter LdapUtil
    // builds from the group DN; the set removes duplicate names.
    for (String userSamAccountName : getUsersOfGroupUsingSamAccountName(groupDn)) {
      userConsumer.accept(LdapObjectIdentifier.createFromDomainSam(netbiosDomain, userSamAccountName));
    }

  }

  /**
   * Returns the user's own SID, the SID of the user's primary group, and the SIDs of groups listed
   * directly in memberOf that pass the configured group filter. Nested groups are not expanded;
   * see getUserAndGroupSidsRecursivelyForUser.
   */
  @Override
  public Set<String> getUserAndGroupSidsForUser(LdapObjectIdentifier userIdentifier) throws Exception {
    Set<String> sids = Sets.newHashSet();

    SearchResultEntry userEntry = getUserFromLdapByNetbios(
        userIdentifier,
        Arrays.asList("objectSid;binary", "distinguishedName", "memberOf", "primaryGroupID"));

    sids.addAll(getSidsForUser(userEntry));
    sids.addAll(getGroupSidsForUser(userEntry));

    return sids;
  }

  /**
   * Finds the entry by exact distinguishedName under domainDn and converts its binary objectSid to
   * string form through LdapUtil. It throws if no entry matches or if the entry has no SID value.
   */
  @Override
  public String getSid(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception {
    Filter samFilter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
    SearchResult searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "objectSid;binary"));
    if (searchResult.getEntryCount() <= 0)
      throw new Exception("Could not find object class from DN " + objectIdentifier.getDn());

    Attribute binarySid = searchResult.getSearchEntries().get(0).getAttribute("objectSid;binary");
    if (binarySid != null && binarySid.getValueByteArray() != null)
      return LdapUtil.binarySidToStringSid(binarySid.getValueByteArray());
    else
      throw new Exception("Could not find SID for object: " + objectIdentifier.getDn());
  }

  /**
   * Same user and primary group SIDs as getUserAndGroupSidsForUser, but group SIDs come from the
   * user's tokenGroups attribute instead of memberOf, so they are not restricted by the group
   * filter or the group base DN.
   */
  @Override
  public Set<String> getUserAndGroupSidsRecursivelyForUser(LdapObjectIdentifier userIdentifier) throws Exception {
    Set<String> sids = Sets.newHashSet();
    SearchResultEntry userEntry = getUserFromLdapByNetbios(userIdentifier,
                                                           Arrays.asList("objectSid;binary", "distinguishedName",
                                                                         "memberOf", "primaryGroupID"));
    sids.addAll(getSidsForUser(userEntry));
    sids.addAll(retrieveGroupSidsForUserUsingTokenGroups(userEntry.getDN()));
    return sids;
  }

  /**
   * Returns the objectClass values of the entry whose distinguishedName matches exactly. The set
   * removes duplicates, and no match throws.
   */
  @Override
  public Set<String> getObjectClassByDn(
      String domainDn,
      LdapObjectIdentifier objectIdentifier
  ) throws Exception {
    Filter samFilter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
    SearchResult searchResult =
        search(
            new SearchRequest(domainDn,
                SearchScope.SUB,
                samFilter,
                "objectClass"));

    if (searchResult.getEntryCount() <= 0)
      throw new Exception("Could not find object class from DN " + objectIdentifier.getDn());

    return Sets.newHashSet(searchResult.getSearchEntries().get(0).getAttributeValues("objectClass"));
  }


  /**
   * May return null when the one-time load failed; see domainSupplier.
   */
  @Override
  public SortedMap<String, String> getDomains() {
    return domainSupplier.get();
  }

  /**
   * Builds a map from domain DN (ncname) to NetBIOS name. The comparator puts keys with more
   * commas first and breaks ties by case-sensitive string order, so "DC=child,DC=corp,DC=com" (two
   * commas) sorts before "DC=corp,DC=com" (one comma). getNetbiosDomainForDn relies on this order.
   */
  private SortedMap<String, String> getDomainsImpl() throws LDAPException {
    SortedMap<String, String> result = Maps.newTreeMap((o1, o2) ->
        ComparisonChain.start()
            .compare(StringUtils.countMatches(o2, ","), StringUtils.countMatches(o1, ","))
            .compare(o1, o2)
        .result()
    );
    // Uses its own connection on the regular LDAP port instead of the pool, so it does not depend
    // on open() having created the pool.
    try(LDAPConnection mainLdapConnection = ldapConnectionProvider.get()){
      openLdapConnection(mainLdapConnection, false);

      SearchResult searchResult = mainLdapConnection.search(
          new SearchRequest(
              String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()),
              SearchScope.SUB,
              "(nETBIOSName=*)",
              "nETBIOSName", "ncname"
          )
      );

      searchResult.getSearchEntries().forEach(sre -> result.put(sre.getAttributeValue("ncname"), sre.getAttributeValue("nETBIOSName")));
    }

    return result;
  }

  /**
   * Returns the NetBIOS name of the first domain DN that is a case-insensitive suffix of dn.
   * Because deeper domains sort first, "CN=Bob,DC=child,DC=corp,DC=com" resolves to the child
   * domain, not its parent. It returns null when no suffix matches or when the domain map failed
   * to load.
   */
  private String getNetbiosDomainForDn(String dn) {
    SortedMap<String, String> domains = domainSupplier.get();
    if(domains == null) {
      return null;
    }
    for (String domainDn : domains.keySet()) {
      if (StringUtils.endsWithIgnoreCase(dn, domainDn)) {
        return domains.get(domainDn);
      }
    }
    return null;
  }

  /**
   * Reports changes since the given time through the consumer: updates first, then deletions, for
   * the user base. Each pass uses the user-or-group filter, so both kinds of object are reported
   * in either subtree.
   */
  @Override
  public void retrieveLdapChanges(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize) throws Exception {

    String userBaseDn = getUserBaseDn();
    String groupBaseDn = getGroupBaseDn();

    // The comparison is plain, case-sensitive string equality. Bases that differ only in case, or
    // a group base nested inside the user base, are therefore searched twice, and objects found by
    // both passes are reported twice.
    final boolean userDnDoesntMatchGroupDn = ! userBaseDn.equals(groupBaseDn);

    // Get the user deletions / insertions / updates
    retrieveUpdates(since, changes, pageSize, userBaseDn);
    retrieveDeletions(since, changes, pageSize, userBaseDn);

    // Get the group updates, IF they're under a separate root than the users
    if (userDnDoesntMatchGroupDn) {
      retrieveUpdates(since, changes, pageSize, groupBaseDn);
      retrieveDeletions(since, changes, pageSize, groupBaseDn);
    }
  }

  /**
   * A blank groupBaseDn falls back to baseDn; getUserBaseDn below applies the same rule to
   * userBaseDn.
   */
  private String getGroupBaseDn() {
    String groupBaseDn = ldapProperties.groupBaseDn();
    if (StringUtils.isBlank(groupBaseDn)) {
      groupBaseDn = ldapProperties.baseDn();
    }
    return groupBaseDn;
  }

  private String getUserBaseDn() {
    String userBaseDn = ldapProperties.userBaseDn();
    if (StringUtils.isBlank(userBaseDn)) {
      userBaseDn = ldapProperties.baseDn();
    }
    return userBaseDn;
  }

  /**
   * Reports users and groups deleted since the given time, using the show-deleted-objects control.
   */
  private void retrieveDeletions(
      OffsetDateTime since,
      Consumer<LdapChange> changes,
      int pageSize,
      String baseDn
  ) throws Exception {
    // The filter needs whenChanged at or after since, whenCreated before since, and
    // isDeleted=TRUE. With since at 10:00, an object created at 09:00 and deleted at 11:00 is
    // reported, while one created at 10:30 and deleted at 11:00 is not.
    logger.info("Retrieving deletions from dn={} since {}", baseDn, since);

    SearchRequest searchRequest =
        new SearchRequest(
            baseDn,
            SearchScope.SUB,
            Filter.createANDFilter(
                Filter.createANDFilter(
                    Filter.createGreaterOrEqualFilter("whenChanged", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)),
                    Filter.createNOTFilter(Filter.createGreaterOrEqualFilter("whenCreated", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)))
                ),
                Filter.createORFilter(
                    Filter.create(ldapProperties.userFilter()),
                    Filter.create(ldapProperties.groupFilter())
                ),
                Filter.createEqualityFilter("isDeleted", "TRUE")
            ),
            "distinguishedName", "objectClass", "sAMAccountName", "whenChanged", "userPrincipalName"
        );

    ASN1OctetString resumeCookie = null;
    // The controls are set again on every page because setControls replaces them; only the cookie
    // differs between pages, and the first page sends null.
    do {
      // Allows searches to be aware of deleted items
      searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie),
          new Control("1.2.840.113556.1.4.417"));

      SearchResult searchResult = search(searchRequest);
      for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {

        // Each entry may trigger a NetBIOS lookup; the userPrincipalName is fetched only for that
        // lookup, since the reported identifier is built with a null principal name.
        String netbiosDomain = getNetbiosDomainForSearchResult(searchResultEntry);

        changes.accept(new LdapChange(
            LdapChangeType.DELETE,
            LdapObject.instance()
                .setLdapObjectIdentifier(new LdapObjectIdentifier(
                    netbiosDomain,
                    searchResultEntry.getAttributeValue("sAMAccountName"),
                    searchResultEntry.getDN(),
                    null
                ))
                .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                .setObjectClasses(Sets.newHashSet(searchResultEntry.getObjectClassValues()))
        ));
      }

      // Get next page
      SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
      // Paging stops when the server returns no paging control or reports no more results; the
      // non-null cookie from the response is what keeps the loop running.
      if (responseControl != null && responseControl.moreResultsToReturn()) {
        resumeCookie = responseControl.getCookie();
      } else {
        resumeCookie = null;
      }
    } while (resumeCookie != null);
  }

  /**
   * Resolution order, for Active Directory only: the configured adNetbiosDomain, then a suffix
   * match against the loaded domains, then the DNS domain taken from the principal name or the
   * DN's dc components. Non-AD configurations get "". A blank FQDN skips the final lookup.
   */
  private String getNetbiosDomainForSearchResult(SearchResultEntry searchResultEntry) throws Exception {
    String netbiosDomain = "";
    if (ldapProperties.activeDirectory()) {
      netbiosDomain = ldapProperties.adNetbiosDomain();
      if (StringUtils.isBlank(netbiosDomain)) {
        netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());
        if (StringUtils.isBlank(netbiosDomain)) {
          String fqdn = getFqdn(
              searchResultEntry,
              searchResultEntry.getAttributeValue("userPrincipalName")
          );
          if (StringUtils.isNotBlank(fqdn)) {
            netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
          }
        }
      }
    }
    return netbiosDomain;
  }

  /**
   * Objects whose whenChanged is at or after since, inclusive, and that match the user or group
   * filter are reported as UPDATE. Creation time is not excluded, so new objects appear here as
   * well.
   */
  private void retrieveUpdates(
      OffsetDateTime since,
      Consumer<LdapChange> changes,
      int pageSize,
      String baseDn
  ) throws Exception {

    logger.info("Retrieving updates from dn={} since {}", baseDn, since);

    SearchRequest searchRequest =
        new SearchRequest(
            baseDn,
            SearchScope.SUB,
            Filter.createANDFilter(
                Filter.createGreaterOrEqualFilter("whenChanged", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)),
                Filter.createORFilter(
                    Filter.create(ldapProperties.userFilter()),
                    Filter.create(ldapProperties.groupFilter())
                )
            ),
            "distinguishedName", "objectClass", "sAMAccountName", "memberOf", "member", "whenChanged", "userPrincipalName",
            "objectSid"
        );

    ASN1OctetString resumeCookie = null;
    do {
      // Only the paging control is set here, unlike retrieveDeletions.
      searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie));

      SearchResult searchResult = search(searchRequest);
      for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {

        String netbiosDomain = getNetbiosDomainForSearchResult(searchResultEntry);

        changes.accept(new LdapChange(
            LdapChangeType.UPDATE,
            LdapObject.instance()
                .setLdapObjectIdentifier(new LdapObjectIdentifier(
                    netbiosDomain,
                    searchResultEntry.getAttributeValue("sAMAccountName"),
                    searchResultEntry.getDN(),
                    searchResultEntry.getAttributeValue("userPrincipalName")
                ))
                .setMemberOf(getMemberOf(searchResultEntry))
                .setMembers(getMembers(searchResultEntry))
                .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
                .setObjectClasses(Sets.newHashSet(searchResultEntry.getObjectClassValues()))
        ));
      }

      // Get next page
      SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
      if (responseControl != null && responseControl.moreResultsToReturn()) {
        resumeCookie = responseControl.getCookie();
      } else {
        resumeCookie = null;
      }
    } while (resumeCookie != null);
  }

  /**
   * Copies the memberOf values into a set and returns an empty set when the attribute is absent,
   * so callers never receive null. getMembers below does the same for member.
   */
  private Set<String> getMemberOf(SearchResultEntry searchResultEntry) {
    Set<String> members = Sets.newHashSet();
    if(searchResultEntry.hasAttribute("memberOf")) {
      for (final String nextGroup : searchResultEntry.getAttribute("memberOf").getValues()) {
        members.add(nextGroup);
      }
    }
    return members;
  }

  private Set<String> getMembers(SearchResultEntry searchResultEntry) {
    Set<String> members = Sets.newHashSet();
    if(searchResultEntry.hasAttribute("member")) {
      for (final String nextGroup : searchResultEntry.getAttribute("member").getValues()) {
        members.add(nextGroup);
      }
    }
    return members;
  }

  /**
   * Depth-first walk up the memberOf chain. A group DN is added before its parents are searched,
   * so cycles end. For example, if A is a member of B and B of A: add A, search A to get {B},
   * recurse and add B, search B to get {A}, A is already present, so the walk stops with {A,B}.
   */
  private void getAllParentGroups(String groupDn, Set<String> parentGroupsInfo) throws Exception {
    if (StringUtils.isNotBlank(groupDn)) {
      parentGroupsInfo.add(groupDn);
      Set<String> parentGroups = getGroupsOfGroupUsingMemberOf(groupDn);
      for (String group : parentGroups) {
        if (!parentGroupsInfo.contains(group)) {
          getAllParentGroups(group, parentGroupsInfo);
        }
      }
    }
  }

  /**
   * Only memberOf is requested, so the values of every returned attribute are parent group DNs. If
   * the filter matches several entries, their parents are merged.
   */
  private Set<String> getGroupsOfGroupUsingMemberOf(String groupDn) throws Exception {
    Set<String> parentGroups = Sets.newHashSet();
    SearchResult searchResult =
        search(
            new SearchRequest(
                ldapProperties.baseDn(),
                SearchScope.SUB,
                LdapUtil.createSearchFilterForGroupsWithDN(groupDn),
                "memberOf"));

    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      for (Attribute attribute : searchResultEntry.getAttributes()) {
        for (final String nextGroup : attribute.getValues()) {
          parentGroups.add(nextGroup);
        }
      }
    }

    return parentGroups;
  }

  /**
   * Get all the Sam Account names of all users that belong to the provided group
   */
  private Set<String> getUsersOfGroupUsingSamAccountName(String groupDn) throws Exception {
    Set<String> users = Sets.newHashSet();

    SearchResult searchResult =
        search(
            new SearchRequest(
                ldapProperties.baseDn(),
                SearchScope.SUB,
                LdapUtil.createSearchFilterForUsersWithDN(groupDn),
                "sAMAccountName"));

    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      for (Attribute attribute : searchResultEntry.getAttributes()) {
        for (final String nextUser : attribute.getValues()) {
          users.add(nextUser);
        }
      }
    }

    return users;
  }

  /**
   * A method that only collects (as opposed to expand) the groups of a user
   */
  private Set<String> getUserDnAndPrimaryGroups(LdapObjectIdentifier userObjectIdentifier, StringBuilder userDn) throws Exception {
    Set<String> result = Sets.newHashSet();
    List<String> attributes = Lists.newArrayList();

    if (isTokenGroups) {
      attributes.add("primaryGroupID");
      attributes.add("objectSid;binary");
    } else if(isRecursive) {
      attributes.add("memberOf");
      attributes.add("primaryGroupID");
      attributes.add("objectSid;binary");
    }

    // Throws if either the NetBIOS domain or the sAMAccountName is blank.
    if (!StringUtils.isNotBlank(userObjectIdentifier.getNetbiosDomain()) || !StringUtils.isNotBlank(userObjectIdentifier.getSamAccountName())) {
      throw new Exception("Currently can only call \"retrieveGroups\" when ldap object identifier for user is netbiosDomain\\samAccountName");
    }

    SearchResultEntry userQuerySearchResultEntry = getUserFromLdapByNetbios(userObjectIdentifier, attributes);
    // The raw DN is appended here; retrieveGroupsForUser escapes it before building queries from
    // it.
    userDn.append(userQuerySearchResultEntry.getDN());

    byte[] userSid = userQuerySearchResultEntry.hasAttribute("objectSid;binary") ? userQuerySearchResultEntry.getAttribute("objectSid;binary").getValueByteArray() : null;

    String primaryGroupId = userQuerySearchResultEntry.hasAttribute("primaryGroupID") ? userQuerySearchResultEntry.getAttributeValue("primaryGroupID") : null;

    if(userQuerySearchResultEntry.hasAttribute("memberOf")) {
      for (final String nextGroup : userQuerySearchResultEntry.getAttribute("memberOf").getValues()) {
        result.add(nextGroup);
      }
    }

    // A primary group is added only if both the SID and primaryGroupID were read. Recursive mode
    // adds the group's DN so the parent walk can start from it; in-chain mode asks for its
    // sAMAccountName instead.
    if (userSid != null && primaryGroupId != null) {
      String primaryGroupName = null;
      if (isInChain) {
        primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId, true);
      }
      if (isRecursive) {
        primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId, false);
      }
      if (primaryGroupName != null) {
        result.add(primaryGroupName);
      }
    }

    return result;
  }

  /**
   * The NetBIOS name becomes the search base through the cached DN lookup. The sAMAccountName is
   * escaped before it is formatted into the filter. The first matching user is used, and no match
   * throws.
   */
  private SearchResultEntry getUserFromLdapByNetbios(LdapObjectIdentifier userObjectIdentifier, List<String> attributes) throws Exception {
    String userBaseDn = getDnFromNetbiosDomain(userObjectIdentifier.getNetbiosDomain());
    SearchResult userQueryResult =
        search(new SearchRequest(userBaseDn, SearchScope.SUB, String.format("(&(objectClass=user)(sAMAccountName=%s))",
            LdapUtil.ldapEscape(userObjectIdentifier.getSamAccountName())),
            attributes.toArray(new String[0])));

    if (userQueryResult.getEntryCount() <= 0) {
      throw new Exception("Could get primary group of user because could not find user: " + userObjectIdentifier);
    }
    SearchResultEntry userQuerySearchResultEntry = userQueryResult.getSearchEntries().get(0);
    return userQuerySearchResultEntry;
  }

  /**
   * Returns null for a missing SID, an empty SID, a blank group ID, or no match. Otherwise it
   * returns the first matching group's DN, or its sAMAccountName when returnSamAccountName is
   * true. The filter is built by LdapUtil from the SID bytes and the group ID.
   */
  private String getPrimaryGroupForTheSearchUser(byte[] userSid, String primaryGroupId, boolean returnSamAccountName) throws Exception {
    if (userSid == null || userSid.length == 0 || StringUtils.isBlank(primaryGroupId))
      return null;

    String primaryGroupDN = null;
    String samAccountName = null;

    SearchResult searchResult =
        search(
            new SearchRequest(
                ldapProperties.baseDn(),
                SearchScope.SUB,
                LdapUtil.createSearchFilterForPrimaryGroup(userSid, primaryGroupId),
                "sAMAccountName"));

    if (searchResult != null && searchResult.getEntryCount() > 0) {
      SearchResultEntry entry = searchResult.getSearchEntries().get(0);
      primaryGroupDN = entry.getDN();
      samAccountName = entry.getAttributeValue("sAMAccountName");
    }

    String result = primaryGroupDN;
    if (returnSamAccountName)
      result = samAccountName;

    return result;
  }

  private void retrieveGroupsUsingTokenGroups(String userDN, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    resolveGroupsFromSIDs(retrieveGroupSidsForUserUsingTokenGroups(userDN), groupConsumer);
  }

  /**
   * Reads tokenGroups with BASE scope on the user's own entry; Active Directory computes this
   * attribute only on a base-scope read. Each binary value is converted to a string SID.
   */
  private Set<String> retrieveGroupSidsForUserUsingTokenGroups(String userDN) throws Exception {
    SearchResult searchResult =
        search(
            new SearchRequest(
                userDN,
                SearchScope.BASE,
                "(objectClass=user)",
                "tokenGroups;binary"));

    Set<String> sids = Sets.newHashSet();
    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      for (Attribute attribute : searchResultEntry.getAttributes()) {
        for (final byte[] sidByteArrays : attribute.getValueByteArrays()) {
            sids.add(LdapUtil.binarySidToStringSid(sidByteArrays));
        }
      }
    }
    return sids;
  }


  /**
   * Pages through the in-chain filter results 1000 at a time. The empty initial cookie maps to a
   * null resume cookie, and the method returns once the server reports no more results.
   */
  private void getGroupsUsingInChainQuery(String userDn, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {

    // Loop until there are no more pages of groups
    for (byte[] cookie = new byte[0]; ;) {

      // If it's an empty cookie, start at the top
      ASN1OctetString resumeCookie = cookie == null || cookie.length == 0 ? null : new ASN1OctetString(cookie);
      SearchRequest searchRequest = new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSearchFilterForInChainQuery(userDn),
          "distinguishedName", "sAMAccountName");
      searchRequest.setControls(new SimplePagedResultsControl(1000, resumeCookie));
      SearchResult searchResult = search(searchRequest);

      retrieveGroups(groupConsumer, searchResult);

      SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
      if (responseControl != null && responseControl.moreResultsToReturn()) {
        cookie = responseControl.getCookie().getValue();
      } else {
        return;
      }

    }
  }

  /**
   * Builds each identifier's domain from the DN text starting at its first "dc=". For example,
   * "CN=Admins,OU=G,DC=corp,DC=com" is lower-cased to "cn=admins,ou=g,dc=corp,dc=com", giving
   * "dc=corp,dc=com" for the NetBIOS lookup. The identifier keeps the original-case DN.
   */
  private void retrieveGroups(Consumer<LdapObjectIdentifier> groupConsumer,
                              SearchResult searchResult)
      throws Exception {
    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {

      String groupDn = StringUtils.lowerCase(searchResultEntry.getAttributeValue("distinguishedName"));
      String domainDn = groupDn.substring(groupDn.indexOf("dc="));
      String netbiosDomain = getNetbiosDomainFromDomainDn(domainDn);
      String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");

      groupConsumer.accept(
          new LdapObjectIdentifier(netbiosDomain, samAccountName, searchResultEntry.getDN(), null));
    }

  }

  /**
   * The same OR-of-SIDs request is rebuilt for every page, because paged-results continuation
   * expects each page request to repeat the original search parameters with only the cookie
   * changed.
   */
  private void resolveGroupsFromSIDs(Set<String> sids, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    // Loop until there are no more pages of groups
    for (byte[] cookie = new byte[0]; ;) {

      // If it's an empty cookie, start at the top
      ASN1OctetString resumeCookie = cookie == null || cookie.length == 0 ? null : new ASN1OctetString(cookie);
      SearchRequest searchRequest = new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSidFilter(sids), "distinguishedName", "sAMAccountName");
      searchRequest.setControls(new SimplePagedResultsControl(1000, resumeCookie));
      SearchResult searchResult = search(searchRequest);

      retrieveGroups(groupConsumer, searchResult);

      SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
      if (responseControl != null && responseControl.moreResultsToReturn()) {
        cookie = responseControl.getCookie().getValue();
      } else {
        return;
      }

    }
  }

  /**
   * Runs a single unpaged search with one distinguishedName equality term per DN, then reports the
   * matches through retrieveGroups.
   */
  private void resolveGroupsFromDNs(Set<String> groupDns, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    List<Filter> groupDnFilter = Lists.newArrayList();
    for (String groupDn : groupDns) {
      groupDnFilter.add(Filter.createEqualityFilter("distinguishedName", groupDn));
    }
    SearchResult searchResult = search(
        new SearchRequest(
            ldapProperties.baseDn(),
            SearchScope.SUB,
            Filter.createORFilter(groupDnFilter),
            "distinguishedName", "sAMAccountName"));

    retrieveGroups(groupConsumer, searchResult);

  }

  /**
   * Uses the global catalog port only when the caller allows it and the configuration enables it;
   * otherwise the regular LDAP port. The connection then binds with the configured principal and
   * password.
   */
  private void openLdapConnection(LDAPConnection connection, boolean useGlobalCatalogIfEnabled) throws LDAPException {
    connection.connect(
        ldapProperties.ldapHost(),
        useGlobalCatalogIfEnabled && ldapProperties.useGlobalCatalog() ? ldapProperties.globalCatalogPort() : ldapProperties.ldapPort());
    SimpleBindRequest bind = new SimpleBindRequest(ldapProperties.userPrincipal(), ldapProperties.password());
    connection.bind(bind);
  }

  /**
   * A missing partition entry is logged and returns "", which the caller caches.
   */
  private String queryLDAPForDomainDN(String netbiosDomain, LDAPConnection mainLdapConnection) throws Exception {
    SearchResult searchResult = mainLdapConnection.search(
        new SearchRequest(
            String.format("CN=%s,CN=Partitions,CN=Configuration,%s", netbiosDomain, ldapProperties.baseDn()),
            SearchScope.SUB,
            "(objectClass=*)",
            "ncname"));

    if (searchResult.getEntryCount() <= 0) {
      logger.error("Could not find DN from netbiosDomain {}", netbiosDomain);
      return "";
    }

    return searchResult.getSearchEntries().get(0).getAttributeValue("ncname");
  }

  /**
   * Looks for the crossRef entry whose ncname equals domainDn exactly; no match returns "".
   */
  private String queryLDAPForNetbiosNameFromDN(String domainDn, LDAPConnection mainLdapConnection) throws Exception {
    Filter ncNameFilter = Filter.createEqualityFilter("ncname", domainDn);
    SearchResult searchResult = mainLdapConnection.search(
        new SearchRequest(
            String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()),
            SearchScope.SUB,
            ncNameFilter,
            "nETBIOSName"));

    if (searchResult.getEntryCount() <= 0) {
      logger.error("Could not find netbiosDomain from DN {}", domainDn);
      return "";
    }

    return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
  }

  /**
   * Requires a nETBIOSName to be present, so only entries that carry a NetBIOS name can match the
   * dnsRoot. The FQDN is escaped before it is placed into the filter.
   */
  private String queryLDAPForNetbiosNameFromFqdn(String fqdn, LDAPConnection mainLdapConnection) throws Exception {
    String ncNameFilter = String.format("(&(nETBIOSName=*)(dnsRoot=%s))", LdapUtil.ldapEscape(fqdn));
    SearchResult searchResult = mainLdapConnection.search(
        new SearchRequest(
            String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()),
            SearchScope.SUB,
            ncNameFilter,
            "nETBIOSName"));

    if (searchResult.getEntryCount() <= 0) {
      logger.error("Could not find netbiosDomain from FQDN {}", fqdn);
      return "";
    }

    return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
  }

  /**
   * Returns an empty set when the user entry has no memberOf. Otherwise one search under the group
   * base returns every listed group that passes the group filter, and groups without a binary
   * objectSid are skipped.
   */
  private Set<String> getGroupSidsForUser(SearchResultEntry entry) throws Exception {
    Set<String> sids = Sets.newHashSet();

    String userDn = entry.getDN();
    logger.debug("User dn: {}", userDn);

    Attribute groupDns = entry.getAttribute("memberOf");
    if (groupDns == null) {
      return sids;
    }
    List<Filter> groupDnFilters = Lists.newArrayList();
    if (groupDns.getValues() != null) {
      groupDnFilters.addAll(Arrays.stream(groupDns.getValues())
          .map(gdn -> Filter.createEqualityFilter("distinguishedName", gdn))
          .collect(Collectors.toList())
      );
    }

    // Groups must pass the configured group filter and match one of the user's memberOf DNs. The
    // search runs under the group base DN, so groups outside it contribute no SID.
    Filter groupFilter = Filter.createANDFilter(
        Filter.create(ldapProperties.groupFilter()),
        Filter.createORFilter(groupDnFilters)
    );

    try {
      SearchResult searchResult = search(
          new SearchRequest(
              getGroupBaseDn(),
              SearchScope.SUB,
              groupFilter,
              "objectSid;binary", "sAMAccountName", "memberOf"
          )
      );

      searchResult.getSearchEntries().forEach(
          group -> {
            byte[] gsid = group.getAttributeValueBytes("objectSid;binary");
            if (gsid == null) return;

            String groupSid = LdapUtil.binarySidToStringSid(gsid);

            sids.add(groupSid);
            logger.debug("Group SID | Data: {} | {}", groupSid, group);
          }
      );

      return sids;
    } catch (LDAPException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Nothing is added unless the entry has a binary objectSid. When it does, the primary group SID
   * is derived by LdapUtil from the user's SID and the primaryGroupID value, which must then be
   * present in the entry.
   */
  private Set<String> getSidsForUser(SearchResultEntry entry) {
    // Set contains user sid and primary group sid
    Set<String> sids = Sets.newHashSet();

    Attribute userSid = entry.getAttribute("objectSid;binary");
    if (userSid != null && userSid.getValueByteArray() != null) {

      String formattedUserSid = LdapUtil.binarySidToStringSid(userSid.getValueByteArray());
      sids.add(formattedUserSid);
      logger.debug("formattedUserSid: " + formattedUserSid);

      Attribute primaryGroupId = entry.getAttribute("primaryGroupID");
      String formattedPrimaryGroupSid = LdapUtil.getPrimaryGroupSid(formattedUserSid, primaryGroupId.getValue());
      sids.add(formattedPrimaryGroupSid);
      logger.debug("formattedPrimaryGroupSid: {}", formattedPrimaryGroupSid);
    }

    return sids;
  }

  /**
   * Returns one page per call. The caller starts with an empty array and passes each returned
   * cookie back in, for example new byte[0] gives c1, c1 gives c2, and so on until
   * Optional.empty() marks the last page.
   */
  @Override
  public Optional<byte[]> getUsers(String baseDN, int pageSize, byte[] cookie, Consumer<LdapObject> userConsumer) throws Exception {

    // If it's an empty cookie, start at the top
    ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);

    // Copies the shared constant before adding the configured extra attributes, so the static set
    // is not modified; a name listed in both appears once.
    Set<String> attributesToFetch = Sets.newHashSet(USER_ATTRIBUTES_TO_FETCH);
    if (ldapProperties.additionalAttributes() != null) {
      attributesToFetch.addAll(ldapProperties.additionalAttributes());
    }

    SearchRequest searchRequest = new SearchRequest(
        baseDN,
        SearchScope.SUB,
        ldapProperties.userFilter(),
        attributesToFetch.toArray(new String[0])
    );

    searchRequest.setControls(
        new SimplePagedResultsControl(pageSize, resumeCookie));

    SearchResult searchResult = search(searchRequest);

    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {

      String userPrincipalName = searchResultEntry.getAttributeValue("userPrincipalName");
      String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");
      Set<String> memberOf = searchResultEntry.hasAttribute("memberOf") ?
          Sets.newHashSet(searchResultEntry.getAttributeValues("memberOf")) : Collections.emptySet();

      String netbiosDomain = getNetbiosDomainForUser(searchResultEntry, userPrincipalName);

      // Only adding additional attributes if they have values.
      Map<String, List<String>> attrsMap = Maps.newHashMap();
      // Configured attributes missing from an entry are left out of the map instead of being
      // mapped to an empty list.
      if (ldapProperties.additionalAttributes() != null) {
        for (String nextAttrName : ldapProperties.additionalAttributes()) {
          String[] attrValues = searchResultEntry.getAttributeValues(nextAttrName);
          if (attrValues != null) {
            attrsMap.put(nextAttrName, Arrays.asList(attrValues));
          }
        }
      }

      // Only a null domain skips the user. An empty string from a cached failed lookup passes
      // through, and skipped users still count toward the page whose cookie is returned.
      if (netbiosDomain == null && ldapProperties.activeDirectory()) {
        logger.error("Could not find a netbios domain for user: {}", searchResultEntry);
        continue;
      }


      userConsumer.accept(
          LdapObject.instance()
              .setLdapObjectIdentifier(new LdapObjectIdentifier(
                  netbiosDomain,
                  samAccountName,
                  searchResultEntry.getDN(),
                  userPrincipalName
              ))
              .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
              .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
              .setMemberOf(memberOf)
              .setAdditionalAttributes(attrsMap)
      );
    }

    // Get next page
    SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
    if (responseControl != null && responseControl.moreResultsToReturn()) {
      return Optional.of(responseControl.getCookie().getValue());
    } else {
      return Optional.empty();
    }

  }

  /**
   * The fallback passes the whole search base to an ncname equality lookup, so it resolves only
   * when baseDN is itself a domain naming context; otherwise the cached result is "".
   */
  private String getNetbiosDomainForGroup(String baseDN, SearchResultEntry searchResultEntry) throws Exception {
    String netbiosDomain = ldapProperties.adNetbiosDomain();
    if (StringUtils.isBlank(netbiosDomain) && ldapProperties.activeDirectory()) {
      netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());
      if (StringUtils.isBlank(netbiosDomain)) {
        netbiosDomain = getNetbiosDomainFromDomainDn(baseDN);
      }
    }
    return netbiosDomain;
  }

  /**
   * Like getNetbiosDomainForSearchResult, but it runs the FQDN lookup even when the FQDN is blank.
   * Outside Active Directory it returns the configured adNetbiosDomain as it is.
   */
  private String getNetbiosDomainForUser(SearchResultEntry searchResultEntry, String userPrincipalName)
      throws Exception {
    String netbiosDomain;
    netbiosDomain = ldapProperties.adNetbiosDomain();
    if (StringUtils.isBlank(netbiosDomain) && ldapProperties.activeDirectory()) {
      netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());
      if (StringUtils.isBlank(netbiosDomain)) {
        String fqdn = getFqdn(searchResultEntry, userPrincipalName);
        netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
      }
    }
    return netbiosDomain;
  }

  private String getFqdn(SearchResultEntry searchResultEntry, String userPrincipalName) {
    if (StringUtils.contains(userPrincipalName, "@")) {
      String spl[] = userPrincipalName.split("@");
      if (spl.length > 1) {
        return spl[1];
      } else {
        return getFqdnFromDN(searchResultEntry);
      }
    } else {
      return getFqdnFromDN(searchResultEntry);
    }
  }

  /**
   * LdapName lists RDNs rightmost first, so the loop collects trailing dc values until the first
   * other type, then reverses them. For "CN=Bob,OU=Staff,DC=corp,DC=example,DC=com" it collects
   * com, example, corp, stops at OU, and returns "corp.example.com". An unparsable DN throws an
   * unchecked exception.
   */
  public static String getFqdnFromDN(SearchResultEntry searchResultEntry) {
    List<String> fqdnPieces = Lists.newArrayList();
    try {
      LdapName ln = new LdapName(searchResultEntry.getDN());
      for (Rdn rdn : ln.getRdns()) {
        if("dc".equalsIgnoreCase(rdn.getType())) {
          fqdnPieces.add(String.valueOf(rdn.getValue()));
        } else {
          break;
        }
      }
    } catch(InvalidNameException e){
      throw new RuntimeException("Could not parse LDAP DN " + searchResultEntry.getDN());
    }
    Collections.reverse(fqdnPieces);
    return StringUtils.join(fqdnPieces, ".");
  }

  /**
   * Same page-and-cookie contract as getUsers. Unlike getUsers, no entry is skipped for a missing
   * domain, and both memberOf and member are copied for each group.
   */
  @Override
  public Optional<byte[]> getGroups(String baseDN, int pageSize, byte[] cookie, Consumer<LdapObject> groupConsumer)
      throws Exception {

    // If it's an empty cookie, start at the top
    ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);

    Set<String> attributesToFetch = Sets.newHashSet(GROUP_ATTRIBUTES_TO_FETCH);
    if (ldapProperties.additionalAttributes() != null) {
      attributesToFetch.addAll(ldapProperties.additionalAttributes());
    }

    SearchRequest searchRequest = new SearchRequest(
        baseDN,
        SearchScope.SUB,
        ldapProperties.groupFilter(),
        attributesToFetch.toArray(new String[0])
    );

    searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie));

    SearchResult searchResult = search(searchRequest);


    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {

      String netbiosDomain = getNetbiosDomainForGroup(baseDN, searchResultEntry);

      Set<String> memberOf = searchResultEntry.hasAttribute("memberOf") ?
          Sets.newHashSet(searchResultEntry.getAttributeValues("memberOf")) : Collections.emptySet();

      Set<String> members = searchResultEntry.hasAttribute("member") ?
          Sets.newHashSet(searchResultEntry.getAttributeValues("member")) : Collections.emptySet();

      // Only adding additional attributes if they have values.
      Map<String, List<String>> attrsMap = Maps.newHashMap();
      if (ldapProperties.additionalAttributes() != null) {
        for (String nextAttrName : ldapProperties.additionalAttributes()) {
          String[] attrValues = searchResultEntry.getAttributeValues(nextAttrName);
          if (attrValues != null) {
            attrsMap.put(nextAttrName, Arrays.asList(attrValues));
          }
        }
      }

      groupConsumer.accept(
          LdapObject.instance()
              .setLdapObjectIdentifier(new LdapObjectIdentifier(
                  netbiosDomain,
                  searchResultEntry.getAttributeValue("sAMAccountName"),
                  searchResultEntry.getDN(),
                  null
              ))
              .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
              .setMemberOf(memberOf)
              .setMembers(members)
              .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
              .setAdditionalAttributes(attrsMap)
      );
    }

    // Get next page
    SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
    if (responseControl != null && responseControl.moreResultsToReturn()) {
      return Optional.of(responseControl.getCookie().getValue());
    } else {
      return Optional.empty();
    }

  }

  /**
   * Escapes the SID string into an objectSid filter and uses the first match. It returns null when
   * there is no match, no userPrincipalName, or the domain lookup throws or yields null. The
   * try/catch is needed because the Optional.map lambda cannot throw a checked exception.
   */
  @Override
  public LdapObjectIdentifier searchUserBySid(String sid) throws Exception {

    String filter = "(&(objectClass=user)"+
        String.format("(objectSid=%s)", LdapUtil.ldapEscape(sid))+")";


    SearchRequest searchRequest =
        new SearchRequest(
            ldapProperties.baseDn(),
            SearchScope.SUB,
          filter,
          "userPrincipalName", "distinguishedName", "sAMAccountName"
        );

    SearchResult searchResult = search(searchRequest);

    return searchResult.getSearchEntries().stream().findFirst()
        .map(searchResultEntry -> {
                String userPrincipalName = searchResultEntry.getAttributeValue("userPrincipalName");
                String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");
                if(userPrincipalName != null){
                  String fqdn = getFqdn(searchResultEntry, userPrincipalName);
                  String netbiosDomain = null;
                try {
                  netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
                } catch (Exception e) {
                  logger.error("Exception while fetching netbios domain from fqdn: {}", e.getMessage());
                }
                if(netbiosDomain != null){
                  return new LdapObjectIdentifier(
                      netbiosDomain,
                      samAccountName,
                      searchResultEntry.getAttributeValue("distinguishedName"),
                      userPrincipalName
                      );

                }
              }
           return null;
          }
        )
        .orElse(null);


  }

  /**
   * Wrap a call to {@link LDAPConnection#search(SearchRequest)}, acquire and release a connection
   * from the connection pool, and catch {@link LDAPException}s and throw an {@link Exception} instead.
   */
  @VisibleForTesting
  SearchResult search(SearchRequest searchRequest) throws Exception {
    // This call sits outside the try, so a failure to get a connection propagates as an
    // LDAPException without the request text, and nothing is released.
    LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
    try {
      logger.debug("Performing LDAP search {}", searchRequest);
      return ldapConnection.search(searchRequest);
    } catch (LDAPException e) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Request=");
      searchRequest.toString(buffer);
      buffer.append(", Error=");
      e.toString(buffer, true, false);
      throw new Exception(buffer.toString(), e);
    } finally {
      ldapConnectionPool.releaseConnection(ldapConnection);
    }
  }
}
