/*
 * Holds one deserialized role assignment and derives access strings from it. roleDefinitions() and
 * memberAccess() null-check the nested binding collection and member. getInbound() combines their
 * output with a site-admin id for a given site collection identity, while compositeId() names the
 * assignment itself by site collection and principal.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.role;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPObjectIdentity;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class RoleAssignment extends ObjectType {
    @JsonProperty("objectIdentity")
    @JsonAlias("_ObjectIdentity_")
    public SPObjectIdentity objectIdentity;

    @JsonProperty("PrincipalId")
    public Integer principalId;

    public RoleDefinitionBindingCollection roleDefinitionBindings;
    public Member member;

    private RoleAssignment() {
    }

    /**
     * Empty when no bindings were deserialized, so callers can stream it without a null check.
     */
    public List<RoleDefinition> roleDefinitions() {
        return Optional.ofNullable(roleDefinitionBindings)
            .map(RoleDefinitionBindingCollection::roleDefinitions)
            .orElse(Collections.emptyList());
    }

    public Optional<String> memberAccess() {
        // Empty when there is no member or the member is neither a user nor a group. Otherwise it
        // is the member's token in lower case, so "DOMAIN\Jdoe" becomes "domain\jdoe".
        return Optional.ofNullable(member)
                .flatMap(Member::memberAccess)
                .map(String::toLowerCase);
    }

    @Deprecated
    public static String formatSiteAdminId(String siteCollectionObjectIdentity) {
        return String.format("site-admin-%s", siteCollectionObjectIdentity);
    }

    public String compositeId(String siteCollectionObjectIdentity) {
        // Identity "abc" with principalId 12 gives "abc-12".
        return String.format("%s-%s", siteCollectionObjectIdentity, principalId);
    }

    /**
     * The result holds one "role-definition_<id>" per bound definition, then the member token if
     * present, and "site-admin-<identity>" last. It therefore always has at least one entry.
     */
    public List<String> getInbound(String siteCollectionObjectIdentity) {
        final List<String> inbound = roleDefinitions().stream()
                .map(RoleDefinition::inputId)
                .collect(Collectors.toList());
        memberAccess().ifPresent(inbound::add);
        inbound.add(formatSiteAdminId(siteCollectionObjectIdentity));
        return inbound;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectIdentity", objectIdentity)
                .add("principalId", principalId)
                .add("roleDefinitionBindings", roleDefinitionBindings)
                .add("member", member)
                .add("objectType", objectType)
                .toString();
    }
}
