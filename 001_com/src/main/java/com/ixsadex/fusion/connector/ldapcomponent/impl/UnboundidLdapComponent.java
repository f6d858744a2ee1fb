/*
 * Reads users, groups, SIDs, domain names and change sets from an Active Directory style directory
 * through the UnboundID SDK. Results come back either as return values or through Consumer
 * callbacks. open builds a connection pool from one connection it connects and binds itself, and
 * nearly every query then goes through search, which borrows a pooled connection and returns it
 * afterwards. NetBIOS, domain-DN and FQDN translations are read from the
 * CN=Partitions,CN=Configuration container and kept in three bounded caches, while a memoized
 * supplier holds the naming-context-to-NetBIOS map used to label search results. Group expansion
 * follows one of three strategies fixed in the constructor, and open must run before any pooled
 * query.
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
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State shared by every method lives here: the pool, the settings read at construction, the three
 * translation caches and the memoized domain map. The caches and the supplier fill lazily on first
 * use.
 */
public class UnboundidLdapComponent implements LdapComponent {

    private static final Logger logger = LoggerFactory.getLogger(UnboundidLdapComponent.class);

    private static final long LOG_INTERVALS = 50000;

    /**
     * Null until open succeeds. search and the non-global-catalog branches of the lookups
     * dereference it, so none of them may run before open.
     */
    private LDAPConnectionPool ldapConnectionPool;

    /**
     * Every connection taken from here is connected and bound through openLdapConnection. Those
     * used for one-off Partitions reads are closed by try-with-resources, while the one taken in
     * open is handed to the pool.
     */
    private final Provider<LDAPConnection> ldapConnectionProvider;

    /**
     * Source of host, ports, bind credentials, base DNs, user and group filters and pool sizes for
     * every query in this class.
     */
    private LDAPConfig.Properties ldapProperties;

    /**
     * Maps NetBIOS name to domain DN for getDnFromNetbiosDomain. It holds at most 10,000 entries
     * and has no time-based expiry, so a mapping stays until size eviction, including the empty
     * string stored after a failed lookup.
     */
    private Cache<String, String> domainNetbiosToDNCache = CacheBuilder.newBuilder().maximumSize(10000).build();

    /**
     * Maps domain DN to NetBIOS name for getNetbiosDomainFromDomainDn, with the same size bound
     * and no expiry. retrieveGroups feeds it lowercased DNs.
     */
    private Cache<String, String> domainDNToNetbiosCache = CacheBuilder.newBuilder().maximumSize(10000).build();

    /**
     * Maps a DNS name such as corp.example to its NetBIOS name for getNetbiosDomainFromFqdn, with
     * the same size bound and no expiry.
     */
    private Cache<String, String> domainFQDNToNetbiosCache = CacheBuilder.newBuilder().maximumSize(10000).build();

    /**
     * Guava's memoizing supplier runs getDomainsImpl on the first get and keeps whatever it
     * returned, including the null returned after a logged failure. The Partitions container is
     * therefore read at most once per instance.
     */
    private Supplier<SortedMap<String, String>> domainSupplier = Suppliers.memoize(() -> {
        try {
            return getDomainsImpl();
        } catch (Exception e) {
            logger.error("Criticial error - could not get domains for ldap instance.", e);
            return null;
        }
    });

    /**
     * These three flags are set from exact, case-sensitive matches of ldapReadGroupType against
     * TOKEN_GROUPS, RECURSIVE and IN_CHAIN, so at most one is true. Any other value leaves all
     * three false, and retrieveGroupsForUser then looks up the user but emits no groups.
     */
    private boolean isTokenGroups;

    private boolean isRecursive;

    private boolean isInChain;

    /**
     * Only stores the provider and settings and derives the flags. No connection is made until
     * open or a lookup needs one.
     */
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
        // The seed connection is opened with the global-catalog flag set, so when useGlobalCatalog
        // is on the pool is built on the global catalog port.
        final LDAPConnection ldapConnection = this.ldapConnectionProvider.get();
        try {
            openLdapConnection(ldapConnection, true);
        } catch (LDAPException e) {
            ldapConnection.close();
            throw e;
        }
        // The pool takes over the bound connection and sizes itself between connectionPoolInitial
        // and connectionPoolMax.
        this.ldapConnectionPool = new LDAPConnectionPool(ldapConnection, ldapProperties.connectionPoolInitial(), ldapProperties.connectionPoolMax());
    }

    @Override
    public void close() {
        // The null check lets close run even when open was never called or failed part way.
        if (this.ldapConnectionPool != null) {
            this.ldapConnectionPool.close();
        }
        this.domainNetbiosToDNCache.cleanUp();
        this.domainDNToNetbiosCache.cleanUp();
        this.domainFQDNToNetbiosCache.cleanUp();
    }

    @Override
    public String getDnFromNetbiosDomain(String netbiosDomain) throws Exception {
        // Look-aside cache. On a miss, the Partitions entry is queried, the answer is put into the
        // cache, and the value is then read back from the cache. A failed lookup stores an empty
        // string, so later calls return it without querying again.
        String dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
        if (dn == null) {
            // With the global catalog enabled, the pool talks to the global catalog port. This
            // read therefore opens a separate connection on the regular LDAP port (flag false),
            // which closes when the block ends.
            if (ldapProperties.useGlobalCatalog()) {
                try (LDAPConnection mainLdapConnection = this.ldapConnectionProvider.get()) {
                    openLdapConnection(mainLdapConnection, false);
                    this.domainNetbiosToDNCache.put(netbiosDomain, queryLDAPForDomainDN(netbiosDomain, mainLdapConnection));
                }
            } else {
                // The pooled connection is released in finally, so an exception from the query
                // never leaves it checked out.
                final LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
                try {
                    this.domainNetbiosToDNCache.put(netbiosDomain, queryLDAPForDomainDN(netbiosDomain, ldapConnection));
                } finally {
                    ldapConnectionPool.releaseConnection(ldapConnection);
                }
            }
            // The returned value is whatever the cache now holds for the key, not the local query
            // result.
            dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
            logger.debug("Fetched and cached DN={} of netbiosDomain={}", dn, netbiosDomain);
        }
        return dn;
    }

    @Override
    public String getNetbiosDomainFromDomainDn(String dn) throws Exception {
        // Same look-aside pattern as getDnFromNetbiosDomain, keyed by the exact DN string given,
        // so DNs differing only in case get separate entries.
        String netbiosDomain = domainDNToNetbiosCache.getIfPresent(dn);
        if (netbiosDomain == null) {
            // The global catalog case again uses a short-lived connection on the regular port
            // rather than the pool.
            if (ldapProperties.useGlobalCatalog()) {
                try (LDAPConnection mainLdapConnection = this.ldapConnectionProvider.get()) {
                    openLdapConnection(mainLdapConnection, false);
                    domainDNToNetbiosCache.put(dn, queryLDAPForNetbiosNameFromDN(dn, mainLdapConnection));
                }
            } else {
                final LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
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

    @Override
    public String getNetbiosDomainFromFqdn(String fqdn) throws Exception {
        // Same look-aside pattern keyed by the FQDN string. getUsers and searchUserBySid reach it
        // with a domain taken from a UPN or derived from a DN.
        String netbiosDomain = domainFQDNToNetbiosCache.getIfPresent(fqdn);
        if (netbiosDomain == null) {
            if (ldapProperties.useGlobalCatalog()) {
                try (LDAPConnection mainLdapConnection = this.ldapConnectionProvider.get()) {
                    openLdapConnection(mainLdapConnection, false);
                    domainFQDNToNetbiosCache.put(fqdn, queryLDAPForNetbiosNameFromFqdn(fqdn, mainLdapConnection));
                }
            } else {
                final LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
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

    @Override
    public void retrieveGroupsForUser(LdapObjectIdentifier userObjectIdentifier,
                                      Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
        // getUserDnAndPrimaryGroups fills this builder with the user's DN as an out-parameter. Its
        // return value holds the memberOf DNs plus, in RECURSIVE mode, the primary group DN.
        StringBuilder userDnUnEscaped = new StringBuilder();
        Set<String> dnGroups = getUserDnAndPrimaryGroups(userObjectIdentifier, userDnUnEscaped);

        // The DN is passed through LdapUtil.escapeRemainingCharsFromDN before it becomes a search
        // base for tokenGroups or part of the in-chain filter.
        String userDn = LdapUtil.escapeRemainingCharsFromDN(userDnUnEscaped.toString());
        // TOKEN_GROUPS and IN_CHAIN need only the user DN and do nothing when it is blank.
        // RECURSIVE ignores the DN and walks upward from the direct groups instead.
        if (isTokenGroups) {
            if (StringUtils.isNotBlank(userDn)) {
                retrieveGroupsUsingTokenGroups(userDn, groupConsumer);
            }
        } else if (isInChain) {
            if (StringUtils.isNotBlank(userDn)) {
                getGroupsUsingInChainQuery(userDn, groupConsumer);
            }
        } else if (isRecursive) {
            // The shared set also serves as the visited set of the walk. A group reachable along
            // several paths is searched once, and the starting groups themselves are emitted as
            // well.
            Set<String> resultGroupsDns = Sets.newHashSet();
            for (String groupName : dnGroups) {
                getAllParentGroups(groupName, resultGroupsDns);
            }
            resolveGroupsFromDNs(resultGroupsDns, groupConsumer);
        }
    }

    @Override
    public String getDnBySamAccountName(LdapObjectIdentifier objectIdentifier) throws Exception {
        // The domain DN resolved from the NetBIOS name becomes the base of a subtree search. An
        // unknown NetBIOS name yields the cached empty string here.
        String domainDn = this.getDnFromNetbiosDomain(objectIdentifier.getNetbiosDomain());

        Filter samFilter = Filter.createEqualityFilter("sAMAccountName", objectIdentifier.getSamAccountName());
        SearchResult searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "distinguishedName"));

        if (searchResult.getEntryCount() <= 0) {
            // Attempt to search for cn instead of sAMAccountName
            samFilter = Filter.createEqualityFilter("cn", objectIdentifier.getSamAccountName());
            searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "distinguishedName"));

            // Neither sAMAccountName nor cn matched, so the call fails rather than returning null.
            if (searchResult.getEntryCount() <= 0) {
                throw new Exception("Could not find DN from {} " + objectIdentifier);
            }
        }
        // When several entries match, the first one the server returned is used.
        return searchResult.getSearchEntries().get(0).getAttributeValue("distinguishedName");
    }

    @Override
    public String getSamAccountNameByDn(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception {
        // Finds the object by an equality match on distinguishedName below domainDn and returns
        // the first match's sAMAccountName, the only attribute the helper requests. No match
        // throws.
        Filter samFilter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
        SearchResult searchResult = search(domainDn, samFilter);
        if (searchResult.getEntryCount() <= 0) {
            throw new Exception("Could not find samAccountName from DN " + objectIdentifier.getDn());
        }

        return searchResult.getSearchEntries().get(0).getAttributeValue("sAMAccountName");
    }

    /**
     * Subtree search that asks only for sAMAccountName, so callers can read nothing else from the
     * entries it returns.
     */
    private SearchResult search(String domainDn, Filter samFilter) throws Exception {
        return search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "sAMAccountName"));
    }

    /**
     * A non-blank DN is used as it is. Otherwise both NetBIOS domain and sAMAccountName must be
     * non-blank, and they trigger getDnBySamAccountName. If neither form is present, the call
     * fails with a RuntimeException.
     */
    private String resolveGroupDnByObjectIdentifier(LdapObjectIdentifier groupObjectIdentifier) throws Exception {
        if (StringUtils.isNotBlank(groupObjectIdentifier.getDn())) {
            return groupObjectIdentifier.getDn();
        } else if (StringUtils.isNotBlank(groupObjectIdentifier.getNetbiosDomain()) &&
                StringUtils.isNotBlank(groupObjectIdentifier.getSamAccountName())) {
            return getDnBySamAccountName(groupObjectIdentifier);
        }
        throw new RuntimeException("Must supply either the group [DN] or the group's {netbiosDomain, samAccountName}.");
    }

    @Override
    public void retrieveGroupsForLdapGroup(LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
        // Emits only the direct parents listed in the group's memberOf values, not the transitive
        // closure that getAllParentGroups computes.
        String groupDn = resolveGroupDnByObjectIdentifier(groupObjectIdentifier);

        for (String nestedGroupDn : this.getGroupsOfGroupUsingMemberOf(groupDn)) {
            groupConsumer.accept(LdapObjectIdentifier.createFromDn(nestedGroupDn));
        }
    }

    @Override
    public void retrieveMembersForLdapGroup(LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
        String groupDn = resolveGroupDnByObjectIdentifier(groupObjectIdentifier);

        // Searches the whole base DN using the filter from
        // LdapUtil.createSearchFilterForGroupsWithDN and reads member from the first entry only.
        final SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB,
            LdapUtil.createSearchFilterForGroupsWithDN(groupDn), "member"));

        if (searchResult.getSearchEntries().isEmpty()) {
            return; // no group found for the DN
        }

        // A group without member values makes getAttributeValues return null. The Optional turns
        // that into an empty array, so nothing is emitted. Each member DN, whether a user or a
        // group, goes to the consumer as a DN-only identifier.
        Stream.of(Optional.ofNullable(searchResult.getSearchEntries().get(0).getAttributeValues("member")).orElse(new String[0]))
            .map(g -> LdapObjectIdentifier.createFromDn(g))
            .forEach(groupConsumer);
    }

    @Override
    public void retrieveUsersForLdapGroup(String netbiosDomain, LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> userConsumer) throws Exception {
        // Unlike resolveGroupDnByObjectIdentifier, only sAMAccountName is checked before the
        // lookup. The lookup takes its domain from the identifier, while the netbiosDomain
        // argument is what labels the returned users.
        String groupDn;
        if (StringUtils.isNotBlank(groupObjectIdentifier.getDn())) {
            groupDn = groupObjectIdentifier.getDn();
        } else if (StringUtils.isNotBlank(groupObjectIdentifier.getSamAccountName())) {
            groupDn = this.getDnBySamAccountName(groupObjectIdentifier);
        } else {
            throw new RuntimeException("In order to call retrieveUsersForLdapGroup, must supply either the group [DN] or the group's {netbiosDomain, samAccountName}.");
        }

        // Each identifier pairs the caller's netbiosDomain with one sAMAccountName, and the set
        // has already removed duplicate names.
        for (String userSamAccountName : getUsersOfGroupUsingSamAccountName(groupDn)) {
            userConsumer.accept(LdapObjectIdentifier.createFromDomainSam(netbiosDomain, userSamAccountName));
        }
    }

    @Override
    public Set<String> getUserAndGroupSidsForUser(LdapObjectIdentifier userIdentifier) throws Exception {
        // Collects the user's own SID, its primary group SID and the SIDs of groups directly
        // listed in memberOf. Nested memberships are not followed here.
        Set<String> sids = Sets.newHashSet();

        // One attribute list serves both helpers: objectSid and primaryGroupID go to
        // getSidsForUser, and distinguishedName and memberOf go to getGroupSidsForUser.
        SearchResultEntry userEntry = getUserFromLdapByNetbios(userIdentifier, Arrays.asList("objectSid;binary", "distinguishedName", "memberOf", "primaryGroupID"));

        sids.addAll(getSidsForUser(userEntry));
        sids.addAll(getGroupSidsForUser(userEntry));

        return sids;
    }

    @Override
    public String getSid(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception {
        Filter samFilter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
        // The SID is requested in binary form and converted by LdapUtil.binarySidToStringSid. A
        // missing entry and an entry without the attribute both end in an exception.
        SearchResult searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "objectSid;binary"));

        if (searchResult.getEntryCount() <= 0) {
            throw new Exception("Could not find object class from DN " + objectIdentifier.getDn());
        }

        Attribute binarySid = searchResult.getSearchEntries().get(0).getAttribute("objectSid;binary");

        if (binarySid != null && binarySid.getValueByteArray() != null) {
            return LdapUtil.binarySidToStringSid(binarySid.getValueByteArray());
        }

        throw new Exception("Could not find SID for object: " + objectIdentifier.getDn());
    }

    @Override
    public Set<String> getUserAndGroupSidsRecursivelyForUser(LdapObjectIdentifier userIdentifier) throws Exception {
        // Uses the same user and primary group SIDs as getUserAndGroupSidsForUser, but takes the
        // group SIDs from tokenGroups, which the directory computes across nested memberships,
        // instead of from memberOf.
        Set<String> sids = Sets.newHashSet();

        SearchResultEntry userEntry = getUserFromLdapByNetbios(userIdentifier, Arrays.asList("objectSid;binary", "distinguishedName", "memberOf", "primaryGroupID"));

        sids.addAll(getSidsForUser(userEntry));

        sids.addAll(retrieveGroupSidsForUserUsingTokenGroups(userEntry.getDN()));

        return sids;
    }

    @Override
    public Set<String> getObjectClassByDn(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception {
        // Returns the set of all objectClass values of the first entry whose distinguishedName
        // equals the identifier's DN.
        Filter samFilter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
        SearchResult searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "objectClass"));

        if (searchResult.getEntryCount() <= 0) {
            throw new Exception("Could not find object class from DN " + objectIdentifier.getDn());
        }

        return Sets.newHashSet(searchResult.getSearchEntries().get(0).getAttributeValues("objectClass"));
    }

    @Override
    public SortedMap<String, String> getDomains() {
        // Returns the memoized map, which is null for the whole life of the instance if its one
        // load failed.
        return domainSupplier.get();
    }

    private SortedMap<String, String> getDomainsImpl() throws LDAPException {
        // Keys are ordered by descending comma count, then alphabetically, so deeper domains come
        // first. For example, DC=eu,DC=corp,DC=com (2 commas) sorts before DC=corp,DC=com (1
        // comma). Distinct keys never compare equal, so no domain is lost.
        final SortedMap<String, String> result = Maps.newTreeMap((o1, o2) -> ComparisonChain.start()
                .compare(StringUtils.countMatches(o2, ","), StringUtils.countMatches(o1, ","))
                .compare(o1, o2)
                .result());
        // Uses its own connection on the regular LDAP port instead of the pool, so the map can
        // load even before open has been called.
        try (LDAPConnection mainLdapConnection = this.ldapConnectionProvider.get()) {
            openLdapConnection(mainLdapConnection, false);
             SearchResult searchResult = mainLdapConnection.search(new SearchRequest(String.format("CN=Partitions,CN=Configuration,%s",
                    ldapProperties.baseDn()), SearchScope.SUB, "(nETBIOSName=*)", "nETBIOSName", "ncname"));

            // Each partition with a NetBIOS name contributes ncname to nETBIOSName. A repeated
            // ncname overwrites the earlier value, and the previous value returned by put is
            // ignored.
            searchResult.getSearchEntries().forEach(sre -> {
                String s = result.put(sre.getAttributeValue("ncname"), sre.getAttributeValue("nETBIOSName"));
            });
        }
        return result;
    }

    /**
     * Does a case-insensitive suffix match in the deepest-first key order. With
     * DC=eu,DC=corp,DC=com mapped to EU and DC=corp,DC=com mapped to CORP, the DN
     * CN=Ann,OU=Staff,DC=eu,DC=corp,DC=com yields EU because that key is tried first. It returns
     * null when the map failed to load or no key is a suffix.
     */
    private String getNetbiosDomainForDn(String dn) {
        final SortedMap<String, String> domains = domainSupplier.get();
        if (domains == null) {
            return null;
        }
        for (String domainDn : domains.keySet()) {
            if (StringUtils.endsWithIgnoreCase(dn, domainDn)) {
                return domains.get(domainDn);
            }
        }
        return null;
    }

    @Override
    public void retrieveLdapChanges(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize) throws Exception {
        // Updates are streamed before deletions into the same consumer, each through its own paged
        // search, so a caller sees every UPDATE before any DELETE.
        this.retrieveUpdates(since, changes, pageSize);
        this.retrieveDeletions(since, changes, pageSize);
    }

    private void retrieveDeletions(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize) throws Exception {
        // Matches entries that match the user or group filter, were changed at or after since but
        // not created at or after since, and have isDeleted set to TRUE. An object both created
        // and deleted after since therefore yields no DELETE.
        SearchRequest searchRequest = new SearchRequest
                (ldapProperties.baseDn(), SearchScope.SUB,
                        Filter.createANDFilter(Filter.createANDFilter(Filter.createGreaterOrEqualFilter("whenChanged", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)),
                                Filter.createNOTFilter(Filter.createGreaterOrEqualFilter("whenCreated", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)))),
                                Filter.createORFilter(Filter.create(ldapProperties.userFilter()), Filter.create(ldapProperties.groupFilter())),
                                Filter.createEqualityFilter("isDeleted", "TRUE")),
                        "distinguishedName", "objectClass", "sAMAccountName", "whenChanged", "userPrincipalName");
        // A null cookie asks for the first page. Each response's cookie resumes the next page, and
        // the loop ends once the server reports no more results.
        ASN1OctetString resumeCookie = null;
        do {
            // The controls are replaced on every pass because the paged control carries the
            // current cookie, and the second control has to be sent again with each page.
            searchRequest.setControls(
                    new SimplePagedResultsControl(pageSize, resumeCookie),
                    new Control("1.2.840.113556.1.4.417")); // Tombstone oid

            final SearchResult searchResult = search(searchRequest);
            for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
                // Deleted entries get no userPrincipalName in their identifier. Their NetBIOS
                // domain comes from the DN suffix map and is null when no known domain matches.
                changes.accept(new LdapChange(LdapChangeType.DELETE,
                        LdapObject.instance()
                                .setLdapObjectIdentifier(new LdapObjectIdentifier(getNetbiosDomainForDn(searchResultEntry.getDN()),
                                        searchResultEntry.getAttributeValue("sAMAccountName"),
                                        searchResultEntry.getDN(),
                                        null))
                                .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                                .setObjectClasses(Sets.newHashSet(searchResultEntry.getObjectClassValues()))));
            }

            final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
            if (responseControl != null && responseControl.moreResultsToReturn()) {
                resumeCookie = responseControl.getCookie();
            } else {
                resumeCookie = null;
            }

        } while (resumeCookie != null);
    }

    private void retrieveUpdates(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize) throws Exception {
        // This filter does not exclude newly created objects, so creations since the given time
        // arrive as UPDATE changes too.
        SearchRequest searchRequest = new SearchRequest(
                ldapProperties.baseDn(), SearchScope.SUB,
                Filter.createANDFilter(Filter.createGreaterOrEqualFilter("whenChanged", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)),
                        Filter.createORFilter(Filter.create(ldapProperties.userFilter()), Filter.create(ldapProperties.groupFilter()))),
                "distinguishedName", "objectClass", "sAMAccountName", "memberOf", "member", "whenChanged", "userPrincipalName", "objectSid");
        ASN1OctetString resumeCookie = null;
        do {
            // Only the paged control is set here, carrying the latest cookie, and it replaces the
            // previous page's control.
            searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie));
            final SearchResult searchResult = search(searchRequest);
            for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
                // Both memberOf and member are copied, so a changed group reports its parents and
                // its members. objectSid is requested without the binary option and read as raw
                // bytes for conversion.
                changes.accept(new LdapChange(LdapChangeType.UPDATE,
                        LdapObject.instance()
                                .setLdapObjectIdentifier(new LdapObjectIdentifier(getNetbiosDomainForDn(searchResultEntry.getDN()),
                                        searchResultEntry.getAttributeValue("sAMAccountName"),
                                        searchResultEntry.getDN(),
                                        searchResultEntry.getAttributeValue("userPrincipalName")))
                                .setMemberOf(getMemberOf(searchResultEntry))
                                .setMembers(getMembers(searchResultEntry))
                                .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                                .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
                                .setObjectClasses(Sets.newHashSet(searchResultEntry.getObjectClassValues()))));

            }
            final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
            if (responseControl != null && responseControl.moreResultsToReturn()) {
                resumeCookie = responseControl.getCookie();
            } else {
                resumeCookie = null;
            }

        } while (resumeCookie != null);
    }

    /**
     * Returns a new mutable set, empty rather than null when the entry has no memberOf.
     */
    private Set<String> getMemberOf(SearchResultEntry searchResultEntry) {
        Set<String> members = Sets.newHashSet();
        if (searchResultEntry.hasAttribute("memberOf")) {
            for (String nextGroup : searchResultEntry.getAttribute("memberOf").getValues()) {
                members.add(nextGroup);
            }
        }
        return members;
    }

    /**
     * Same as getMemberOf for the member attribute. Callers get an empty set for entries such as
     * users that have no members.
     */
    private Set<String> getMembers(SearchResultEntry searchResultEntry) {
        Set<String> members = Sets.newHashSet();
        if (searchResultEntry.hasAttribute("member")) {
            for (String nextGroup : searchResultEntry.getAttribute("member").getValues()) {
                members.add(nextGroup);
            }
        }
        return members;
    }

    /**
     * Depth-first walk that adds groupDn and then every ancestor reachable through memberOf. The
     * shared set is both result and visited marker: with A memberOf B and B memberOf A, it adds A,
     * finds B, adds B, finds A already present and stops. Blank DNs are skipped, and recursion
     * depth grows with nesting depth.
     */
    private void getAllParentGroups(String groupDn, Set<String> parentGroupsInfo) throws Exception {
        if (StringUtils.isNotBlank(groupDn)) {
            parentGroupsInfo.add(groupDn);

            final Set<String> parentGroups = getGroupsOfGroupUsingMemberOf(groupDn);
            for (String group : parentGroups) {
                if (!parentGroupsInfo.contains(group)) {
                    // recursive
                    getAllParentGroups(group, parentGroupsInfo);
                }
            }

        }
    }

    /**
     * Collects the values of every attribute returned for each matching entry. Only memberOf is
     * requested, so this is the deduplicated union of direct parent DNs.
     */
    private Set<String> getGroupsOfGroupUsingMemberOf(String groupDn) throws Exception {
        Set<String> parentGroups = Sets.newHashSet();

        final SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB,
                LdapUtil.createSearchFilterForGroupsWithDN(groupDn), "memberOf"));

        for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
            for (Attribute attribute : searchResultEntry.getAttributes()) {
                for (String nextGroup : attribute.getValues()) {
                    parentGroups.add(nextGroup);
                }
            }
        }

        return parentGroups;
    }

    /**
     * Follows the same pattern using LdapUtil.createSearchFilterForUsersWithDN and sAMAccountName.
     * The result is the deduplicated sAMAccountName values of all matching entries.
     */
    private Set<String> getUsersOfGroupUsingSamAccountName(String groupDn) throws Exception {
        Set<String> users = Sets.newHashSet();

        final SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB,
                LdapUtil.createSearchFilterForUsersWithDN(groupDn), "sAMAccountName"));

        for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
            for (Attribute attribute : searchResultEntry.getAttributes()) {
                for (String nextUser : attribute.getValues()) {
                    users.add(nextUser);
                }
            }
        }

        return users;
    }

    /**
     * Looks up the user by NetBIOS domain and sAMAccountName, writes its DN into userDn, and
     * returns its memberOf values plus any resolved primary group. TOKEN_GROUPS requests
     * primaryGroupID and binary objectSid, RECURSIVE adds memberOf, and IN_CHAIN leaves the
     * attribute list empty.
     */
    private Set<String> getUserDnAndPrimaryGroups(LdapObjectIdentifier userObjectIdentifier, StringBuilder userDn) throws Exception {
        Set<String> result = Sets.newHashSet();
        List<String> attributes = Lists.newArrayList();

        if (isTokenGroups) {
            attributes.add("primaryGroupID");
            attributes.add("objectSid;binary");
        } else if (isRecursive) {
            attributes.add("memberOf");
            attributes.add("primaryGroupID");
            attributes.add("objectSid;binary");
        }

        // Both NetBIOS domain and sAMAccountName must be non-blank. An identifier carrying only a
        // DN is rejected by the exception in the else branch.
        if ((StringUtils.isNotBlank(userObjectIdentifier.getNetbiosDomain())) &&
            StringUtils.isNotBlank(userObjectIdentifier.getSamAccountName())) {
            final SearchResultEntry userQuerySearchResultEntry = getUserFromLdapByNetbios(userObjectIdentifier, attributes);
            userDn.append(userQuerySearchResultEntry.getDN());

            // In order to resolve the primary group SID to the primary group DN
            byte[] userSid = userQuerySearchResultEntry.hasAttribute("objectSid;binary") ? userQuerySearchResultEntry.getAttribute("objectSid;binary").getValueByteArray():null;
            String primaryGroupId = userQuerySearchResultEntry.hasAttribute("primaryGroupID") ? userQuerySearchResultEntry.getAttributeValue("primaryGroupID"): null;

            // Initial group query "memberOf" attribute
            if (userQuerySearchResultEntry.hasAttribute("memberOf")) {
                for (String nextGroup : userQuerySearchResultEntry.getAttribute("memberOf").getValues()) {
                    result.add(nextGroup);
                }
            }

            // IN_CHAIN asks for the primary group's sAMAccountName and RECURSIVE for its DN. Since
            // the flags are exclusive, at most one call runs, and TOKEN_GROUPS resolves nothing
            // here.
            if (userSid != null && primaryGroupId != null) {
                String primaryGroupName = null;
                if (isInChain) {
                    primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId,true);
                }
                if (isRecursive) {
                    primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId,false);
                }
                if (primaryGroupName != null) {     // add to member of set
                    result.add(primaryGroupName);
                }
            }

            return result;
        } else {
            throw new Exception("Currently can only call \"retrieveGroups\" when ldap object identifier for user is netbiosDomain\\samAccountName");
        }
    }

    /**
     * Searches below the user's domain DN, found through the cached NetBIOS lookup, for an
     * objectClass=user entry with the escaped sAMAccountName. It returns the first match and
     * throws when there is none.
     */
    private SearchResultEntry getUserFromLdapByNetbios(LdapObjectIdentifier userObjectIdentifier, List<String> attributes) throws Exception {

        String userBaseDn = getDnFromNetbiosDomain(userObjectIdentifier.getNetbiosDomain());
        final SearchResult userQueryResult = search(new SearchRequest(userBaseDn, SearchScope.SUB,
                String.format("(&(objectClass=user)(sAMAccountName=%s))",
                        LdapUtil.ldapEscape(userObjectIdentifier.getSamAccountName())), attributes.toArray(new String[0])));

        if (userQueryResult.getEntryCount() <= 0) {
            throw new Exception("Could get primary group of user because could not find user: " + userObjectIdentifier);
        } else {
            final SearchResultEntry userQuerySearchResultEntry = userQueryResult.getSearchEntries().get(0);
            return userQuerySearchResultEntry;
        }
    }

    /**
     * Returns null for a null or empty SID, a blank primaryGroupID or no matching group. Otherwise
     * it searches the base DN with LdapUtil.createSearchFilterForPrimaryGroup and returns the
     * first match's sAMAccountName when returnSamAccountName is true, else its DN.
     */
    private String getPrimaryGroupForTheSearchUser(byte[] userSid, String primaryGroupId, boolean returnSamAccountName) throws Exception {

        // In order to resolve the primary group SID to the primary group DN
        if (userSid == null || userSid.length == 0 || StringUtils.isBlank(primaryGroupId)) {
            return null;
        }

        String primaryGroupDN = null;
        String samAccountName = null;

        final SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB,
                LdapUtil.createSearchFilterForPrimaryGroup(userSid, primaryGroupId), "sAMAccountName"));
        if (searchResult != null && searchResult.getEntryCount() > 0) {
            SearchResultEntry entry = searchResult.getSearchEntries().get(0);
            primaryGroupDN = entry.getDN();
            samAccountName = entry.getAttributeValue("sAMAccountName");
        }

        String result = primaryGroupDN;
        if (returnSamAccountName) {
            result = samAccountName;
        }
        return result;
    }

    /**
     * Resolves groups in two steps: tokenGroups yields SIDs, then one paged search turns those
     * SIDs into group identifiers.
     */
    private void retrieveGroupsUsingTokenGroups(String userDN, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
        final Set<String> sids = retrieveGroupSidsForUserUsingTokenGroups(userDN);
        resolveGroupsFromSIDs(sids, groupConsumer);
    }

    private Set<String> retrieveGroupSidsForUserUsingTokenGroups(String userDN) throws Exception {
        // tokenGroups is a constructed attribute that Active Directory returns only on a
        // base-scope read of the user entry itself, hence SearchScope.BASE on the user DN.
        final SearchResult searchResult = search(new SearchRequest(userDN, SearchScope.BASE,
                "(objectClass=user)", "tokenGroups;binary"));

        Set<String> sids = Sets.newHashSet();
        for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
            for (Attribute attribute : searchResultEntry.getAttributes()) {
                // Every value of every returned attribute is converted. Only tokenGroups is
                // requested, so each value is one binary SID.
                for (byte[] sidByteArrays : attribute.getValueByteArrays()) {
                    sids.add(LdapUtil.binarySidToStringSid(sidByteArrays));
                }
            }
        }

        return sids;
    }

    private void getGroupsUsingInChainQuery(String userDn, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
        // An empty byte array marks the first page and becomes a null resume cookie. Pages hold
        // 1000 entries, and the loop returns once the server reports no more results.
        byte[] cookie = new byte[0];

        do {
            final ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);

            // The request is rebuilt on each pass from LdapUtil.createSearchFilterForInChainQuery,
            // and only the cookie changes between pages.
            final SearchRequest searchRequest = new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSearchFilterForInChainQuery(userDn), "distinguishedName", "sAMAccountName");
            searchRequest.setControls(new SimplePagedResultsControl(1000, resumeCookie));
            final SearchResult searchResult = search(searchRequest);

            retrieveGroups(groupConsumer, searchResult);

            final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);

            if (responseControl != null && responseControl.moreResultsToReturn()) {
                cookie = responseControl.getCookie().getValue();
            } else {
                return;
            }
        } while (true);
    }

    /**
     * Derives each group's NetBIOS domain from its DN. Lowercasing
     * CN=Admins,OU=Groups,DC=corp,DC=com and cutting at the first dc= gives dc=corp,dc=com, which
     * is then looked up and cached in lowercase. A DN with no dc= makes substring(-1) throw. The
     * emitted identifier keeps the entry's original-case DN.
     */
    private void retrieveGroups(Consumer<LdapObjectIdentifier> groupConsumer, SearchResult searchResult) throws Exception {
        for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
            final String groupDn = StringUtils.lowerCase(searchResultEntry.getAttributeValue("distinguishedName"));
            final String domainDn = groupDn.substring(groupDn.indexOf("dc="));
            final String netbiosDomain = this.getNetbiosDomainFromDomainDn(domainDn);
            final String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");
            groupConsumer.accept(new LdapObjectIdentifier(netbiosDomain, samAccountName, searchResultEntry.getDN(), null));
        }
    }

    private void resolveGroupsFromSIDs(Set<String> sids, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
        // Uses the same paging loop as the in-chain query. The filter from
        // LdapUtil.createSidFilter covers the whole SID set in a single request per page.
        byte[] cookie = new byte[0];

        do {
            final ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);

            final SearchRequest searchRequest = new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB,
                    LdapUtil.createSidFilter(sids), "distinguishedName", "sAMAccountName");
            searchRequest.setControls(new SimplePagedResultsControl(1000, resumeCookie));
            final SearchResult searchResult = search(searchRequest);

            retrieveGroups(groupConsumer, searchResult);

            final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);

            if (responseControl != null && responseControl.moreResultsToReturn()) {
                cookie = responseControl.getCookie().getValue();
            } else {
                return;
            }
        } while (true);
    }

    /**
     * Builds one OR of distinguishedName equality filters and runs a single unpaged search, so
     * every group in the set is resolved by one request.
     */
    private void resolveGroupsFromDNs(Set<String> groupDns, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
        List<Filter> groupDnFilter = Lists.newArrayList();
        for (String groupDn : groupDns) {
            groupDnFilter.add(Filter.createEqualityFilter("distinguishedName", groupDn));
        }

        final SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB,
                Filter.createORFilter(groupDnFilter), "distinguishedName", "sAMAccountName"));

        retrieveGroups(groupConsumer, searchResult);
    }

    /**
     * Connects to ldapHost on the global catalog port only when the caller allows it and
     * useGlobalCatalog is on, otherwise on ldapPort. It then does a simple bind with the
     * configured principal and password, and connect or bind failures surface as LDAPException.
     */
    private void openLdapConnection(LDAPConnection connection, boolean useGlobalCatalogIfEnabled) throws LDAPException {
        connection.connect(ldapProperties.ldapHost(),
                useGlobalCatalogIfEnabled && ldapProperties.useGlobalCatalog() ?
                ldapProperties.globalCatalogPort() :
                ldapProperties.ldapPort());
        SimpleBindRequest bind = new SimpleBindRequest(ldapProperties.userPrincipal(), ldapProperties.password());
        connection.bind(bind);
    }

    /**
     * Reads the entry named CN=<netbiosDomain> under CN=Partitions,CN=Configuration,<baseDn> and
     * returns its ncname, the domain DN. When no entry comes back, it logs an error and returns an
     * empty string, which the caller caches.
     */
    private String queryLDAPForDomainDN(String netbiosDomain, LDAPConnection mainLdapConnection) throws Exception {
        SearchResult searchResult;
        searchResult = mainLdapConnection.search(new SearchRequest(String.format("CN=%s,CN=Partitions,CN=Configuration,%s",
                netbiosDomain, ldapProperties.baseDn()), SearchScope.SUB, "(objectClass=*)", "ncname"));

        if (searchResult.getEntryCount() <= 0) {
            logger.error("Could not find DN from netbiosDomain {}", netbiosDomain);
            return "";
        }
        return searchResult.getSearchEntries().get(0).getAttributeValue("ncname");
    }

    /**
     * Finds the partition whose ncname equals domainDn and returns its nETBIOSName. No match is
     * logged and returns an empty string.
     */
    private String queryLDAPForNetbiosNameFromDN(String domainDn, LDAPConnection mainLdapConnection) throws Exception {
        Filter ncNameFilter = Filter.createEqualityFilter("ncname", domainDn);
        SearchResult searchResult;
        searchResult = mainLdapConnection.search(new SearchRequest(String.format("CN=Partitions,CN=Configuration,%s",
                ldapProperties.baseDn()), SearchScope.SUB, ncNameFilter, "nETBIOSName"));

        if (searchResult.getEntryCount() <= 0) {
            logger.error("Could not find netbiosDomain from DN {}", domainDn);
            return "";
        }
        return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
    }

    private String queryLDAPForNetbiosNameFromFqdn(String fqdn, LDAPConnection mainLdapConnection) throws Exception {
        // Requires both a nETBIOSName and a dnsRoot equal to the FQDN, for example corp.example.
        // No match is logged and returns an empty string.
        Filter ncNameFilter = Filter.createANDFilter(Filter.createPresenceFilter("nETBIOSName"),
                Filter.createEqualityFilter("dnsRoot", fqdn));
        SearchResult searchResult;
        searchResult = mainLdapConnection.search(new SearchRequest(String.format("CN=Partitions,CN=Configuration,%s",
                ldapProperties.baseDn()), SearchScope.SUB, ncNameFilter, "nETBIOSName"));

        if (searchResult.getEntryCount() <= 0) {
            logger.error("Could not find netbiosDomain from FQDN {}", fqdn);
            return "";
        }
        return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
    }

    /**
     * Turns the user's memberOf DNs into one filter, the configured group filter AND any of the
     * DNs, and returns each match's binary objectSid as a string SID. With no memberOf values, no
     * search is made and the set stays empty.
     */
    private Set<String> getGroupSidsForUser(SearchResultEntry entry) throws Exception {
        Set<String> sids = Sets.newHashSet();

        String userDn = entry.getDN();
        logger.debug("User dn: {}", userDn);

        Attribute groupDns = entry.getAttribute("memberOf");

        List<Filter> groupDnFilters = Lists.newArrayList();
        if (groupDns != null && groupDns.getValues() != null) {
            groupDnFilters.addAll(
                    Arrays.stream(groupDns.getValues()).map(gdn ->
                            Filter.createEqualityFilter("distinguishedName", gdn))
                            .collect(Collectors.toList()));
        }
        if (groupDnFilters.isEmpty()) {
            return sids;
        }
        // Only direct memberships are searched, so a group that matches the DN list but not
        // groupFilter adds nothing.
        Filter groupFilter = Filter.createANDFilter(Filter.create(ldapProperties.groupFilter()),
                Filter.createORFilter(groupDnFilters));

        try {
            // Searches under the group base DN (else baseDn) and applies the configured group
            // filter. Groups outside it, or not matching that filter, contribute no SID.
            SearchResult groups = search(
                    new SearchRequest(StringUtils.defaultIfBlank(ldapProperties.groupBaseDn(), ldapProperties.baseDn()), SearchScope.SUB, groupFilter, "objectSid;binary",
                            "sAMAccountName", "memberOf"));

            groups.getSearchEntries().forEach(group -> {
                byte[] gsid = group.getAttributeValueBytes("objectSid;binary");
                // Groups returned without a SID are skipped instead of failing the whole call.
                if (gsid == null) return;

                String groupSid = LdapUtil.binarySidToStringSid(gsid);
                sids.add(groupSid);
                logger.debug("Group SID | Data: {} | {}", groupSid, group);
            });

        } catch (LDAPException e) {
            throw new RuntimeException(e);
        }

        return sids;
    }

    /**
     * Returns the user SID and the primary group SID that LdapUtil.getPrimaryGroupSid derives from
     * it and primaryGroupID. An entry without a binary objectSid gives an empty set.
     */
    private Set<String> getSidsForUser(SearchResultEntry entry) {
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
     * Fetches one page of users per call. An empty cookie starts at the first page, and the
     * Optional holds the cookie for the next call or is empty after the last page. The cookie
     * array must not be null, since its length is read.
     */
    @Override
    public Optional<byte[]> getUsers(String baseDN, int pageSize, byte[] cookie, Consumer<LdapObject> userConsumer) throws Exception {
        final ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);

        final SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB,
                ldapProperties.userFilter(), "userPrincipalName", "sAMAccountName", "whenChanged", "memberOf", "objectSid");
        searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie));
        final SearchResult searchResult = search(searchRequest);

        for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
            final String userPrincipalName = searchResultEntry.getAttributeValue("userPrincipalName");
            final String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");
            final Set<String> memberOf = searchResultEntry.hasAttribute("memberOf") ?
                    Sets.newHashSet(searchResultEntry.getAttributeValues("memberOf")) : Collections.emptySet();

            // The NetBIOS domain comes first from the DN suffix map and, when that is blank, from
            // the FQDN taken from the UPN or the DN.
            String netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());

            if (StringUtils.isBlank(netbiosDomain)) {
                // Attempt to fetch from fqdn
                String fqdn = getFqdn(searchResultEntry, userPrincipalName);
                netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
            }

            if (netbiosDomain != null) {
                userConsumer.accept(LdapObject.instance()
                        .setLdapObjectIdentifier(new LdapObjectIdentifier(netbiosDomain,
                                samAccountName,
                                searchResultEntry.getDN(),
                                userPrincipalName))
                        .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                        .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
                        .setMemberOf(memberOf));
            } else {
                logger.error("Could not find a netbios domain for user: {}", searchResultEntry);
            }
        }

        // Only the cookie leaves this method. The caller drives paging by passing it back on the
        // next call.
        final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
        if (responseControl != null && responseControl.moreResultsToReturn()) {
            return Optional.of(responseControl.getCookie().getValue());
        }
        return Optional.empty();
    }

    private String getFqdn(SearchResultEntry searchResultEntry, String userPrincipalName) {
        if (StringUtils.contains(userPrincipalName, "@")) {
            String[] spl = userPrincipalName.split("@");
            if (spl.length > 1) return spl[1];
            else return getFqdnFromDN(searchResultEntry);
        } else {
            return getFqdnFromDN(searchResultEntry);
        }
    }

    /**
     * Uses only the last two dc= components: cn=ann,ou=staff,dc=eu,dc=corp,dc=com splits into
     * pieces ending in corp, and com, giving corp.com. A DN with no dc= leaves one piece, so index
     * length-2 is -1 and throws.
     */
    private String getFqdnFromDN(SearchResultEntry searchResultEntry) {
        String[] splitDc = searchResultEntry.getDN().toLowerCase().split("dc=");
        return StringUtils.replace(splitDc[splitDc.length - 2], ",", "") + "." + StringUtils.replace(splitDc[splitDc.length - 1], ",", "");
    }

    @Override
    public Optional<byte[]> getGroups(String baseDN, int pageSize, byte[] cookie, Consumer<LdapObject> groupConsumer) throws Exception {
        final ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);

        final SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB,
                ldapProperties.groupFilter(), "distinguishedName", "sAMAccountName", "memberOf", "member", "whenChanged", "objectSid");
        searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie));
        final SearchResult searchResult = search(searchRequest);

        for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
            String netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());

            if (StringUtils.isBlank(netbiosDomain)) {
                netbiosDomain = getNetbiosDomainFromDomainDn(baseDN);
            }

            final Set<String> memberOf = searchResultEntry.hasAttribute("memberOf") ?
                    Sets.newHashSet(searchResultEntry.getAttributeValues("memberOf")) : Collections.emptySet();
            final Set<String> members = searchResultEntry.hasAttribute("member") ?
                    Sets.newHashSet(searchResultEntry.getAttributeValues("member")) : Collections.emptySet();

            // The identifier's DN is taken from the distinguishedName attribute value rather than
            // from getDN, and no UPN is set for groups.
            groupConsumer.accept(LdapObject.instance().setLdapObjectIdentifier(
                    new LdapObjectIdentifier(netbiosDomain, searchResultEntry.getAttributeValue("sAMAccountName"),
                            searchResultEntry.getAttributeValue("distinguishedName"), null))
                    .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
                    .setMemberOf(memberOf)
                    .setMembers(members)
                    .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged")));
        }

        final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
        if (responseControl != null && responseControl.moreResultsToReturn()) {
            return Optional.of(responseControl.getCookie().getValue());
        }
        return Optional.empty();
    }

    @Override
    public LdapObjectIdentifier searchUserBySid(String sid) throws Exception {
        // Searches users whose objectSid equals the given string SID. It returns the first entry
        // whose UPN yields a NetBIOS domain and returns null when none does.
        final Filter filter = Filter.createANDFilter(Filter.createEqualityFilter("objectClass", "user"),
                Filter.createEqualityFilter("objectSid", sid));
        final SearchRequest searchRequest = new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB,
                filter, "userPrincipalName", "distinguishedName", "sAMAccountName");

        final SearchResult searchResult = search(searchRequest);

        return searchResult.getSearchEntries().stream().map(searchResultEntry -> {
            final String userPrincipalName = searchResultEntry.getAttributeValue("userPrincipalName");
            final String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");

            // Entries without a UPN are skipped, and so are entries whose FQDN lookup throws; that
            // exception is logged and not rethrown.
            if(userPrincipalName != null) {
                final String fqdn = getFqdn(searchResultEntry, userPrincipalName);

                String netbiosDomain = null;
                try {
                    netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
                } catch (Exception e) {
                    logger.error("Exception while fetching netbios domain from fqdn: {}", e.getMessage());
                }

                if (netbiosDomain != null) {
                    return new LdapObjectIdentifier(netbiosDomain,
                        samAccountName,
                        searchResultEntry.getAttributeValue("distinguishedName"),
                        userPrincipalName);
                }
            }
            return null;
        })
        .filter(Objects::nonNull)
        .findFirst().orElse(null);
    }

    /**
     * Single path for pooled searches; it is package-private and marked for test use so it can be
     * called or stubbed in tests.
     */
    @VisibleForTesting
    SearchResult search(SearchRequest searchRequest) throws Exception {
        // The connection is returned in finally, after success and after failure alike.
        final LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
        try {
            logger.debug("Performing LDAP search {}", searchRequest);
            return ldapConnection.search(searchRequest);
        } catch (LDAPException e) {
            // The rethrown Exception carries the request text and the LDAP error so logs show
            // which query failed, with the LDAPException kept as its cause.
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
