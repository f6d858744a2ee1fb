/*
 * Builds access-control documents from the user list of one site collection: documents for
 * SharePoint Online user principals, for SharePoint groups assembled from the users' memberships,
 * and one site-admin document. emitUserAndGroups fetches all users in one client call and makes a
 * single pass over them. In that pass it skips built-in accounts, emits qualifying online users at
 * once, collects site admins into a set, and gathers groups into a map keyed by group id, each
 * accumulating its members. Groups and the site-admin document are emitted only after the loop;
 * groups go through GroupSharedProcessor and honour the same configured type filter as
 * GroupPageProcessor.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.acls;

import com.google.common.collect.Maps;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.acls.UserPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UserPageProcessor extends Processor<UserPageCrawlInput> {
    private final ACLsClient acLsClient;
    /**
     * Empty means no filter. It is filled once in the constructor from configured names
     * upper-cased into enum constants, e.g. "group" becomes GROUP; an unknown name makes
     * construction fail with IllegalArgumentException.
     */
    private final Set<SharepointObjectType> includedObjectTypes;
    private final SharepointConfig sharepointConfig;
    private final GroupSharedProcessor groupSharedProcessor;
    private final AuthChecker authChecker;

    @Inject
    public UserPageProcessor(SharepointConfig sharepointConfig,
                             ACLsClient acLsClient,
                             GroupSharedProcessor groupSharedProcessor,
                             AuthChecker authChecker) {
        this.acLsClient = acLsClient;
        this.authChecker = authChecker;
        this.sharepointConfig = sharepointConfig;
        this.groupSharedProcessor = groupSharedProcessor;

        this.includedObjectTypes = new HashSet<>();
        for (String includedType : getIncludedTypes()) {
            includedObjectTypes.add(SharepointObjectType.valueOf(StringUtils.upperCase(includedType)));
        }
    }

    @Override
    public FetchResult process(TypedEmitter ctx, UserPageCrawlInput input) {
        try {
            log.trace("Processing input.id={}", input.inputId());
            emitUserAndGroups(ctx, input);
        } catch (SharePointClientException e) {
            log.error("Problem while retrieving the groups and users for siteCollection {}, input={}", input.siteCollectionUrl(), input, e);
            // Only SharePointClientException becomes an emitted error; any other exception
            // propagates out of process.
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    /**
     * A null includedObjectTypes list reads as empty, meaning every object type is included.
     */
    private List<String> getIncludedTypes() {
        return sharepointConfig.properties().includedObjectTypes() == null ? Collections.emptyList() :
                sharepointConfig.properties().includedObjectTypes();
    }

    public void emitUserAndGroups(TypedEmitter ctx, UserPageCrawlInput input)
            throws SharePointClientException {
        // Accumulators for the single pass below: siteAdmins deduplicates formatted login names,
        // and groups keeps one SharepointGroup per group id.
        final Set<String> siteAdmins = new HashSet<>();
        Map<String, SharepointGroup> groups = Maps.newHashMap();
        List<SharepointUser> users = acLsClient.getUsers(input.siteCollectionUrl());

        for (SharepointUser userOrLdapGroup : users) {
            String formattedLoginName = SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName());

            // Only USER principals go through this built-in-account filter; other principal types
            // go straight to the site-admin and membership steps.
            if (userOrLdapGroup.getPrincipalType().equals(SharepointPrincipalType.USER)) {
                // A user is skipped completely, and is neither counted as an admin nor added to
                // any group, when the raw login contains a backslash and the formatted name starts
                // with SHAREPOINT\ or NT AUTHORITY\. For example, an account formatted as NT
                // AUTHORITY\something reaches continue, while a login without a backslash always
                // passes.
                if (!userOrLdapGroup.getLoginName().contains("\\")
                        || (!formattedLoginName.startsWith("SHAREPOINT\\") && !formattedLoginName.startsWith("NT AUTHORITY\\"))) {

                    // A passing user gets its own document only if the raw login contains "@" and
                    // authChecker reports SharePoint Online; indexSharepointOnlineUser narrows
                    // this further.
                    if (userOrLdapGroup.getLoginName().contains("@") && authChecker.isSharepointOnline()) {
                        indexSharepointOnlineUser(ctx, input.siteCollectionObjectIdentity(), userOrLdapGroup);
                    }
                } else {
                    continue;
                }
            }

            if (userOrLdapGroup.isSiteAdmin()) {
                addSiteAdmin(siteAdmins, userOrLdapGroup);
            }

            // Only SHAREPOINT_GROUP memberships are gathered. The first SharepointGroup object
            // seen for an id is kept, and each later user with that membership is appended to that
            // object's user list, so its members are the users found in this list.
            for (SharepointGroup group : userOrLdapGroup.getGroups()) {
                if (group.getPrincipalType().equals(SharepointPrincipalType.SHAREPOINT_GROUP)) {
                    groups.putIfAbsent(group.getId(), group);
                    groups.get(group.getId()).getUsers().add(userOrLdapGroup);
                }
            }
        }

        // Unlike GroupPageProcessor, groups here are emitted without an app-only authentication
        // check; only the type filter applies.
        if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.GROUP)) {
            log.info("Site collection {} has {} sharepoint groups", input.siteCollectionUrl(), groups.size());
            groups.values().forEach(group -> groupSharedProcessor.indexSharepointGroup(ctx, input.siteCollectionObjectIdentity(), group));
        }

        // Always emitted, even when no user is a site admin; in that case its inbound list is
        // empty.
        createSiteAdminAccessControlDocument(ctx, siteAdmins, input.siteCollectionObjectIdentity(), input.siteGuid());
    }

    /**
     * Both branches store formatLoginName of the login name, so the principal type does not change
     * the stored id.
     */
    private void addSiteAdmin(Set<String> siteAdmins, SharepointSecurityObject userOrLdapGroup) {
        if (userOrLdapGroup.getPrincipalType().equals(SharepointPrincipalType.SECURITY_GROUP)) {
            siteAdmins.add(SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName()));

        } else {
            String samAccountNameId = SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName());
            siteAdmins.add(samAccountNameId);
        }
    }

    private void indexSharepointOnlineUser(TypedEmitter ctx, String siteCollectionObjectIdentity, SharepointUser user) {
        // Only logins containing onmicrosoft.com, in any letter case, produce a document; other
        // logins are dropped without output.
        if (StringUtils.containsIgnoreCase(user.getLoginName(), "onmicrosoft.com")) {
            Map<String, Object> fields = new HashMap<>();
            // The formatted login is upper-cased and used as the document id, the ACL value and
            // both an inbound and an outbound id, so logins for one account that differ only in
            // case give a single id.
            String formattedUpn = StringUtils.upperCase(SharepointUtil.formatLoginName(user.getLoginName()));
            fields.put("_lw_acl_ss", Arrays.asList(formattedUpn));
            fields.put("type_s", "user-upn");

            final List<String> inbound = new ArrayList<>();
            inbound.add(formattedUpn);
            final List<String> outbound = new ArrayList<>();
            outbound.add(formattedUpn);
            // The extra outbound edge links this user to the shared "all-users" id that
            // GroupSharedProcessor gives to all-access members.
            outbound.add("all-users");

            fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
            fields.put("_lw_document_type_s", "aclDocument");
            ctx.emitGraphAccessControl(() -> accessControl(formattedUpn, inbound, outbound, fields));
        }
    }

    private void createSiteAdminAccessControlDocument(TypedEmitter ctx, Set<String> siteAdmins, String siteCollectionOI, String siteGuid) {
        String uniqueId = SharepointUtil.formatSiteAdminId(siteCollectionOI);
        Map<String, Object> fields = new HashMap<>();
        fields.put("_lw_acl_ss", Arrays.asList(uniqueId));
        fields.put("type_s", "site-admin");

        // Built from a HashSet, so the order of admins is unspecified.
        final List<String> inbound = new ArrayList<>(siteAdmins);
        final List<String> outbound = new ArrayList<>();
        outbound.add(uniqueId);

        fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionOI);
        fields.put("_lw_sharepoint_oi_s", siteCollectionOI);
        fields.put("_lw_document_type_s", "aclDocument");
        // uid_s carries the site GUID from the input, while the document id comes from
        // formatSiteAdminId of the site collection identity.
        fields.put("uid_s", siteGuid);
        ctx.emitGraphAccessControl(() -> accessControl(uniqueId, inbound, outbound, fields));
    }

    /**
     * Same shape as the factories in GroupSharedProcessor and SiteAdminProcessor: a fixed id and
     * edge lists, metadata that adds nothing, and fields that merge the map.
     */
    public static TypedGraphAccessControl accessControl(String inputId, List<String> inbounds, List<String> outbounds, Map<String, Object> fields) {
        return new TypedGraphAccessControl() {
            @Override
            public String getId() {
                return inputId;
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                return c -> Collections.emptyMap();
            }

            @Override
            public Consumer<MapBuilder> fields() {
                return c -> c.merge(fields);
            }

            @Override
            public List<String> inbounds() {
                return inbounds;
            }

            @Override
            public List<String> outbounds() {
                return outbounds;
            }
        };
    }

}
