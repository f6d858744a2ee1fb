/*
 * Adapts an Active Directory style directory to the LdapComponent interface through the UnboundID
 * SDK. open() connects and binds one seed connection and builds the connection pool from it, and
 * the package-private search(...) borrows from that pool for most queries. Lookups between NetBIOS
 * domain names, partition DNs and DNS names query the CN=Partitions configuration container and
 * keep their answers in three bounded caches, while the whole partition map is loaded once and
 * memoized. A user's groups are found by one of three configured strategies: tokenGroups SIDs, an
 * IN_CHAIN filter, or walking memberOf upward. Full and incremental syncs page through users and
 * groups and hand each entry to a caller-supplied consumer; open() must have run before any method
 * that touches the pool.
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

public class UnboundidLdapComponent implements LdapComponent
{
    private static final Logger logger = LoggerFactory.getLogger(UnboundidLdapComponent.class);

    /**
     * Base attribute list for getUsers. Each call copies it into a new set before adding the
     * configured additional attributes, so these calls never change the shared set. objectSid is
     * requested without the ;binary option, and its raw bytes are read later with
     * getAttributeValueBytes.
     */
    public static final HashSet<String> USER_ATTRIBUTES_TO_FETCH = Sets.newHashSet(
            "userPrincipalName",
            "sAMAccountName",
            "whenChanged",
            "memberOf",
            "objectSid"
    );

    /**
     * Base attribute list for getGroups, copied per call in the same way as
     * USER_ATTRIBUTES_TO_FETCH. member and memberOf are both fetched so each group object carries
     * links in both directions.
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
     * Assigned only by open(), after a successful connect and bind. Every pooled search
     * dereferences it, so those methods need open() to have been called first; close() tolerates
     * null.
     */
    private LDAPConnectionPool ldapConnectionPool;
    /**
     * Supplies new, unconnected connections. One seeds the pool in open(). Others are opened on
     * demand on the regular LDAP port for configuration-partition lookups and closed by
     * try-with-resources.
     */
    private final Provider<LDAPConnection> ldapConnectionProvider;
    private LDAPConfig.Properties ldapProperties;

    /**
     * NetBIOS domain to partition DN, keyed by the exact string the caller passed, so keys that
     * differ only in case are cached separately. The query methods return "" when nothing matches,
     * and that "" is cached and returned on later calls without another query. The cache holds at
     * most 10000 entries per map.
     */
    private Cache<String, String> domainNetbiosToDNCache = CacheBuilder.newBuilder().maximumSize(10000L).build();
    /**
     * Partition DN to NetBIOS name. retrieveGroups fills it with lowercased DNs, while
     * getNetbiosDomainForGroup uses the search base exactly as given.
     */
    private Cache<String, String> domainDNToNetbiosCache = CacheBuilder.newBuilder().maximumSize(10000L).build();
    /**
     * DNS name (taken from a UPN suffix or from the DC components of a DN) to NetBIOS name. An
     * empty FQDN is cached like any other key.
     */
    private Cache<String, String> domainFQDNToNetbiosCache = CacheBuilder.newBuilder().maximumSize(10000L).build();
    /**
     * Loads the partition map lazily on the first get(). A failure is logged and null is returned.
     * Guava's memoize keeps the first result, so later calls also get null without retrying, and
     * callers must handle a null map.
     */
    private Supplier<SortedMap<String, String>> domainSupplier =
            Suppliers.memoize(() -> {
                try {
                    return getDomainsImpl();
                } catch (Exception e) {
                    logger.error("Criticial error - could not get domains for ldap instance.", e);
                }
                return null;
            });

    /**
     * Exactly one of these three flags is true when ldapReadGroupType matches "TOKEN_GROUPS",
     * "RECURSIVE" or "IN_CHAIN" exactly (case-sensitive). Any other value leaves all three false,
     * and retrieveGroupsForUser then reports no groups.
     */
    private boolean isTokenGroups;
    private boolean isRecursive;
    private boolean isInChain;

    @Inject
    public UnboundidLdapComponent(LDAPConfig ldapConfig, Provider<LDAPConnection> ldapConnectionProvider)
    {
        this.ldapConnectionProvider = ldapConnectionProvider;
        // The settings are read once here. Later changes to the config object are not seen by the
        // read-group flags computed below.
        ldapProperties = ldapConfig.activeDirectoryLdapSettings();
        isTokenGroups = ldapProperties.ldapReadGroupType().equals("TOKEN_GROUPS");
        isRecursive = ldapProperties.ldapReadGroupType().equals("RECURSIVE");
        isInChain = ldapProperties.ldapReadGroupType().equals("IN_CHAIN");
    }

    @Override
    public void open() throws Exception
    {
        // The seed connection is connected and bound before the pool is built from it, so the pool
        // starts with an authenticated connection. The flag passed here selects the global catalog
        // port when that is enabled.
        LDAPConnection ldapConnection = ldapConnectionProvider.get();
        try
        {
            openLdapConnection(ldapConnection, true);
            // The initial and maximum pool sizes come from the configuration. If connect, bind or
            // pool creation throws, the seed connection is closed and the exception is rethrown,
            // and ldapConnectionPool stays null.
            ldapConnectionPool = new LDAPConnectionPool(ldapConnection,
                    ldapProperties.connectionPoolInitial(),
                    ldapProperties.connectionPoolMax());
        }
        catch (Exception e)
        {
            ldapConnection.close();
            throw e;
        }
    }

    @Override
    public void close()
    {
        if(ldapConnectionPool != null)
        {
            ldapConnectionPool.close();
        }
        // Guava's cleanUp only performs pending maintenance and does not invalidate entries.
        // Cached domain mappings therefore survive close().
        domainNetbiosToDNCache.cleanUp();
        domainDNToNetbiosCache.cleanUp();
        domainFQDNToNetbiosCache.cleanUp();
    }

    @Override
    public String getDnFromNetbiosDomain(String netbiosDomain) throws Exception
    {
        // Served from the cache when present. A cached "" (a domain that was not found earlier)
        // also counts as present and is returned as is.
        String dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
        if(dn==null)
        {
            // With the global catalog enabled, the pool points at the global catalog port, so this
            // lookup opens its own connection on the plain LDAP port (openLdapConnection with
            // false). try-with-resources closes that connection afterwards.
            if(ldapProperties.useGlobalCatalog())
            {
                try(LDAPConnection mainLdapConnection = ldapConnectionProvider.get();) {
                    openLdapConnection(mainLdapConnection, false);
                    domainNetbiosToDNCache.put(netbiosDomain, queryLDAPForDomainDN(netbiosDomain, mainLdapConnection));
                }
            }
            else
            {
                // Without the global catalog, the lookup borrows a pooled connection and always
                // returns it in the finally block, even if the query throws.
                LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
                try
                {
                    domainNetbiosToDNCache.put(netbiosDomain, queryLDAPForDomainDN(netbiosDomain, ldapConnection));
                }
                finally
                {
                    ldapConnectionPool.releaseConnection(ldapConnection);
                }
            }
            // The value is read back from the cache rather than taken from the query result. For
            // example "CORP" resolves through the crossRef entry
            // CN=CORP,CN=Partitions,CN=Configuration,<baseDn> to its ncname, such as
            // "DC=corp,DC=example,DC=com".
            dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
            logger.debug("Fetched and cached DN={} of netbiosDomain={}", dn, netbiosDomain);
        }
        return dn;
    }

    @Override
    public String getNetbiosDomainFromDomainDn(String dn) throws Exception
    {
        // Same cache-then-query pattern as getDnFromNetbiosDomain, in the reverse direction. The
        // partition container is searched for a crossRef whose ncname equals the DN, and its
        // nETBIOSName is returned.
        String netbiosDomain = domainDNToNetbiosCache.getIfPresent(dn);
        if(netbiosDomain==null)
        {
            if(ldapProperties.useGlobalCatalog())
            {
                try(LDAPConnection mainLdapConnection = ldapConnectionProvider.get();) {
                    openLdapConnection(mainLdapConnection, false);
                    domainDNToNetbiosCache.put(dn, queryLDAPForNetbiosNameFromDN(dn, mainLdapConnection));
                }
            }
            else
            {
                LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
                try
                {
                    domainDNToNetbiosCache.put(dn, queryLDAPForNetbiosNameFromDN(dn, ldapConnection));
                }
                finally
                {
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
        // Same pattern, keyed by DNS name. For example "corp.example.com" matches the crossRef
        // whose dnsRoot equals it and that has an nETBIOSName.
        String netbiosDomain = domainFQDNToNetbiosCache.getIfPresent(fqdn);
        if(netbiosDomain==null)
        {
            if(ldapProperties.useGlobalCatalog())
            {
                try(LDAPConnection mainLdapConnection = ldapConnectionProvider.get();) {
                    openLdapConnection(mainLdapConnection, false);
                    domainFQDNToNetbiosCache.put(fqdn, queryLDAPForNetbiosNameFromFqdn(fqdn, mainLdapConnection));
                }
            }
            else
            {
                LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
                try
                {
                    domainFQDNToNetbiosCache.put(fqdn, queryLDAPForNetbiosNameFromFqdn(fqdn, ldapConnection));
                }
                finally
                {
                    ldapConnectionPool.releaseConnection(ldapConnection);
                }
            }
            netbiosDomain = domainFQDNToNetbiosCache.getIfPresent(fqdn);
            logger.debug("Fetched and cached netbiosDomain={} of FQDN={}", netbiosDomain, fqdn);
        }
        return netbiosDomain;
    }

    /**
     * This finds the user of the given objectIdentifier, then uses its distinguishedName to resolve the user's groups
     * according to the configured read group type.
     *
     * @param userObjectIdentifier - the user for which we want to retrieve groups.
     * @param groupConsumer   - This consumer accepts the identifiers of the found groups.
     */
    @Override
    public void retrieveGroupsForUser(LdapObjectIdentifier userObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception
    {
        // An output parameter: getUserDnAndPrimaryGroups appends the user's DN to it as a side
        // effect of the user lookup it already does.
        StringBuilder userDnUnEscaped = new StringBuilder();
        // Holds the user's memberOf DNs plus the primary group. These groups are used only by the
        // RECURSIVE branch below; the other modes work from the user DN alone.
        Set<String> dnGroups = getUserDnAndPrimaryGroups(userObjectIdentifier, userDnUnEscaped);
        // The DN is passed through LdapUtil.escapeRemainingCharsFromDN before it is used as a
        // search base or inside a filter.
        String userDn = LdapUtil.escapeRemainingCharsFromDN(userDnUnEscaped.toString());
        if(isTokenGroups)
        {
            // In TOKEN_GROUPS and IN_CHAIN modes a blank DN skips the lookup, so the consumer
            // receives nothing.
            if(StringUtils.isNotBlank(userDn))
            {
                retrieveGroupsUsingTokenGroups(userDn, groupConsumer);
            }
        }
        else if(isInChain)
        {
            if(StringUtils.isNotBlank(userDn))
            {
                getGroupsUsingInChainQuery(userDn, groupConsumer);
            }
        }
        else if(isRecursive)
        {
            // getAllParentGroups adds its starting DN as well as every ancestor. The result
            // therefore holds the direct groups and all nested parents, with each DN once. All of
            // them are then resolved in a single OR search.
            Set<String> resultGroupsDns = Sets.newHashSet();
            for(String groupName : dnGroups) {
                getAllParentGroups(groupName, resultGroupsDns);
            }
            resolveGroupsFromDNs(resultGroupsDns, groupConsumer);
        }
    }

    @Override
    public String getDnBySamAccountName(LdapObjectIdentifier objectIdentifier) throws Exception
    {
        // The search runs under the partition DN resolved from the identifier's NetBIOS domain.
        String domainDn = getDnFromNetbiosDomain(objectIdentifier.getNetbiosDomain());
        Filter samFilter = Filter.createEqualityFilter("sAMAccountName", objectIdentifier.getSamAccountName());
        SearchResult searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "distinguishedName"));
        // If no entry has a matching sAMAccountName, a second search tries cn with the same value.
        // The method throws only when both searches come back empty, and with several matches the
        // first entry wins.
        if(searchResult.getEntryCount() <= 0)
        {
            // retry query with common name as well.
            samFilter = Filter.createEqualityFilter("cn", objectIdentifier.getSamAccountName());
            searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "distinguishedName"));
            if(searchResult.getEntryCount() <= 0)
            {
                throw new Exception("Could not find DN from {} " + objectIdentifier);
            }
        }
        return searchResult.getSearchEntries().get(0).getAttributeValue("distinguishedName");
    }

    @Override
    public String getSamAccountNameByDn(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception
    {
        // Exact match on distinguishedName under the given domain DN. The two-argument search
        // helper requests only sAMAccountName, and the first matching entry is used.
        Filter filter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
        SearchResult searchResult = search(domainDn, filter);
        if(searchResult.getEntryCount() <= 0)
        {
            throw new Exception("Could not find samAccountName from DN " + objectIdentifier.getDn());
        }
        return searchResult.getSearchEntries().get(0).getAttributeValue("sAMAccountName");
    }

    /**
     * Fetches sAMAccountName if exists for the given DN.
     */
    private SearchResult search(String domainDn, Filter filter) throws Exception
    {
        // Subtree search that requests only sAMAccountName, whatever the filter.
        return search(new SearchRequest(domainDn, SearchScope.SUB, filter, "sAMAccountName"));
    }

    /**
     * Tries to use the DN first. If it is blank then falls back to using the netbiosDomain and samAccountName to perform a query to get the group's DN.
     */
    private String resolveGroupDnByObjectIdentifier(LdapObjectIdentifier groupObjectIdentifier) throws Exception
    {
        String groupDn;
        // An explicit DN takes priority. Falling back to a search requires both the NetBIOS domain
        // and the sAMAccountName, and missing both forms throws an unchecked exception.
        if(StringUtils.isNotBlank(groupObjectIdentifier.getDn()))
        {
            groupDn = groupObjectIdentifier.getDn();
        }
        else if(StringUtils.isNotBlank(groupObjectIdentifier.getNetbiosDomain()) && StringUtils.isNotBlank(groupObjectIdentifier.getSamAccountName()))
        {
            // when supplying samAccountName alone, need to perform an LDAP search to find the group's DN.
            groupDn = getDnBySamAccountName(groupObjectIdentifier);
        }
        else
        {
            throw new RuntimeException("Must supply either the group [DN] or the group's {netbiosDomain, samAccountName}.");
        }
        return groupDn;
    }

    /**
     * Performs an LDAP expansion of an LDAP group by looking up all the groups that the group is "memberOf".
     * @param groupObjectIdentifier - group to perform expansion on
     * @param groupConsumer - consumes the LdapObjectIdentifier's of the groups. This is a callback function so that the client can do something with the groups like put them into a set, or write them into the Fusion process context.
     * @throws Exception
     */
    @Override
    public void retrieveGroupsForLdapGroup(LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception
    {
        String groupDn = resolveGroupDnByObjectIdentifier(groupObjectIdentifier);
        // Reports only the direct parents from memberOf, one level, unlike the recursive walk used
        // for users. Each parent DN becomes an identifier via createFromDn.
        for(String nestedGroupDn : getGroupsOfGroupUsingMemberOf(groupDn))
        {
            groupConsumer.accept(LdapObjectIdentifier.createFromDn(nestedGroupDn));
        }
    }

    @Override
    public void retrieveMembersForLdapGroup(LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception
    {
        String groupDn = resolveGroupDnByObjectIdentifier(groupObjectIdentifier);
        // Single unpaged search under the general base DN. Only the first matching entry is used,
        // and its member values may name users as well as groups.
        SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSearchFilterForGroupsWithDN(groupDn), "member"));
        if(searchResult.getSearchEntries().isEmpty())
        {
            return;
        }
        // A group without a member attribute gives an empty array, so the consumer is simply not
        // called.
        Stream.of(Optional.ofNullable(searchResult.getSearchEntries().get(0).getAttributeValues("member")).orElse(new String[0]))
                .map(g -> LdapObjectIdentifier.createFromDn(g))
                .forEach(groupConsumer);
    }

    @Override
    public void retrieveUsersForLdapGroup(String netbiosDomain, LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> userConsumer) throws Exception
    {
        String groupDn;
        // Unlike resolveGroupDnByObjectIdentifier, this fallback checks only sAMAccountName.
        // getDnBySamAccountName still uses the identifier's NetBIOS domain to choose the search
        // base.
        if(StringUtils.isNotBlank(groupObjectIdentifier.getDn())) {
            groupDn = groupObjectIdentifier.getDn();
        } else if(StringUtils.isNotBlank(groupObjectIdentifier.getSamAccountName())) {
            // When supplying samAccountName alone, need to perform an LDAP search before pulling the users from the group.
            groupDn = getDnBySamAccountName(groupObjectIdentifier);
        }
        else
        {
            throw new RuntimeException("In order to call retrieveUsersForLdapGroup, must supply either the group [DN] or the group's {netbiosDomain, samAccountName}.");
        }
        // Every user is tagged with the netbiosDomain argument, not with a domain derived from
        // that user's own entry.
        for(String userSamAccountName : getUsersOfGroupUsingSamAccountName(groupDn))
        {
            userConsumer.accept(LdapObjectIdentifier.createFromDomainSam(netbiosDomain, userSamAccountName));
        }
    }


    @Override
    public Set<String> getUserAndGroupSidsForUser(LdapObjectIdentifier userIdentifier) throws Exception
    {
        Set<String> sids = Sets.newHashSet();
        // The same four attributes are requested here and in
        // getUserAndGroupSidsRecursivelyForUser. getSidsForUser needs objectSid;binary and
        // primaryGroupID, and getGroupSidsForUser needs memberOf.
        SearchResultEntry userEntry = getUserFromLdapByNetbios(userIdentifier, Arrays.asList("objectSid;binary", "distinguishedName", "memberOf", "primaryGroupID"));

        // The result is the user's SID, the derived primary group SID, and the SIDs of the direct
        // memberOf groups that pass groupFilter under the group base. Nested groups are not
        // expanded here.
        sids.addAll(getSidsForUser(userEntry));
        sids.addAll(getGroupSidsForUser(userEntry));

        return sids;
    }

    @Override
    public String getSid(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception {
        Filter filter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
        // The ;binary option asks for the raw SID bytes, which LdapUtil turns into string form.
        // The method throws both when no entry matches and when the entry has no SID.
        SearchResult searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, filter, "objectSid;binary"));
        if(searchResult.getEntryCount() <= 0)
        {
            throw new Exception("Could not find object class from DN " + objectIdentifier.getDn());
        }
        Attribute binarySid = searchResult.getSearchEntries().get(0).getAttribute("objectSid;binary");
        if(binarySid != null && binarySid.getValueByteArray() != null) {
            return LdapUtil.binarySidToStringSid(binarySid.getValueByteArray());
        } else {
            throw new Exception("Could not find SID for object: " + objectIdentifier.getDn());
        }
    }

    @Override
    public Set<String> getUserAndGroupSidsRecursivelyForUser(LdapObjectIdentifier userIdentifier) throws Exception
    {
        Set<String> sids = Sets.newHashSet();
        SearchResultEntry userEntry = getUserFromLdapByNetbios(userIdentifier, Arrays.asList("objectSid;binary", "distinguishedName", "memberOf", "primaryGroupID"));

        sids.addAll(getSidsForUser(userEntry));
        // Differs from getUserAndGroupSidsForUser only in the group part: it reads tokenGroups
        // from the user's own entry instead of resolving memberOf DNs.
        sids.addAll(retrieveGroupSidsForUserUsingTokenGroups(userEntry.getDN()));

        return sids;
    }

    @Override
    public Set<String> getObjectClassByDn(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception
    {
        Filter filter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
        SearchResult searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, filter, "objectClass"));
        if(searchResult.getEntryCount() <= 0)
        {
            throw new Exception("Could not find object class from DN " + objectIdentifier.getDn());
        }
        // Returns every objectClass value of the first matching entry. The method throws when the
        // DN is not found under domainDn.
        return Sets.newHashSet(searchResult.getSearchEntries().get(0).getAttributeValues("objectClass"));
    }

    /**
     * Returns a map of partition DN -> NetBIOS Name sorted by the partition DN in descending order based on the number of commas.
     * The map is sorted in this way to help to determine the domain for a given DN.
     */
    @Override
    public SortedMap<String, String> getDomains()
    {
        // The same memoized map instance is returned on every call, or null if the first load
        // failed.
        return domainSupplier.get();
    }

    private SortedMap<String, String> getDomainsImpl() throws LDAPException
    {
        // Keys are partition DNs (ncname = cross ref attribute in the partition object).
        SortedMap<String, String> result = Maps.newTreeMap((o1, o2) ->
                ComparisonChain.start().
                        compare(StringUtils.countMatches(o2, ","), StringUtils.countMatches(o1, ",")).  // first compare the number of commas to give a longer number of commas greater priority
                        compare(o1, o2).
                        result());
        try(LDAPConnection mainLdapConnection = ldapConnectionProvider.get();) {
            // Uses its own connection on the plain LDAP port rather than the pool. The memoized
            // supplier may run this before open(), so the pool is not needed here.
            openLdapConnection(mainLdapConnection, false);
            SearchResult searchResult = mainLdapConnection.search(new SearchRequest(String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()), SearchScope.SUB, "(nETBIOSName=*)", "nETBIOSName", "ncname"));
            // Maps each crossRef's ncname (partition DN) to its nETBIOSName. Only crossRefs that
            // carry a nETBIOSName are returned by the filter.
            searchResult.getSearchEntries().forEach(sre -> result.put(sre.getAttributeValue("ncname"), sre.getAttributeValue("nETBIOSName")));
        }
        return result;
    }

    /**
     * Tries to match based on the distinguished name.
     */
    private String getNetbiosDomainForDn(String dn)
    {
        // Null when the partition map failed to load.
        SortedMap<String, String> domains = domainSupplier.get();
        if (domains == null) {
            return null;
        }
        for (String domainDn : domains.keySet())
        {
            // The first key in the sort order that is a case-insensitive suffix of the DN wins.
            // For example "CN=Bob,OU=Users,DC=child,DC=corp,DC=com" maps to the child domain, not
            // to "DC=corp,DC=com". When nothing matches the result is null.
            if (StringUtils.endsWithIgnoreCase(dn, domainDn)) {
                return domains.get(domainDn);
            }
        }
        return null;
    }

    @Override
    public void retrieveLdapChanges(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize) throws Exception
    {
        String userBaseDn = getUserBaseDn();
        String groupBaseDn = getGroupBaseDn();
        // Plain case-sensitive string comparison, so "DC=a" and "dc=a" count as different bases.
        // When one base lies inside the other, objects in the overlap are reported by both passes.
        boolean userDnDoesntMatchGroupDn = !userBaseDn.equals(groupBaseDn);

        // ADL Updates/Deletes (From Users)
        retrieveUpdates(since, changes, pageSize, userBaseDn);
        // Updates are sent before deletions for each base, so a consumer sees the UPDATE for an
        // object that was changed and then deleted before its DELETE.
        retrieveDeletions(since, changes, pageSize, userBaseDn);

        // ADL Updates/Deletes (From Groups)
        // Only retrieve group updates/deletes if the baseDn of the user is different from
        // the baseDn of the group. If they are the same, then we would have already
        // retrieved the groups from the line above.
        if(userDnDoesntMatchGroupDn)
        {
            retrieveUpdates(since, changes, pageSize, groupBaseDn);
            retrieveDeletions(since, changes, pageSize, groupBaseDn);
        }
    }

    private String getGroupBaseDn()
    {
        // Groups fall back to the general base DN when no separate group base is configured.
        String groupBaseDn = ldapProperties.groupBaseDn();
        if(StringUtils.isBlank(groupBaseDn))
        {
            // If group base dn is blank, default to the general base dn.
            groupBaseDn = ldapProperties.baseDn();
        }
        return groupBaseDn;
    }

    private String getUserBaseDn() {
        // Users fall back to the general base DN in the same way.
        String userBaseDn = ldapProperties.userBaseDn();
        if(StringUtils.isBlank(userBaseDn))
        {
            userBaseDn = ldapProperties.baseDn();
        }
        return userBaseDn;
    }

    private void retrieveDeletions(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize, String baseDn) throws Exception {
        logger.info("Retrieving deletions from dn={} since {}", baseDn, since);
        // An object counts as deleted only if it changed at or after since, was not created at or
        // after since, matches the user or group filter, and has isDeleted=TRUE. The whenCreated
        // exclusion keeps objects created and deleted inside the window from being reported.
        SearchRequest searchRequest = new SearchRequest(baseDn,
                SearchScope.SUB,
                // The object should have been modified recently, but not created recently,
                // otherwise newly created objects would show up as well.
                Filter.createANDFilter(
                        Filter.createANDFilter(
                                Filter.createGreaterOrEqualFilter("whenChanged", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)),
                                Filter.createNOTFilter(Filter.createGreaterOrEqualFilter("whenCreated", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)))
                        ),
                        // Only consider user & group objects
                        Filter.createORFilter(
                                Filter.create(ldapProperties.userFilter()),
                                Filter.create(ldapProperties.groupFilter())
                        ),
                        Filter.createEqualityFilter("isDeleted", "TRUE")
                ),
                "distinguishedName", "objectClass", "sAMAccountName", "whenChanged", "userPrincipalName");
        // A null cookie requests the first page. Each following round sends the cookie from the
        // previous response, and the loop stops when the response has no paging control or reports
        // no more results.
        ASN1OctetString resumeCookie = null;
        do
        {
            // setControls replaces the request's controls each round. The extra control must
            // therefore be added again on every page together with the new paging control.
            searchRequest.setControls(
                    new SimplePagedResultsControl(pageSize, resumeCookie),
                    new Control("1.2.840.113556.1.4.417")); // Instructs the AD server to include deleted objects in the results.
            SearchResult searchResult = search(searchRequest);
            for(SearchResultEntry searchResultEntry : searchResult.getSearchEntries())
            {
                // Resolved per entry. userPrincipalName is requested only so this fallback chain
                // can derive an FQDN; the DELETE identifier below carries null for it.
                String netbiosDomain = getNetbiosDomainForSearchResult(searchResultEntry);

                // A DELETE change carries only the identifier, whenChanged and object classes,
                // with no memberOf, member or SID.
                changes.accept(new LdapChange(LdapChangeType.DELETE, LdapObject.instance()
                        .setLdapObjectIdentifier(
                                new LdapObjectIdentifier(netbiosDomain,
                                        searchResultEntry.getAttributeValue("sAMAccountName"),
                                        searchResultEntry.getDN(),
                                        null)
                        )
                        .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                        .setObjectClasses(Sets.newHashSet(searchResultEntry.getObjectClassValues())))
                );
            }
            SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
            if (responseControl != null && responseControl.moreResultsToReturn())
            {
                resumeCookie = responseControl.getCookie();
            }
            else
            {
                // null means no more pages.
                resumeCookie = null;
            }
        } while(resumeCookie != null);
    }

    private String getNetbiosDomainForSearchResult(SearchResultEntry searchResultEntry) throws Exception {
        // Outside Active Directory mode this returns "" without consulting the configured NetBIOS
        // domain. getNetbiosDomainForUser and getNetbiosDomainForGroup instead return the
        // configured value, possibly null, in that case.
        String netbiosDomain = "";
        if(ldapProperties.activeDirectory()) {
            // Resolution order: the configured NetBIOS domain, then a suffix match against the
            // partition map, then the FQDN from the UPN or the DN resolved through the Partitions
            // container.
            netbiosDomain = ldapProperties.adNetbiosDomain();
            if(StringUtils.isBlank(netbiosDomain)) {
                netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());

                if(StringUtils.isBlank(netbiosDomain))
                {
                    String fqdn = getFqdn(searchResultEntry, searchResultEntry.getAttributeValue("userPrincipalName"));
                    if(StringUtils.isNotBlank(fqdn))
                    {
                        netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
                    }
                }
            }
        }
        return netbiosDomain;
    }

    private void retrieveUpdates(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize, String baseDn) throws Exception {
        logger.info("Retrieving updates from dn={} since {}", baseDn, since);
        // Only whenChanged is filtered, so objects created since the timestamp are also emitted,
        // as UPDATE changes.
        SearchRequest searchRequest = new SearchRequest(baseDn,
                SearchScope.SUB,
                Filter.createANDFilter(
                        Filter.createGreaterOrEqualFilter("whenChanged", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)),
                        Filter.createORFilter(
                                Filter.create(ldapProperties.userFilter()),
                                Filter.create(ldapProperties.groupFilter())
                        )
                ),
                "distinguishedName", "objectClass", "sAMAccountName", "memberOf", "member", "whenChanged", "userPrincipalName", "objectSid");
        // Same paging loop as retrieveDeletions, without the extra control.
        ASN1OctetString resumeCookie = null;
        do
        {
            searchRequest.setControls(
                    new SimplePagedResultsControl(pageSize, resumeCookie));
            SearchResult searchResult = search(searchRequest);
            for(SearchResultEntry searchResultEntry : searchResult.getSearchEntries())
            {
                String netbiosDomain = getNetbiosDomainForSearchResult(searchResultEntry);

                // Unlike deletions, updates carry the UPN, memberOf, member and the SID converted
                // from the raw objectSid bytes.
                changes.accept(new LdapChange(LdapChangeType.UPDATE, LdapObject.instance()
                        .setLdapObjectIdentifier(
                                new LdapObjectIdentifier(netbiosDomain,
                                        searchResultEntry.getAttributeValue("sAMAccountName"),
                                        searchResultEntry.getDN(),
                                        searchResultEntry.getAttributeValue("userPrincipalName"))
                        )
                        .setMemberOf(getMemberOf(searchResultEntry))
                        .setMembers(getMembers(searchResultEntry))
                        .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                        .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
                        .setObjectClasses(Sets.newHashSet(searchResultEntry.getObjectClassValues())))
                );
            }
            SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
            if (responseControl != null && responseControl.moreResultsToReturn())
            {
                resumeCookie = responseControl.getCookie();
            }
            else
            {
                // null means no more pages.
                resumeCookie = null;
            }
        } while(resumeCookie != null);
    }

    private Set<String> getMemberOf(SearchResultEntry searchResultEntry) {
        // Copies the memberOf values into a new set, which is empty when the attribute is absent.
        // Duplicate values collapse to one.
        Set<String> members = Sets.newHashSet();
        if(searchResultEntry.hasAttribute("memberOf")) {
            for(String nextGroup : searchResultEntry.getAttribute("memberOf").getValues()) {
                members.add(nextGroup);
            }
        }
        return members;
    }

    private Set<String> getMembers(SearchResultEntry searchResultEntry) {
        // The same copy for the member attribute.
        Set<String> members = Sets.newHashSet();
        if(searchResultEntry.hasAttribute("member")) {
            for(String nextGroup : searchResultEntry.getAttribute("member").getValues()) {
                members.add(nextGroup);
            }
        }
        return members;
    }

    /**
     * Recursive function that searches for all parent groups of a group using its memberOf attribute.
     * If it finds more parent groups, it keeps on recursively looking upward for more parent groups until it reaches the root.
     * @param groupDn - Groups DN to use for the MemberOf search.
     * @param parentGroupsInfo - This set is mutated to contain all found groups. Will not contain duplicates.
     * @throws Exception
     */
    private void getAllParentGroups(String groupDn, Set<String> parentGroupsInfo) throws Exception {
        // A blank DN is ignored. Each DN is added before its parents are searched, and
        // already-seen parents are skipped, so a cycle such as A memberOf B, B memberOf A ends
        // after one visit each. For a chain A→B→C the set becomes {A, B, C} after three searches.
        if(StringUtils.isNotBlank(groupDn)) {
            parentGroupsInfo.add(groupDn);
            Set<String> parentGroups = getGroupsOfGroupUsingMemberOf(groupDn);
            for(String group : parentGroups) {
                if(!parentGroupsInfo.contains(group)) {
                    getAllParentGroups(group, parentGroupsInfo);
                }
            }
        }
    }

    private Set<String> getGroupsOfGroupUsingMemberOf(String groupDn) throws Exception {
        Set<String> parentGroups = Sets.newHashSet();
        // The filter for the group DN comes from LdapUtil, and the search runs under the general
        // base DN, so groups outside it yield no parents.
        SearchResult searchResult = search(
                new SearchRequest(ldapProperties.baseDn(),
                        SearchScope.SUB,
                        LdapUtil.createSearchFilterForGroupsWithDN(groupDn),
                        "memberOf"));

        // Only memberOf is requested, so every value of every returned attribute is a parent DN.
        // If the filter matches several entries, their parents are merged.
        for(SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
            for(Attribute attribute : searchResultEntry.getAttributes()) {
                for(String nextGroup : attribute.getValues()) {
                    parentGroups.add(nextGroup);
                }
            }
        }
        return parentGroups;
    }

    private Set<String> getUsersOfGroupUsingSamAccountName(String groupDn) throws Exception {
        Set<String> users = Sets.newHashSet();
        // Single unpaged search. Only sAMAccountName is requested, so every collected value is a
        // member's account name.
        SearchResult searchResult = search(
                new SearchRequest(ldapProperties.baseDn(),
                        SearchScope.SUB,
                        LdapUtil.createSearchFilterForUsersWithDN(groupDn),
                        "sAMAccountName"));

        for(SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
            for(Attribute attribute : searchResultEntry.getAttributes()) {
                for(String nextUser : attribute.getValues()) {
                    users.add(nextUser);
                }
            }
        }
        return users;
    }

    /**
     * Returns the direct groups of a user (memberOf plus the resolved primary group, depending on the read group type)
     * and writes the user's DN into the given builder.
     * @param userObjectIdentifier - object identifier of the user you want to search against, has to be netbiosDomain\samAccountName
     * @param userDn - output variable that will contain the user's DN.
     */
    private Set<String> getUserDnAndPrimaryGroups(LdapObjectIdentifier userObjectIdentifier, StringBuilder userDn) throws Exception
    {
        Set<String> result = Sets.newHashSet();
        // The requested attributes depend on the mode. In IN_CHAIN mode the list stays empty.
        List<String> attributes = Lists.newArrayList();
        if(isTokenGroups) {
            attributes.add("primaryGroupID");
            attributes.add("objectSid;binary");
        } else if(isRecursive) {
            attributes.add("memberOf");
            attributes.add("primaryGroupID");
            attributes.add("objectSid;binary");
        }

        if(StringUtils.isNotBlank(userObjectIdentifier.getNetbiosDomain()) && StringUtils.isNotBlank(userObjectIdentifier.getSamAccountName())) {

            SearchResultEntry userQuerySearchResultEntry = getUserFromLdapByNetbios(userObjectIdentifier, attributes);
            // The DN is written to the caller's builder before any group handling, so the caller
            // gets the DN even if no groups are found.
            userDn.append(userQuerySearchResultEntry.getDN());

            byte[] userSid = userQuerySearchResultEntry.hasAttribute("objectSid;binary") ?
                    userQuerySearchResultEntry.getAttribute("objectSid;binary").getValueByteArray() : null;
            String primaryGroupId = userQuerySearchResultEntry.hasAttribute("primaryGroupID") ?
                    userQuerySearchResultEntry.getAttributeValue("primaryGroupID") : null;

            // The user's memberOf DNs form the direct groups that the RECURSIVE walk starts from.
            if(userQuerySearchResultEntry.hasAttribute("memberOf")) {
                for(String nextGroup : userQuerySearchResultEntry.getAttribute("memberOf").getValues()) {
                    result.add(nextGroup);
                }
            }
            // Active Directory does not list the primary group in memberOf, so it is looked up
            // from primaryGroupID and the user's SID. RECURSIVE mode needs its DN to walk parents,
            // IN_CHAIN mode would take its sAMAccountName, and TOKEN_GROUPS mode leaves it out.
            if(userSid != null && primaryGroupId != null) {
                String primaryGroupName = null;
                if(isInChain) {
                    primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId, true);
                }
                if(isRecursive) {
                    primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId, false);
                }
                if(primaryGroupName != null) result.add(primaryGroupName);
            }
            return result;
        }
        else
        {
            // Identifiers given only by DN or UPN are rejected here.
            throw new Exception("Currently can only call \"retrieveGroups\" when ldap object identifier for user is netbiosDomain\\samAccountName");
        }
    }

    private SearchResultEntry getUserFromLdapByNetbios(LdapObjectIdentifier userObjectIdentifier, List<String> attributes) throws Exception {
        // The search base is the partition DN of the user's NetBIOS domain. An unknown domain
        // yields the cached "" as the base.
        String userBaseDn = getDnFromNetbiosDomain(userObjectIdentifier.getNetbiosDomain());
        SearchResult userQueryResult = search(
                new SearchRequest(
                        userBaseDn,
                        SearchScope.SUB,
                        String.format("(&(objectClass=user)(sAMAccountName=%s))", LdapUtil.ldapEscape(userObjectIdentifier.getSamAccountName())),
                        attributes.toArray(new String[0])));

        if(userQueryResult.getEntryCount() <= 0)
        {
            throw new Exception("Could get primary group of user because could not find user: " + userObjectIdentifier);
        }
        SearchResultEntry userQuerySearchResultEntry = userQueryResult.getSearchEntries().get(0);
        return userQuerySearchResultEntry;
    }

    /**
     * This does a search in order to resolve the primaryGroupId into a real group name/DN.
     */
    private String getPrimaryGroupForTheSearchUser(byte[] userSid, String primaryGroupId, boolean returnSamAccountName) throws Exception
    {
        // Returns null without searching when the SID bytes are missing or empty or the primary
        // group ID is blank.
        if(userSid==null || userSid.length==0 || StringUtils.isBlank(primaryGroupId))
        {
            return null;
        }

        String primaryGroupDN = null;
        String samAccountName = null;
        // The filter that combines the user's SID with the primaryGroupID comes from LdapUtil. The
        // search runs under the general base DN.
        SearchResult searchResult = search(
                new SearchRequest(
                        ldapProperties.baseDn(),
                        SearchScope.SUB,
                        LdapUtil.createSearchFilterForPrimaryGroup(userSid, primaryGroupId),
                        "sAMAccountName"));

        if(searchResult != null && searchResult.getEntryCount() > 0)
        {
            SearchResultEntry entry = searchResult.getSearchEntries().get(0);
            primaryGroupDN = entry.getDN();
            samAccountName = entry.getAttributeValue("sAMAccountName");
        }
        // Returns the DN by default and the sAMAccountName when the flag asks for it. The result
        // is null when no group matched.
        String result = primaryGroupDN;
        if(returnSamAccountName)
        {
            result = samAccountName;
        }
        return result;
    }

    private void retrieveGroupsUsingTokenGroups(String userDN, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception
    {
        resolveGroupsFromSIDs(retrieveGroupSidsForUserUsingTokenGroups(userDN), groupConsumer);
    }

    private Set<String> retrieveGroupSidsForUserUsingTokenGroups(String userDN) throws Exception
    {
        // Base-scope read of the user's own entry. Active Directory returns the constructed
        // tokenGroups attribute only for base-scope reads.
        SearchResult searchResult = search(
                new SearchRequest(
                        userDN,
                        SearchScope.BASE,
                        "(objectClass=user)",
                        "tokenGroups;binary"));
        Set<String> sids = Sets.newHashSet();
        for(SearchResultEntry searchResultEntry : searchResult.getSearchEntries())
        {
            for (Attribute attribute : searchResultEntry.getAttributes())
            {
                // Every binary value is one SID, converted to string form. Only tokenGroups was
                // requested, so looping over all attributes gathers just those values.
                for (byte[] sidByteArrays : attribute.getValueByteArrays())
                {
                    sids.add(LdapUtil.binarySidToStringSid(sidByteArrays));
                }
            }
        }
        return sids;
    }

    private void getGroupsUsingInChainQuery(String userDn, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception
    {
        // An empty byte array marks the first page and is turned into a null cookie. Later pages
        // carry the raw bytes of the server's cookie.
        byte[] cookie = new byte[0];

        while(true)
        {
            ASN1OctetString resumeCookie;

            if (cookie.length == 0)
            {
                resumeCookie = null;
            }
            else
            {
                resumeCookie = new ASN1OctetString(cookie);
            }

            // The page size is fixed at 1000. Each page is resolved to identifiers as soon as it
            // arrives, before the next page is requested.
            SearchRequest searchRequest = new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSearchFilterForInChainQuery(userDn), "distinguishedName", "sAMAccountName");
            searchRequest.setControls(new SimplePagedResultsControl(1000, resumeCookie));
            SearchResult searchResult = search(searchRequest);

            retrieveGroups(groupConsumer, searchResult);

            SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
            if (responseControl != null && responseControl.moreResultsToReturn())
            {
                cookie = responseControl.getCookie().getValue();
            }
            else
            {
                return; // no more pages
            }
        }
    }

    private void retrieveGroups(Consumer<LdapObjectIdentifier> groupConsumer, SearchResult searchResult) throws Exception {
        for(SearchResultEntry searchResultEntry : searchResult.getSearchEntries())
        {
            // Acquire the domain DN part of the group's DN.
            String groupDn = StringUtils.lowerCase(searchResultEntry.getAttributeValue("distinguishedName"));
            String domainDn = groupDn.substring(groupDn.indexOf("dc="));

            // Then get netbios domain from the domain DN to complete the netbios domain and search name.
            String netbiosDomain = getNetbiosDomainFromDomainDn(domainDn);

            String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");

            // The identifier keeps the entry's DN in its original case, not the lowercased copy
            // used for the domain.
            groupConsumer.accept(new LdapObjectIdentifier(netbiosDomain, samAccountName, searchResultEntry.getDN(), null));
        }
    }

    /**
     * Resolves full group names from Active Directory for the given group SIDs
     */
    private void resolveGroupsFromSIDs(Set<String> sids, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception
    {
        // All SIDs go into one filter built by LdapUtil.createSidFilter, and the results are paged
        // 1000 at a time with the same cookie handling as the IN_CHAIN query.
        byte[] cookie = new byte[0];

        while(true)
        {
            ASN1OctetString resumeCookie;

            if (cookie.length == 0)
            {
                resumeCookie = null;
            }
            else
            {
                resumeCookie = new ASN1OctetString(cookie);
            }

            SearchRequest searchRequest = new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSidFilter(sids), "distinguishedName", "sAMAccountName");
            searchRequest.setControls(new SimplePagedResultsControl(1000, resumeCookie));
            SearchResult searchResult = search(searchRequest);

            retrieveGroups(groupConsumer, searchResult);

            SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
            if (responseControl != null && responseControl.moreResultsToReturn())
            {
                cookie = responseControl.getCookie().getValue();
            }
            else
            {
                return; // no more pages
            }
        }
    }

    /**
     * This resolves a list of groups by their DNs into a LDAP search to receive the netbios group names.
     * This is the "recursive" way to find all the groups of a user. Whenever the recursive approach is used,
     * it has to do a whole bunch of these searches to find all the parent groups.
     */
    private void resolveGroupsFromDNs(Set<String> groupDns, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception
    {
        // One equality filter per DN, ORed together into a single unpaged search that returns each
        // group's DN and sAMAccountName.
        List<Filter> groupDnFilter = Lists.newArrayList();
        for(String groupDn : groupDns) {
            groupDnFilter.add(Filter.createEqualityFilter("distinguishedName", groupDn));
        }
        SearchResult searchResult = search(
                new SearchRequest(ldapProperties.baseDn(),
                        SearchScope.SUB,
                        Filter.createORFilter(groupDnFilter),
                        "distinguishedName", "sAMAccountName"));

        retrieveGroups(groupConsumer, searchResult);
    }

    /**
     * Connects and binds the given LDAP connection, using the Global Catalog port when requested and enabled.
     */
    private void openLdapConnection(LDAPConnection connection, boolean useGlobalCatalogIfEnabled) throws LDAPException
    {
        // Connect, then a simple bind with the configured principal and password. Failures surface
        // as LDAPException, and the caller owns closing the connection.
        connection.connect(ldapProperties.ldapHost(), getLdapPort(useGlobalCatalogIfEnabled));
        SimpleBindRequest bind = new SimpleBindRequest(ldapProperties.userPrincipal(), ldapProperties.password());
        connection.bind(bind);
    }

    private int getLdapPort(boolean useGlobalCatalogIfEnabled)
    {
        // The global catalog port is used only when the caller asks for it and it is enabled in
        // the configuration. Only open() asks for it, so only the pool uses that port.
        int ldapPort = ldapProperties.ldapPort();
        if(useGlobalCatalogIfEnabled)
        {
            if(ldapProperties.useGlobalCatalog())
            {
                ldapPort = ldapProperties.globalCatalogPort();
            }
        }
        return ldapPort;
    }

    private String queryLDAPForDomainDN(String netbiosDomain, LDAPConnection mainLdapConnection) throws Exception
    {
        // The base is the crossRef entry named after the NetBIOS domain, with the name placed into
        // the DN string as given, under the configuration partition of baseDn.
        SearchResult searchResult = mainLdapConnection.search(
                new SearchRequest(
                        String.format("CN=%s,CN=Partitions,CN=Configuration,%s", netbiosDomain, ldapProperties.baseDn()),
                        SearchScope.SUB,
                        "(objectClass=*)",
                        "ncname"));
        // An empty result is logged and turned into "", which the caller caches as the answer.
        if (searchResult.getEntryCount() <= 0)
        {
            logger.error("Could not find DN from netbiosDomain {}", netbiosDomain);
            return "";
        }
        return searchResult.getSearchEntries().get(0).getAttributeValue("ncname");
    }

    private String queryLDAPForNetbiosNameFromDN(String domainDn, LDAPConnection mainLdapConnection) throws Exception
    {
        // Exact match on ncname. The caller may pass a lowercased DN, as retrieveGroups does.
        Filter ncNameFilter = Filter.createEqualityFilter("ncname", domainDn);
        SearchResult searchResult = mainLdapConnection.search(
                new SearchRequest(
                        String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()),
                        SearchScope.SUB,
                        ncNameFilter,
                        "nETBIOSName"));

        if (searchResult.getEntryCount() <= 0)
        {
            logger.error("Could not find netbiosDomain from DN {}", domainDn);
            return "";
        }
        return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
    }

    private String queryLDAPForNetbiosNameFromFqdn(String fqdn, LDAPConnection mainLdapConnection) throws Exception
    {
        // Matches a crossRef whose dnsRoot equals the FQDN and that has a nETBIOSName. An FQDN
        // that nothing matches yields "".
        Filter ncNameFilter = Filter.createANDFilter(
                Filter.createPresenceFilter("nETBIOSName"),
                Filter.createEqualityFilter("dnsRoot", fqdn));
        SearchResult searchResult = mainLdapConnection.search(
                new SearchRequest(
                        String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()),
                        SearchScope.SUB,
                        ncNameFilter,
                        "nETBIOSName"));

        if (searchResult.getEntryCount() <= 0)
        {
            logger.error("Could not find netbiosDomain from FQDN {}", fqdn);
            return "";
        }
        return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
    }

    private Set<String> getGroupSidsForUser(SearchResultEntry entry) throws Exception {
        Set<String> sids = Sets.newHashSet();
        String userDn = entry.getDN();
        logger.debug("User dn: {}", userDn);

        Attribute groupDns = entry.getAttribute("memberOf");
        // No memberOf attribute means no direct groups, and an empty set is returned without
        // searching.
        if (groupDns == null) {
            return sids;
        }

        List<Filter> groupDnFilters = Lists.newArrayList();
        if (groupDns.getValues() != null) {
            groupDnFilters.addAll(Arrays.stream(groupDns.getValues()).
                    map(gdn -> Filter.createEqualityFilter("distinguishedName", gdn)).
                    collect(Collectors.toList()));
        }

        // Only entries that pass groupFilter and match one of the memberOf DNs are kept. The
        // search runs under the group base DN.
        Filter groupFilter = Filter.createANDFilter(
                Filter.create(ldapProperties.groupFilter()),
                Filter.createORFilter(groupDnFilters)
                );

        try {
            SearchResult groups = search(
                    new SearchRequest(
                            getGroupBaseDn(),
                            SearchScope.SUB,
                            groupFilter, "objectSid;binary", "sAMAccountName", "memberOf"
                    ));
            groups.getSearchEntries().forEach( group -> {
                byte[] gsid = group.getAttributeValueBytes("objectSid;binary");

                // A group entry without a SID is skipped and not reported.
                if (gsid == null) {
                    return;
                }

                String groupSid = LdapUtil.binarySidToStringSid(gsid);
                sids.add(groupSid);
                logger.debug("Group SID | Data: {} | {}", groupSid, group);
            });
        } catch (LDAPException e) {
            throw new RuntimeException(e);
        }

        return sids;
    }

    // Returns the user's own SID together with the SID of the user's primary group.
    private Set<String> getSidsForUser(SearchResultEntry entry) {
        // The result is empty when the entry has no SID.
        Set<String> sids = Sets.newHashSet();

        Attribute userSid = entry.getAttribute("objectSid;binary");
        if(userSid != null && userSid.getValueByteArray() != null) {
            String formattedUserSid = LdapUtil.binarySidToStringSid(userSid.getValueByteArray());
            sids.add(formattedUserSid);

            logger.debug("formattedUserSid: " + formattedUserSid);

            // primaryGroupID is dereferenced without a null check, so it must be present whenever
            // the SID is. Both callers request it.
            Attribute primaryGroupId = entry.getAttribute("primaryGroupID");
            // The primary group SID is computed by LdapUtil from the user's SID and
            // primaryGroupID, without a directory search.
            String formattedPrimaryGroupSid = LdapUtil.getPrimaryGroupSid(formattedUserSid, primaryGroupId.getValue());
            sids.add(formattedPrimaryGroupSid);

            logger.debug("formattedPrimaryGroupSid: {}", formattedPrimaryGroupSid);
        }

        return sids;
    }

    @Override
    public Optional<byte[]> getUsers(String baseDN, int pageSize, byte[] cookie, Consumer<LdapObject> userConsumer) throws Exception {
        ASN1OctetString resumeCookie;

        // Returns one page per call. The cookie must be non-null: pass an empty array for the
        // first page, then the bytes returned by the previous call, until Optional.empty() comes
        // back.
        if (cookie.length == 0)
        {
            resumeCookie = null;
        } else {
            resumeCookie = new ASN1OctetString(cookie);
        }
        // A copy is taken so that adding the configured extra attributes never changes the shared
        // static set.
        Set<String> attributesToFetch = Sets.newHashSet(USER_ATTRIBUTES_TO_FETCH);
        if(ldapProperties.additionalAttributes() != null) {
            attributesToFetch.addAll(ldapProperties.additionalAttributes());
        }

        // The configured user filter string is parsed by the SearchRequest constructor, so a
        // malformed filter throws here.
        SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB, ldapProperties.userFilter(), attributesToFetch.toArray(new String[0]));
        searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie));
        SearchResult searchResult = search(searchRequest);

        for(SearchResultEntry searchResultEntry : searchResult.getSearchEntries())
        {
            String userPrincipalName = searchResultEntry.getAttributeValue("userPrincipalName");
            String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");
            // A user without memberOf gets the shared immutable empty set.
            Set<String> memberOf = searchResultEntry.hasAttribute("memberOf") ? Sets.newHashSet(searchResultEntry.getAttributeValues("memberOf")) : Collections.emptySet();

            String netbiosDomain = getNetbiosDomainForUser(searchResultEntry, userPrincipalName);

            Map<String, List<String>> attrsMap = Maps.newHashMap();
            if(ldapProperties.additionalAttributes() != null) {
                for (String nextAttrName : ldapProperties.additionalAttributes()) {
                    String[] attrValues = searchResultEntry.getAttributeValues(nextAttrName);
                    // Only attributes present on the entry go into the map, so a missing extra
                    // attribute simply has no key.
                    if (attrValues != null) { // No attributes found, that's ok we might not find all additional attributes.
                        attrsMap.put(nextAttrName, Arrays.asList(attrValues));
                    }
                }
            }

            // Only in Active Directory mode is a null domain skipped with an error. A "" from a
            // failed FQDN lookup is not null and is still emitted, and outside that mode a null
            // domain passes through.
            if(netbiosDomain == null) {
                if (ldapProperties.activeDirectory()) {
                    logger.error("Could not find a netbios domain for user: {}", searchResultEntry);
                    continue;
                }
            }

            userConsumer.accept(LdapObject.instance()
                    .setLdapObjectIdentifier(
                            new LdapObjectIdentifier(netbiosDomain, samAccountName,
                                    searchResultEntry.getDN(),
                                    userPrincipalName))
                    .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                    .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
                    .setMemberOf(memberOf)
                    .setAdditionalAttributes(attrsMap));
        }
        SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
        // A cookie is returned only while the server reports more results. Otherwise the paging is
        // complete.
        if (responseControl != null && responseControl.moreResultsToReturn())
        {
            // responseControl.getCookie().getValue() is the cookie you need to keep
            return Optional.of(responseControl.getCookie().getValue());
        }

        return Optional.empty();
    }

    /**
     * Determines the netbios domain of a group using both the base dn of the group and the groups's distinguishedName.
     */
    private String getNetbiosDomainForGroup(String baseDN, SearchResultEntry searchResultEntry) throws Exception
    {
        // The configured domain wins. Otherwise the DN is matched against the partition map, and
        // as a last resort the search base is resolved as a partition DN, which yields "" unless
        // baseDN is itself a partition's ncname.
        String netbiosDomain = ldapProperties.adNetbiosDomain();
        if(StringUtils.isBlank(netbiosDomain) && ldapProperties.activeDirectory()) {
            netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());

            if(StringUtils.isBlank(netbiosDomain)) {
                netbiosDomain = getNetbiosDomainFromDomainDn(baseDN);
            }
        }
        return netbiosDomain;
    }

    /**
     * Determines the netbios domain of a user using their userPrincipalName and their distinguishedName.
     */
    private String getNetbiosDomainForUser(SearchResultEntry searchResultEntry, String userPrincipalName) throws Exception {
        // Same order as for groups, except that the last step uses the FQDN from the UPN or the DN
        // instead of the search base.
        String netbiosDomain = ldapProperties.adNetbiosDomain();
        if(StringUtils.isBlank(netbiosDomain) && ldapProperties.activeDirectory()) {
            netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());
            if (StringUtils.isBlank(netbiosDomain)) {
                String fqdn = getFqdn(searchResultEntry, userPrincipalName);

                // this could return blank
                netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
            }
        }
        return netbiosDomain;
    }

    /**
     * Determines the FQDN of a domain using the userPrincipalName if it exists, otherwise uses the distinguishedName.
     */
    private String getFqdn(SearchResultEntry searchResultEntry, String userPrincipalName) {
        if(StringUtils.contains(userPrincipalName, "@")) {
            String[] spl = userPrincipalName.split("@");
            if (spl.length > 1)
            {
                return spl[1];
            }
            else
            {
                return getFqdnFromDN(searchResultEntry);
            }
        }
        else
        {
            return getFqdnFromDN(searchResultEntry);
        }
    }

    /**
     * Determine the FQDN by walking the LDAP object's distinguished name.
     */
    public static String getFqdnFromDN(SearchResultEntry searchResultEntry) {
        List<String> fqdnPieces = Lists.newArrayList();
        try {
            // LdapName lists RDNs from rightmost to leftmost. The loop therefore collects the
            // trailing DC values and stops at the first other type.
            LdapName ln = new LdapName(searchResultEntry.getDN());
            for(Rdn rdn : ln.getRdns()) {
                if("dc".equalsIgnoreCase(rdn.getType())) {
                    fqdnPieces.add(String.valueOf(rdn.getValue()));
                } else {
                    break;
                }
            }
        } catch (InvalidNameException e) {
            throw new RuntimeException("Could not parse LDAP DN " + searchResultEntry.getDN());
        }
        // For "CN=Bob,OU=Users,DC=corp,DC=example,DC=com" the collected pieces are com, example,
        // corp, which are reversed and joined to "corp.example.com". A DN without trailing DC
        // parts gives "", and an unparsable DN throws an unchecked exception.
        Collections.reverse(fqdnPieces);
        return StringUtils.join(fqdnPieces, ".");
    }

    @Override
    public Optional<byte[]> getGroups(String baseDN, int pageSize, byte[] cookie, Consumer<LdapObject> groupConsumer) throws Exception {
        ASN1OctetString resumeCookie;

        // Same one-page-per-call contract as getUsers. Unlike getUsers, groups are emitted even
        // when no domain could be resolved.
        if (cookie.length == 0)
        {
            resumeCookie = null;
        } else {
            resumeCookie = new ASN1OctetString(cookie);
        }
        Set<String> attributesToFetch = Sets.newHashSet(GROUP_ATTRIBUTES_TO_FETCH);
        if(ldapProperties.additionalAttributes() != null) {
            attributesToFetch.addAll(ldapProperties.additionalAttributes());
        }

        SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB, ldapProperties.groupFilter(), attributesToFetch.toArray(new String[0]));
        searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie));
        SearchResult searchResult = search(searchRequest);

        for(SearchResultEntry searchResultEntry : searchResult.getSearchEntries())
        {
            String netbiosDomain = getNetbiosDomainForGroup(baseDN, searchResultEntry);

            // Absent memberOf or member attributes become the shared immutable empty set.
            Set<String> memberOf = searchResultEntry.hasAttribute("memberOf") ? Sets.newHashSet(searchResultEntry.getAttributeValues("memberOf")) : Collections.emptySet();
            Set<String> members = searchResultEntry.hasAttribute("member") ? Sets.newHashSet(searchResultEntry.getAttributeValues("member")) : Collections.emptySet();

            Map<String, List<String>> attrsMap = Maps.newHashMap();
            if(ldapProperties.additionalAttributes() != null) {
                for (String nextAttrName : ldapProperties.additionalAttributes()) {
                    String[] attrValues = searchResultEntry.getAttributeValues(nextAttrName);
                    if (attrValues != null) { // No attributes found, that's ok we might not find all additional attributes.
                        attrsMap.put(nextAttrName, Arrays.asList(attrValues));
                    }
                }
            }

            groupConsumer.accept(LdapObject.instance()
                    .setLdapObjectIdentifier(new LdapObjectIdentifier(netbiosDomain, searchResultEntry.getAttributeValue("sAMAccountName"), searchResultEntry.getDN(), null))
                    .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
                    .setMemberOf(memberOf)
                    .setMembers(members)
                    .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                    .setAdditionalAttributes(attrsMap));
        }
        SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
        if (responseControl != null && responseControl.moreResultsToReturn())
        {
            // responseControl.getCookie().getValue() is the cookie you need to keep
            return Optional.of(responseControl.getCookie().getValue());
        }

        return Optional.empty();
    }

    @Override
    public LdapObjectIdentifier searchUserBySid(String sid) throws Exception
    {
        // The given SID string is compared directly to objectSid in the filter, combined with
        // objectClass=user, under the general base DN.
        Filter filter = Filter.createANDFilter(
                Filter.createEqualityFilter("objectClass", "user"),
                Filter.createEqualityFilter("objectSid", sid));
        SearchRequest searchRequest = new SearchRequest(
                ldapProperties.baseDn(),
                SearchScope.SUB,
                filter,
                "userPrincipalName",
                "distinguishedName",
                "sAMAccountName");
        SearchResult searchResult = search(searchRequest);
        // Returns null when no user matches, when the entry has no UPN, or when the FQDN lookup
        // throws, which is logged with its message only. An unresolved FQDN returns "" rather than
        // null, so an identifier with an empty domain can still be returned.
        return searchResult.getSearchEntries().stream().findFirst()
                .map(searchResultEntry -> {
                    String userPrincipalName = searchResultEntry.getAttributeValue("userPrincipalName");
                    String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");
                    if (userPrincipalName != null) {
                        String fqdn = getFqdn(searchResultEntry, userPrincipalName);
                        String netbiosDomain = null;
                        try {
                            netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
                        } catch (Exception e) {
                            logger.error("Exception while fetching netbios domain from fqdn: {}", e.getMessage());
                        }
                        if (netbiosDomain != null) {
                            return new LdapObjectIdentifier(netbiosDomain, samAccountName, searchResultEntry.getAttributeValue("distinguishedName"), userPrincipalName);
                        }
                    }
                    return null;
                }).orElse(null);
    }

    @VisibleForTesting
    SearchResult search(SearchRequest searchRequest) throws Exception
    {
        // Borrows a pooled connection and always hands it back in the finally block, whether the
        // search succeeds or throws.
        LDAPConnection ldapConnection = ldapConnectionPool.getConnection();

        try {
            logger.debug("Performing LDAP search {}", searchRequest);
            return ldapConnection.search(searchRequest);
        } catch (LDAPException e)
        {
            // An LDAPException is wrapped in a plain Exception whose message holds both the
            // request and the error text, and the original is kept as the cause.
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
