/*
 * Declares the operations a directory client offers: translating between NetBIOS domains, domain
 * DNs and FQDNs, resolving identifiers and SIDs, walking group membership, paging through users
 * and groups, and reading changes. Some methods return their result directly. The retrieve methods
 * return nothing and instead push each result into a Consumer supplied by the caller. Because it
 * extends AutoCloseable, an implementation can be released with try-with-resources. open() is a
 * step separate from construction.
 */
package com.ixsadex.fusion.connector.ldapcomponent;

import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Consumer;

public interface LdapComponent extends AutoCloseable {
  void open() throws Exception;

  /**
   * These three methods convert between a NetBIOS domain name, a domain DN and a domain FQDN, each
   * returning a String.
   */
  String getDnFromNetbiosDomain(String netbiosDomain) throws Exception;

  String getNetbiosDomainFromDomainDn(String domainDn) throws Exception;

  String getNetbiosDomainFromFqdn(String domainFqdn) throws Exception;

  /**
   * The retrieve methods return nothing, so a caller collects results only through outputConsumer,
   * which may be called once per result.
   */
  void retrieveGroupsForUser(LdapObjectIdentifier user,
                             Consumer<LdapObjectIdentifier> outputConsumer) throws Exception;

  void retrieveGroupsForLdapGroup(LdapObjectIdentifier ldapGroup,
                                  Consumer<LdapObjectIdentifier> outputConsumer) throws Exception;

  void retrieveMembersForLdapGroup(LdapObjectIdentifier ldapGroup,
                                   Consumer<LdapObjectIdentifier> outputConsumer) throws Exception;

  void retrieveLdapChanges(OffsetDateTime since,
                           Consumer<LdapChange> ldapChanges,
                           int maxPageSize) throws Exception;

  void retrieveUsersForLdapGroup(String baseDn,
                                 LdapObjectIdentifier ldapGroup,
                                 Consumer<LdapObjectIdentifier> outputConsumer) throws Exception;

  String getDnBySamAccountName(LdapObjectIdentifier user) throws Exception;

  String getSamAccountNameByDn(String netbiosDomain,
                               LdapObjectIdentifier user) throws Exception;

  String getSid(String netbiosDomain,
                LdapObjectIdentifier user) throws Exception;

  Set<String> getUserAndGroupSidsForUser(LdapObjectIdentifier user) throws Exception;

  /**
   * Has the same signature as getUserAndGroupSidsForUser, and both return a Set, so a SID repeated
   * in the input appears once in the result.
   */
  Set<String> getUserAndGroupSidsRecursivelyForUser(LdapObjectIdentifier user) throws Exception;

  Set<String> getObjectClassByDn(String netbiosDomain,
                                 LdapObjectIdentifier user) throws Exception;

  /**
   * The cookie parameter and the Optional result share the type byte[], so the bytes returned by
   * one call can be passed back as pagedResultsCookie on the next.
   */
  Optional<byte[]> getUsers(String samAccountName,
                            int pageSize,
                            byte[] pagedResultsCookie,
                            Consumer<LdapObject> outputConsumer) throws Exception;

  Optional<byte[]> getGroups(String samAccountName,
                             int pageSize,
                             byte[] pagedResultsCookie,
                             Consumer<LdapObject> outputConsumer) throws Exception;

  SortedMap<String, String> getDomains();

  LdapObjectIdentifier searchUserBySid(String sid) throws Exception;
}
