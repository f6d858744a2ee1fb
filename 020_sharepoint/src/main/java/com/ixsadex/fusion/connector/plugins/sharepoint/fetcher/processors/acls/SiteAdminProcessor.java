/*
 * Emits a single site-admin access-control document for a site collection, with every reported
 * site collection administrator as an inbound id. process delegates to emitUserAndGroups, which
 * asks ACLsClient for the admins and receives them through a callback that stores each formatted
 * login name in a set. Once the client call returns, that set becomes the inbound list of the
 * document built by createSiteAdminAccessControlDocument. Client failures are logged and emitted
 * as an error for the input, and a result is returned either way.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.acls;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.acls.SiteAdminInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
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

@Slf4j
public class SiteAdminProcessor extends Processor<SiteAdminInput> {
    private final ACLsClient acLsClient;

    @Inject
    public SiteAdminProcessor(ACLsClient acLsClient) {
        this.acLsClient = acLsClient;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, SiteAdminInput input) {
        try {
            log.trace("Processing input.id={}", input.inputId());
            emitUserAndGroups(ctx, input);
        } catch (SharePointClientException e) {
            // The site collection URL for the log comes from the nested checkpoint input, which
            // also supplies the identifiers the admin lookup uses.
            log.error("Problem while retrieving the site-admins for siteCollection {}, input={}", input.checkPointInput().siteCollectionUrl(), input, e);
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    public void emitUserAndGroups(TypedEmitter ctx, SiteAdminInput input)
            throws SharePointClientException {
        // A set, so an admin passed to the callback more than once appears only once in the
        // inbound list.
        final Set<String> siteAdmins = new HashSet<>();
        CheckPointInput checkPointInput = input.checkPointInput();

        // The callback fills siteAdmins, and the document is built only after this call returns,
        // so it uses everything the callback has added by then.
        acLsClient.getSiteCollectionAdmins(checkPointInput.siteCollectionUrl(), checkPointInput.siteCollectionObjectIdentity(),
                userOrLdapGroup -> addSiteAdmin(siteAdmins, userOrLdapGroup));
        createSiteAdminAccessControlDocument(ctx, checkPointInput, siteAdmins);
    }

    /**
     * Both principal-type branches store formatLoginName of the login name, so a security group
     * and a user end up in the same id form.
     */
    private void addSiteAdmin(Set<String> siteAdmins, SharepointSecurityObject userOrLdapGroup) {
        if (userOrLdapGroup.getPrincipalType().equals(SharepointPrincipalType.SECURITY_GROUP)) {
            siteAdmins.add(SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName()));

        } else {
            String samAccountNameId = SharepointUtil.formatLoginName(userOrLdapGroup.getLoginName());
            siteAdmins.add(samAccountNameId);
        }
    }

    /**
     * The document id comes from formatSiteAdminId of the site collection identity, while uid_s
     * holds the site GUID. With no admins the document is still emitted, with an empty inbound
     * list.
     */
    private void createSiteAdminAccessControlDocument(TypedEmitter ctx, CheckPointInput checkPointInput, Set<String> siteAdmins) {
        String siteCollectionOI = checkPointInput.siteCollectionObjectIdentity();
        String uniqueId = SharepointUtil.formatSiteAdminId(siteCollectionOI);
        Map<String, Object> fields = new HashMap<>();
        fields.put("_lw_acl_ss", Arrays.asList(uniqueId));
        fields.put("type_s", "site-admin");

        // Copied from a HashSet, so the order of admins in the list is unspecified.
        final List<String> inbound = new ArrayList<>(siteAdmins);
        final List<String> outbound = new ArrayList<>();
        outbound.add(uniqueId);

        fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionOI);
        fields.put("_lw_sharepoint_oi_s", siteCollectionOI);
        fields.put("_lw_document_type_s", "aclDocument");
        fields.put("uid_s", checkPointInput.siteGuid());
        // Emitted through a supplier, so accessControl is evaluated only when the emitter calls
        // it.
        ctx.emitGraphAccessControl(() -> accessControl(uniqueId, inbound, outbound, fields));
    }

    /**
     * Same factory shape as in the sibling processors: metadata adds nothing, fields merges the
     * prepared map, and the id and edge lists are returned unchanged.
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
