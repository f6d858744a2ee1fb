/*
 * Shared base for fetchers that crawl site collections, sites, lists, list items, attachments,
 * users and groups, and LDAP users and groups when security trimming has an LDAP host. Each crawl
 * step is a typed process model. It is built with an anonymous Builder initializer, turned into a
 * metadata map by toMetadata through Gson, and emitted as a transient candidate. Emission goes
 * either directly on the fetch context or through the four abstract emitCandidate and
 * emitCandidateLeafNode methods that subclasses implement. getSite, getList and getListItem read a
 * process model back and either rebuild the object from the fields it carries or fetch it through
 * the shared client. The fill methods copy crawl context and the local hostname onto fetched
 * objects. start opens the LDAP component, and stop closes the client and then that component.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.ldapcomponent.config.LDAPConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.SharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointSecurityTrimmingConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.constants.SharepointConstants;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.AttachmentProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.CheckpointProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.GenericReIndexProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.GroupPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.GroupProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapGenericProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapGroupChildrenProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapGroupPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapGroupProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapUserPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.LdapUserProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListItemPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListItemProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.RoleAssignmentReIndexProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.RoleDefinitionProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.RoleDefinitionReIndexProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.SiteCollectionProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.SiteProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.UserPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.UserProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSiteCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Clock;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses only decide how candidates reach the framework. Every other method here builds
 * metadata, delegates to the abstract emit methods or the context's own builders, or resolves
 * objects through the single client built in the constructor.
 */
public abstract class SharepointBaseFetcher {
    private static final Logger logger = LoggerFactory.getLogger(SharepointBaseFetcher.class);
    /**
     * Connector settings read once at construction; getWebApp and emitListItemPages read them on
     * each call.
     */
    protected final SharepointConfig.Properties properties;
    protected final LDAPConfig.Properties ldapProps;
    protected final SharepointSecurityTrimmingConfig.Properties securityTrimmingProps;
    /**
     * One Gson instance, taken from the provider once and used for every conversion between models
     * and metadata maps.
     */
    protected final Gson gson;
    /**
     * Obtained once from the factory and shared by every lookup in this class and by getClient;
     * stop closes it.
     */
    protected final SharepointClient client;
    protected final Validator<SharepointObject, FetchInputValidationResult> validator;
    /**
     * True only when security trimming is enabled and an LDAP host is set. When false,
     * ldapComponent is never created and stays null, so any use of it must check this flag first,
     * as start and stop do.
     */
    protected boolean ldapEnabled;
    protected LdapComponent ldapComponent;
    /**
     * Local machine name stamped on each object by fillFetcherHostname; it stays null if the
     * lookup in the constructor fails.
     */
    protected String hostname;

    /**
     * The order matters: securityTrimmingProps must be read before ldapProps, which comes from it,
     * and ldapEnabled must be known before deciding whether to call the LDAP supplier.
     */
    public SharepointBaseFetcher(SharepointConfig config, Provider<Gson> gsonProvider,
                                 SharepointClientFactory clientFactory,
                                 Validator<SharepointObject, FetchInputValidationResult> validator,
                                 Supplier<LdapComponent> ldapComponentSupplier){
        this.properties = config.properties();
        this.gson = gsonProvider.get();
        this.client = clientFactory.get();
        this.validator = validator;
        this.securityTrimmingProps = properties.securityTrimmingProperties();
        this.ldapProps = securityTrimmingProps.activeDirectoryLdapSettings();
        // isNotBlank rejects null, empty and whitespace-only hosts. For example, trimming enabled
        // with a host of only spaces leaves LDAP disabled.
        ldapEnabled = securityTrimmingProps.enableSecurityTrimming() && StringUtils.isNotBlank(ldapProps.ldapHost());
        if (ldapEnabled) {
            // The supplier is called only here, so no LDAP component is built when trimming is off
            // or the host is blank.
            ldapComponent = ldapComponentSupplier.get();
        }
        try {
            // A failed lookup is logged and not rethrown, so construction still succeeds and every
            // object later gets a null fetcher hostname.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("Couldn't get the hostname of the sharepoint fetcher. Documents will contain the " +
                    "field that reveals what fetcher hostname fetched them.");
        }
    }

    /**
     * Opens the LDAP component only when it exists. Any failure is logged and swallowed, so start
     * never throws for LDAP problems.
     */
    protected void start() {
        if (ldapEnabled) {
            try {
                ldapComponent.open();
            } catch (Exception e) {
                logger.error("LDAP Error", e);
            }
        }
    }

    /**
     * The client is closed first and outside any try. An exception from client.close therefore
     * skips the LDAP close, because only the LDAP part is guarded.
     */
    protected void stop() {
        client.close();
        if (ldapEnabled) {
            try {
                ldapComponent.close();
            } catch (Exception e) {
                logger.error("LDAP error", e);
            }
        }
    }

    /**
     * Matches the configured URL by exact string equality and takes the first match. A URL that
     * differs only in case or a trailing slash is not found, and the call throws a
     * RuntimeException naming it.
     */
    protected WebApplicationConfig getWebApp(String webApplicationUrl) {
        return properties.webApplications().stream()
                .filter(w -> w.webApplicationUrl().equals(webApplicationUrl))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Web app " + webApplicationUrl + " was not found"));
    }

    /**
     * Converts a metadata map back into a typed model by way of a Gson JSON tree, so map keys must
     * match the model's serialized field names. A syntax error is logged with the map and rethrown
     * as a RuntimeException that carries only the message.
     */
    protected <T> T getMetadata(Map<String, Object> metadata, Class<T> clazz) {
        try {
            return gson.fromJson(gson.toJsonTree(metadata), clazz);
        } catch (JsonSyntaxException e) {
            logger.error("Error while getting metadata for map {}", metadata, e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Serializes the model to a JSON string and parses it into the type named by METADATA_TYPE.
     * This is the form every emit method attaches to candidates, and getMetadata performs the
     * reverse step.
     */
    protected Map<String, Object> toMetadata(BaseModel model) {
        try {
            return gson.fromJson(gson.toJson(model), SharepointConstants.METADATA_TYPE);
        } catch (JsonSyntaxException e) {
            logger.error("Error while parsing metadata for model {}", model.toString(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Both models are flattened with toMetadata first, so the later-wins rule below applies:
     * fields of m2 replace equal keys from m1.
     */
    protected Map<String, Object> mergeMetadata(BaseModel m1, BaseModel m2) {
        return mergeMetadata(toMetadata(m1), toMetadata(m2));
    }

    /**
     * Copies map1 and then map2 into a new HashMap, so neither input is changed and a key present
     * in both takes map2's value. For example, {id: 1, a: x} merged with {id: 2} gives {id: 2, a:
     * x}.
     */
    protected Map<String, Object> mergeMetadata(Map<String, Object> map1, Map<String, Object> map2) {
        Map<String, Object> innerMap = Maps.newHashMap();
        innerMap.putAll(map1);
        innerMap.putAll(map2);
        return innerMap;
    }

    /**
     * Writes the hostname captured at construction; each fill method below ends with this call.
     */
    public void fillFetcherHostname(SharepointObject object) {
        object.setFetcherHostname(hostname);
    }

    public void fillAdditionalSiteCollectionMetadata(SharepointSiteCollection siteCollection, SiteCollectionProcess metadata) {
        siteCollection.setWebApplicationUrl(metadata.getWebApplicationUrl());
        fillFetcherHostname(siteCollection);
    }

    /**
     * For sites the object GUID is the site's own guid, whereas list items and attachments derive
     * theirs from a list GUID and an item id.
     */
    public void fillAdditionalSiteMetadata(SharepointSite site, SiteProcess metadata, List<String> parentSiteObjectIdentities) {
        site.setWebApplicationUrl(metadata.getWebApplicationUrl());
        site.setSiteCollectionObjectIdentity(metadata.getSiteCollectionObjectIdentity());
        site.setParentSiteObjectIdentities(parentSiteObjectIdentities);
        site.setSharepointObjectGuid(site.getGuid());
        fillFetcherHostname(site);
    }

    public void fillAdditionalListMetadata(SharepointList list, ListProcess metadata, List<String> parentSiteObjectIdentities) {
        list.setWebApplicationUrl(metadata.getWebApplicationUrl());
        list.setSiteCollectionObjectIdentity(metadata.getSiteCollectionObjectIdentity());
        list.setParentSiteObjectIdentities(parentSiteObjectIdentities);
        fillFetcherHostname(list);
    }

    /**
     * Copies crawl context from the list and the process metadata onto the item before it is sent
     * on, and computes the link to the item's parent container.
     */
    public void fillAdditionalListItemMetadata(List<String> parentSiteObjectIdentities, SharepointList list, SharepointListItem item, ListItemProcess metadata) {
        // The web application URL used for the parent link is derived from the site collection
        // URL, while the one stored on the item comes from the process metadata.
        String webApplicationUrl = SharepointUtil.getWebApplicationUrl(metadata.getSiteCollectionUrl());
        // An item whose folder equals the list root links to the list's default view; otherwise it
        // links to its own folder. With a list at /sites/a/Docs, an item in /sites/a/Docs gets
        // webApp + defaultViewUrl, and one in /sites/a/Docs/F1 gets webApp + /sites/a/Docs/F1.
        // list.getServerRelativeUrl() must be non-null here, and getList fills it only from a
        // ListItemProcess when rebuilding a list.
        String parentUrl = list.getServerRelativeUrl().equals(item.getFileDirRef()) ? webApplicationUrl + list.getDefaultViewUrl() :
                webApplicationUrl + item.getFileDirRef();
        item.setWebApplicationUrl(metadata.getWebApplicationUrl());
        item.setParentUrl(parentUrl);
        item.setSiteCollectionObjectIdentity(metadata.getSiteCollectionObjectIdentity());
        item.setParentSiteObjectIdentities(parentSiteObjectIdentities);
        item.setListGuid(list.getGuid());
        // The list GUID and the numeric item id are combined by formatListItemObjectGUID.
        // fillAdditionalAttachmentMetadata builds its value from the same two inputs, taken from
        // its metadata.
        item.setSharepointObjectGuid(SharepointUtil.formatListItemObjectGUID(list.getGuid(), item.getItemId()));
        fillFetcherHostname(item);
    }

    /**
     * Unlike the list item method, every value here comes from the AttachmentProcess, including
     * parent site identities, so the step that emitted it must have carried them.
     */
    public void fillAdditionalAttachmentMetadata(SharepointAttachment attachment, AttachmentProcess metadata) {
        attachment.setWebApplicationUrl(metadata.getWebApplicationUrl());
        attachment.setSiteCollectionObjectIdentity(metadata.getSiteCollectionObjectIdentity());
        attachment.setParentSiteObjectIdentities(metadata.getParentSiteObjectIdentities());
        attachment.setListGuid(metadata.getListGuid());
        attachment.setSharepointObjectGuid(SharepointUtil.formatListItemObjectGUID(metadata.getListGuid(), metadata.getItemId()));
        fillFetcherHostname(attachment);
    }

    /**
     * A null list means the parents are not resolved yet: a new empty list is handed to the
     * client, which fills it, and that list is returned. A non-null list, even an empty one, is
     * returned as is without a client call.
     */
    public List<String> getParentSiteObjectIdentities(String webApplicationUrl, String siteCollectionUrl,
                                                      String serverRelativeUrl, List<String> parentSiteObjectIdentities) {
        if (parentSiteObjectIdentities == null) {
            List<String> siteParentObjectIdentities = Lists.newArrayList();
            client.getTopParentSites(webApplicationUrl, siteCollectionUrl, serverRelativeUrl, siteParentObjectIdentities);
            return siteParentObjectIdentities;
        } else {
            return parentSiteObjectIdentities;
        }
    }

    /**
     * Null means the parent is looked up through the client. The parent's id is returned, and an
     * absent parent throws a RuntimeException naming serverRelativeUrl. A non-null value,
     * including an empty string, is returned unchanged.
     */
    public String getParentSiteUrl(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl, String parentSiteUrl) {
        if (parentSiteUrl == null) {
            Optional<SharepointSite> parentSite = client.getParentSite(webApplicationUrl, siteCollectionUrl, serverRelativeUrl);
            return parentSite.orElseThrow(() -> new RuntimeException(String.format("Parent site for %s site does not exist", serverRelativeUrl))).getId();
        } else {
            return parentSiteUrl;
        }
    }

    /**
     * Non-leaf emission without a phase; every helper here passes true for isTransient.
     */
    protected abstract void emitCandidate(FetcherContext.DefaultFetchContext ctx, String candidateId, Map<String, Object> metadata, boolean isTransient);

    /**
     * Non-leaf emission under a named phase; the helpers pass either "access-control" or the phase
     * their caller supplied.
     */
    protected abstract void emitCandidate(FetcherContext.DefaultFetchContext ctx, String candidateId, String phaseName, Map<String, Object> metadata, boolean isTransient);

    /**
     * Leaf emission under a phase, used for list items given a phase, users, groups, role
     * definitions, and LDAP users and groups.
     */
    protected abstract void emitCandidateLeafNode(FetcherContext.DefaultFetchContext ctx, String candidateId, String phaseName, Map<String, Object> metadata, boolean isTransient);

    /**
     * Leaf emission without a phase, used only by emitListItem when no phase is given.
     */
    protected abstract void emitCandidateLeafNode(FetcherContext.DefaultFetchContext ctx, String candidateId, Map<String, Object> metadata, boolean isTransient);

    /**
     * Each LDAP user page gets a random UUID id, so two calls with the same cookie still produce
     * distinct candidates. The byte cookie travels in the metadata through Gson serialization.
     */
    protected void emitLdapUserPage(FetcherContext.DefaultFetchContext ctx, byte[] _cookie){
        // Double-brace initialization: an anonymous Builder subclass sets its fields in an
        // instance initializer before create() runs. The parameters carry a leading underscore so
        // they are not shadowed by the builder's fields of the same names inside that initializer.
        LdapUserPageProcess processMetadata = new LdapUserPageProcess.Builder() {{
            this.cookie = _cookie;
        }}.create();

        emitCandidate(ctx, String.format("ldapUserPage-%s", UUID.randomUUID().toString()), "access-control", toMetadata(processMetadata), true);
    }

    /**
     * Same as emitLdapUserPage but for LDAP group pages, also under the access-control phase with
     * a random id.
     */
    protected void emitLdapGroupPage(FetcherContext.DefaultFetchContext ctx, byte[] _cookie){
        LdapGroupPageProcess processMetadata = new LdapGroupPageProcess.Builder() {{
            this.cookie = _cookie;
        }}.create();

        emitCandidate(ctx, String.format("ldapGroupPage-%s", UUID.randomUUID().toString()),
                "access-control", toMetadata(processMetadata), true);
    }

    /**
     * The checkpoint id depends only on the site collection URL, so each checkpoint for the same
     * collection reuses one id, unlike the UUID-based candidate ids. The change token and identity
     * travel in the checkpoint metadata.
     */
    protected void emitCheckpoint(ContentFetcher.FetchContext ctx, String _webApplicationUrl,
                                  String _siteCollectionUrl, String _siteCollectionObjectIdentity, String _changeToken){
        CheckpointProcess checkpointProcess = new CheckpointProcess.Builder() {{
            this.siteCollectionUrl = _siteCollectionUrl;
            this.webApplicationUrl = _webApplicationUrl;
            this.changeToken = _changeToken;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            // Taken from the UTC clock and formatted as an ISO offset date-time, so the offset
            // part always reads Z.
            this.timestamp = OffsetDateTime.now(Clock.systemUTC()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }}.create();

        ctx.newCheckpoint(String.format("checkpoint-%s", _siteCollectionUrl))
                .withMetadata(toMetadata(checkpointProcess))
                .emit();
    }

    /**
     * Central builder for site collection candidates; the candidate id is the site collection URL
     * itself, not a UUID.
     */
    private void emitSiteCollectionProcess(FetcherContext.DefaultFetchContext ctx, String phase, String _webApplicationUrl,
                                           String _siteCollectionUrl, String _siteCollectionObjectIdentity,
                                           String _changeToken, Boolean _fetchChildren, Boolean _fetchACLs){
        SiteCollectionProcess processMetadata = new SiteCollectionProcess.Builder() {{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.fetchChildren = _fetchChildren;
            this.fetchACLs = _fetchACLs;
            this.changeToken = _changeToken;
        }}.create();

        // A null or empty phase selects the phaseless emitCandidate overload; the same test is
        // used by emitSiteProcess, emitList and emitListItem.
        if (!Strings.isNullOrEmpty(phase)){
            emitCandidate(ctx, _siteCollectionUrl, phase, toMetadata(processMetadata), true);
        } else {
            emitCandidate(ctx, _siteCollectionUrl, toMetadata(processMetadata), true);
        }
    }

    /**
     * Content entry point: no phase, no object identity and no change token, so only the two URLs
     * and the two flags travel.
     */
    protected void emitSiteCollectionProcess(FetcherContext.DefaultFetchContext ctx, String webApplicationUrl,
                                             String siteCollectionUrl, Boolean fetchChildren, Boolean fetchACLs){
        emitSiteCollectionProcess(ctx, null, webApplicationUrl, siteCollectionUrl, null, null, fetchChildren, fetchACLs);
    }

    /**
     * Permission pass: emitted under access-control with the identity and change token, with
     * fetchACLs left null.
     */
    protected void emitSiteCollectionRoleAssignmentsProcess(FetcherContext.DefaultFetchContext ctx, String webApplicationUrl,
                                                            String siteCollectionUrl, String siteCollectionObjectIdentity,
                                                            String changeToken, Boolean fetchChildren){
        emitSiteCollectionProcess(ctx, "access-control", webApplicationUrl, siteCollectionUrl,
                siteCollectionObjectIdentity, changeToken, fetchChildren, null);
    }

    /**
     * The candidate id is _siteUrl exactly as passed, so callers choose it; the incremental
     * variant passes the site object identity in that slot.
     */
    protected void emitSiteProcess(FetcherContext.DefaultFetchContext ctx, String _siteUrl, String phaseName, String _webApplicationUrl, String _siteCollectionUrl,
                                   String _serverRelativeUrl, String _siteCollectionObjectIdentity,
                                   String _siteObjectIdentity, String _parentSiteUrl, List<String> _parentSiteObjectIdentities,
                                   Boolean _fetchChildren, Boolean _fetchACLs, Boolean _hasUniqueRoleAssignments){
        SiteProcess siteMetadata = new SiteProcess.Builder(){{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.serverRelativeUrl = _serverRelativeUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.siteObjectIdentity = _siteObjectIdentity;
            this.parentSiteUrl = _parentSiteUrl;
            this.parentSiteObjectIdentities = _parentSiteObjectIdentities;
            this.fetchChildren = _fetchChildren;
            this.fetchACLs = _fetchACLs;
            this.hasUniqueRoleAssignments = _hasUniqueRoleAssignments;
        }}.create();

        if (!Strings.isNullOrEmpty(phaseName)){
            emitCandidate(ctx, _siteUrl, phaseName, toMetadata(siteMetadata), true);
        } else {
            emitCandidate(ctx, _siteUrl, toMetadata(siteMetadata), true);
        }
    }

    /**
     * parentSiteGuid is stored as parentSiteObjectIdentities, while siteObjectIdentity and
     * hasUniqueRoleAssignments stay null.
     */
    protected void emitSiteProcess(FetcherContext.DefaultFetchContext ctx, String webApplicationUrl,
                                   String siteCollectionUrl, String siteCollectionObjectIdentity,
                                   String siteUrl, String siteServerRelativeUrl, String parentSiteUrl, List<String> parentSiteGuid,
                                   Boolean fetchChildren, Boolean fetchACLs){
        emitSiteProcess(ctx, siteUrl, null, webApplicationUrl,
                siteCollectionUrl, siteServerRelativeUrl, siteCollectionObjectIdentity, null,
                parentSiteUrl, parentSiteGuid, fetchChildren, fetchACLs, null);
    }

    /**
     * Incremental crawling knows only identities. The site object identity doubles as the
     * candidate id and fetchChildren is FALSE. Server-relative URL and both parent fields are
     * null, which getParentSiteUrl and getParentSiteObjectIdentities treat as a request for a
     * client lookup.
     */
    protected void emitSiteProcessIncrementalCrawling(FetcherContext.DefaultFetchContext ctx, String webApplicationUrl, String siteCollectionUrl,
                                                      String siteCollectionObjectIdentity, String siteObjectIdentity,
                                                      Boolean fetchACLs){
        emitSiteProcess(ctx, siteObjectIdentity, null, webApplicationUrl, siteCollectionUrl, null, siteCollectionObjectIdentity,
                siteObjectIdentity, null, null, Boolean.FALSE, fetchACLs, null);
    }

    /**
     * siteGuid fills siteObjectIdentity, and both fetch flags are null, so only location fields,
     * parents and hasUniqueRoleAssignments are carried.
     */
    protected void emitSiteRoleAssignmentsProcess(FetcherContext.DefaultFetchContext ctx, String webApplicationUrl,
                                                  String siteCollectionUrl, String siteCollectionObjectIdentity, String siteUrl,
                                                  String siteGuid, String serverRelativeUrl, String parentSiteUrl,
                                                  List<String> parentSiteGuid, Boolean hasUniqueRoleAssignments){

        emitSiteProcess(ctx, siteUrl, "access-control", webApplicationUrl,
                siteCollectionUrl, serverRelativeUrl, siteCollectionObjectIdentity, siteGuid,
                parentSiteUrl, parentSiteGuid, null, null, hasUniqueRoleAssignments);
    }

    /**
     * List pages go straight to the context's candidate builder rather than the abstract emit
     * methods, with a random id and no phase.
     */
    protected void emitListPageProcess(ContentFetcher.FetchContext ctx, String _webApplicationUrl,
                                       String _siteCollectionUrl, String _siteCollectionObjectIdentity,
                                       String _siteUrl, String _siteObjectIdentity, String _siteServerRelativeUrl,
                                       List<String> _parentSiteObjectIdentities,
                                       Boolean _fetchChildren, Boolean _fetchACLs){
        ListPageProcess processMetadata = new ListPageProcess.Builder(){{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.siteUrl = _siteUrl;
            this.siteObjectIdentity = _siteObjectIdentity;
            this.siteServerRelativeUrl = _siteServerRelativeUrl;
            this.parentSiteObjectIdentities = _parentSiteObjectIdentities;
            this.fetchChildren = _fetchChildren;
            this.fetchACLs = _fetchACLs;
        }}.create();

        ctx.newCandidate(String.format("listPage-%s", UUID.randomUUID().toString()))
                .withMetadata(toMetadata(processMetadata))
                .withTransient(true)
                .emit();
    }

    /**
     * Builds the list process model shared by the content, incremental and permission list
     * emitters; the candidate id is whatever the caller passes.
     */
    protected void emitList(FetcherContext.DefaultFetchContext ctx, String candidateId, String phaseName, String _webApplicationUrl,
                            String _siteCollectionUrl, String _siteCollectionObjectIdentity, String _siteUrl,
                            String _siteObjectIdentity, String _siteServerRelativeUrl,
                            List<String> _parentSiteObjectIdentities, String _listUrl,
                            String _listGuid, String _listObjectIdentity, Boolean _hasUniqueRoleAssignments,
                            Boolean _fetchChildren, Boolean _fetchACLs){
        ListProcess listMetadata = new ListProcess.Builder(){{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.siteUrl = _siteUrl;
            this.siteObjectIdentity = _siteObjectIdentity;
            this.siteServerRelativeUrl = _siteServerRelativeUrl;
            this.parentSiteObjectIdentities = _parentSiteObjectIdentities;
            this.listUrl = _listUrl;
            this.listGuid = _listGuid;
            this.listObjectIdentity = _listObjectIdentity;
            this.hasUniqueRoleAssignments = _hasUniqueRoleAssignments;
            this.fetchChildren = _fetchChildren;
            this.fetchACLs = _fetchACLs;
        }}.create();

        if (!Strings.isNullOrEmpty(phaseName)){
            emitCandidate(ctx, candidateId, phaseName, toMetadata(listMetadata), true);
        } else {
            emitCandidate(ctx, candidateId, toMetadata(listMetadata), true);
        }
    }

    /**
     * No site URL is passed, so getSite fetches the site by its object identity. With
     * hasUniqueRoleAssignments null and listGuid set, getList fetches the list by GUID.
     * fetchChildren is FALSE.
     */
    protected void emitListIncrementalCrawling(FetcherContext.DefaultFetchContext ctx, String candidateId,
                                               String webApplicationUrl, String siteCollectionUrl,
                                               String siteCollectionObjectIdentity, String siteObjectIdentity,
                                               String listGuid, Boolean fetchACLs){
        emitListWithoutMetadata(ctx, candidateId, webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, null,
                siteObjectIdentity, null, null, listGuid, null, Boolean.FALSE,
                fetchACLs);
    }

    /**
     * Passes null for listUrl and hasUniqueRoleAssignments. That null flag is what later makes
     * getList fetch the list from the client rather than rebuild it.
     */
    protected void emitListWithoutMetadata(FetcherContext.DefaultFetchContext ctx, String candidateId, String webApplicationUrl, String siteCollectionUrl,
                                           String siteCollectionObjectIdentity, String siteUrl, String siteGuid,
                                           String siteServerRelativeUrl, List<String> parentSiteGuid, String listGuid,
                                           String listObjectIdentity,
                                           Boolean fetchChildren, Boolean fetchACLs){
        emitList(ctx, candidateId, null, webApplicationUrl, siteCollectionUrl,
                siteCollectionObjectIdentity, siteUrl, siteGuid, siteServerRelativeUrl,
                parentSiteGuid, null, listGuid, listObjectIdentity, null, fetchChildren, fetchACLs);
    }

    /**
     * Both fetch flags are FALSE, and hasUniqueRoleAssignments is carried. When that flag is
     * non-null, getList rebuilds this list from the metadata without a client call.
     */
    protected void emitListRoleAssignments(FetcherContext.DefaultFetchContext ctx, String candidateId, String webApplicationUrl, String siteCollectionUrl,
                                           String siteCollectionObjectIdentity, String siteUrl, String siteObjectIdentity,
                                           String siteServerRelativeUrl, List<String> parentSiteObjectIdentities, String listUrl,
                                           String listGuid, String listObjectIdentity, Boolean hasUniqueRoleAssignments){
        emitList(ctx, candidateId, "access-control", webApplicationUrl, siteCollectionUrl,
                siteCollectionObjectIdentity, siteUrl, siteObjectIdentity, siteServerRelativeUrl,
                parentSiteObjectIdentities, listUrl, listGuid, listObjectIdentity, hasUniqueRoleAssignments,
                Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Returns a site built from the metadata when siteUrl is set, otherwise a client lookup by
     * site collection URL and site object identity. The supplier is evaluated at once, so the
     * lookup is not deferred.
     */
    protected Optional<SharepointSite> getSite(ListProcess processMetadata){
        // in some cases, site URL is not provided
        Supplier<Optional<SharepointSite>> siteSupplier = () ->  {
            if (processMetadata.getSiteUrl() == null) {
                return client.getSiteMetadataForSiteGuid(processMetadata.getSiteCollectionUrl(), processMetadata.getSiteObjectIdentity());
            } else {
                // Only id, object identity and server-relative URL are filled; all other site
                // fields keep the builder's defaults.
                return Optional.of(new SharepointSite.Builder() {{
                    this.id = processMetadata.getSiteUrl();
                    this.objectIdentity = processMetadata.getSiteObjectIdentity();
                    this.serverRelativeUrl = processMetadata.getSiteServerRelativeUrl();
                }}.create());
            }
        };
        return siteSupplier.get();
    }

    /**
     * An absent site returns empty with a warning before any client call.
     */
    protected Optional<SharepointList> getList(Optional<SharepointSite> site, ListProcess metadata){
        if (!site.isPresent()){
            logger.warn("Invalid Sharepoint site [{}]", metadata.getSiteObjectIdentity());
            return Optional.empty();
        }

        Supplier<Optional<SharepointList>> listSupplier = () -> {
            // hasUniqueRoleAssignments doubles as a switch. When null, the list is fetched from
            // the client, by listGuid when present and otherwise by listObjectIdentity. When
            // non-null, the list is rebuilt locally from the metadata.
            if (metadata.getHasUniqueRoleAssignments() == null){
                Optional<SharepointList> list;
                if (metadata.getListGuid() != null){
                    list = client.getListMetadataForGuid(metadata.getSiteCollectionUrl(), site.get().getId(), metadata.getListGuid());
                } else {
                    list = client.getListMetadataForObjectIdentity(metadata.getSiteCollectionUrl(), site.get().getId(), metadata.getListObjectIdentity());
                }
                return list;
            } else {
                // The rebuilt list is marked neither hidden nor catalog, so getListItem never
                // skips it on that check.
                return Optional.of(new SharepointList.Builder() {{
                    this.id = metadata.getListUrl();
                    this.guid = metadata.getListGuid();
                    this.objectIdentity = metadata.getListObjectIdentity();
                    this.hasUniqueRoleAssignments = metadata.getHasUniqueRoleAssignments();
                    this.siteUrl = site.get().getId();
                    this.parentSiteObjectIdentities = metadata.getParentSiteObjectIdentities();
                    this.webApplicationUrl = metadata.getWebApplicationUrl();
                    this.hidden = false;
                    this.isCatalog = false;
                    // Only list item metadata carries the list's server-relative and default view
                    // URLs, which fillAdditionalListItemMetadata needs for the parent URL.
                    if (metadata instanceof ListItemProcess) {
                        this.serverRelativeUrl = ((ListItemProcess) metadata).getListServerRelativeUrl();
                        this.defaultViewUrl = ((ListItemProcess) metadata).getListDefaultViewUrl();
                    }
                }}.create());
            }
        };

        return listSupplier.get();
    }

    /**
     * Emits one page candidate per apiQueryRowLimit rows of the list's item count. With 250 items
     * and a limit of 100, the loop runs three times at offsets 0, 100 and 200, and stops when the
     * remaining count reaches -50. A list with no items emits nothing.
     */
    protected void emitListItemPages(ContentFetcher.FetchContext ctx, SharepointList list, ListProcess metadata, List<String> parentSiteGuid){
        long listItemsNumber = list.getItemCount();
        int page = 0;
        while (listItemsNumber > 0) {
            listItemsNumber -= properties.apiQueryRowLimit();
            // Starting offset of this page, used both in the log line and in the paging string.
            long pageCount = page * properties.apiQueryRowLimit();
            logger.info("Adding list page {} [{} of {}]", list.getTitle(), pageCount , list.getItemCount());
            // The first page uses the literal 0 instead of a paging query; later pages pass the
            // offset, such as Paged=TRUE&p_ID=100 for the second page of 100 rows.
            String nextPage = page == 0 ? "0" : String.format("Paged=TRUE&p_ID=%d", pageCount);
            // Both fetch flags are always TRUE for these pages, and the list fields come from the
            // fetched list rather than the process metadata.
            emitListItemPage(ctx, metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(),
                    metadata.getSiteCollectionObjectIdentity(), metadata.getSiteUrl(), metadata.getSiteObjectIdentity(), parentSiteGuid,
                    list.getId(), list.getGuid(), list.getObjectIdentity(), list.getDefaultDisplayFormUrl(), list.getDefaultViewUrl(),
                    list.getServerRelativeUrl(), Boolean.TRUE, Boolean.TRUE, nextPage);

            page++;
        }
    }

    /**
     * Page candidates carry the list's URLs, GUID and identity together with the paging string,
     * and go straight to the context with a random id and no phase.
     */
    protected void emitListItemPage(ContentFetcher.FetchContext ctx, String _webApplicationUrl,
                                    String _siteCollectionUrl, String _siteCollectionObjectIdentity,
                                    String _siteUrl, String _siteObjectIdentity,
                                    List<String> _parentSiteObjectIdentities,
                                    String _listUrl, String _listGuid,
                                    String _listObjectIdentity, String _listDefaultDisplayFormUrl, String _listDefaultViewUrl,
                                    String _listServerRelativeUrl, Boolean _fetchChildren, Boolean _fetchACLs, String nextPage){
        ListItemPageProcess processMetadata = new ListItemPageProcess.Builder() {{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.siteUrl = _siteUrl;
            this.siteObjectIdentity = _siteObjectIdentity;
            this.parentSiteObjectIdentities = _parentSiteObjectIdentities;
            this.listUrl = _listUrl;
            this.listGuid = _listGuid;
            this.listObjectIdentity = _listObjectIdentity;
            this.listDefaultDisplayFormUrl = _listDefaultDisplayFormUrl;
            this.listDefaultViewUrl = _listDefaultViewUrl;
            this.listServerRelativeUrl = _listServerRelativeUrl;
            this.pagingInfo = nextPage;
            this.fetchChildren =_fetchChildren;
            this.fetchACLs = _fetchACLs;
        }}.create();

        ctx.newCandidate(String.format("listItemPage-%s", UUID.randomUUID().toString()))
                .withMetadata(toMetadata(processMetadata))
                .withTransient(true)
                .emit();
    }

    /**
     * Builds the list item process model shared by the content, incremental and permission
     * emitters, optionally merged with a fetched item.
     */
    private void emitListItem(FetcherContext.DefaultFetchContext ctx, String id, String phaseName, String _webApplicationUrl,
                              String _siteCollectionUrl, String _siteCollectionObjectIdentity,
                              String _siteUrl, String _siteObjectIdentity, String _siteServerRelativeUrl,
                              List<String> _parentSiteObjectIdentities,
                              String _listUrl, String _listGuid, String _listObjectIdentity,
                              String _listServerRelativeUrl, String _listDefaultViewUrl, String _listItemUrl,
                              Integer _itemId, Boolean _hasUniqueRoleAssignments, Boolean _fetchChildren,
                              Boolean _fetchACLs, SharepointListItem item){
        ListItemProcess processMetadata = new ListItemProcess.Builder() {{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.siteUrl = _siteUrl;
            this.siteObjectIdentity = _siteObjectIdentity;
            this.siteServerRelativeUrl = _siteServerRelativeUrl;
            this.parentSiteObjectIdentities = _parentSiteObjectIdentities;
            this.listUrl = _listUrl;
            this.listGuid = _listGuid;
            this.listObjectIdentity = _listObjectIdentity;
            this.listServerRelativeUrl = _listServerRelativeUrl;
            this.listDefaultViewUrl = _listDefaultViewUrl;
            this.listItemUrl = _listItemUrl;
            this.itemId = _itemId;
            this.fetchChildren = _fetchChildren;
            this.fetchACLs = _fetchACLs;
            this.hasUniqueRoleAssignments = _hasUniqueRoleAssignments;
        }}.create();

        // When an item is present, its fields are merged after the process fields, so on any
        // shared key the item's value wins. getListItem later reads this merged map back into a
        // SharepointListItem.
        Map<String, Object> metadata = item == null ? toMetadata(processMetadata) : mergeMetadata(processMetadata, item);

        if (!Strings.isNullOrEmpty(phaseName)){
            emitCandidateLeafNode(ctx, id, phaseName, metadata, true);
        } else {
            emitCandidateLeafNode(ctx, id, metadata, true);
        }
    }

    /**
     * Incremental items carry only identities and the item id, with both fetch flags true. Because
     * hasUniqueRoleAssignments is null, getListItem fetches the item through the client.
     */
    protected void emitListItemIncrementalCrawling(FetcherContext.DefaultFetchContext ctx, String id,
                                                   String webApplicationUrl, String siteCollectionUrl, String siteCollectionObjectIdentity,
                                                   String siteObjectIdentity, String listGuid, Integer itemId){
        emitListItem(ctx, id, null, webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, null,
                siteObjectIdentity, null, null, null,
                listGuid, null, null, null, null, itemId, null, true, true, null);
    }

    /**
     * hasUniqueRoleAssignments is always null here, so getList and getListItem later fetch through
     * the client instead of rebuilding from metadata.
     */
    protected void emitListItem(FetcherContext.DefaultFetchContext ctx, String id, String webApplicationUrl, String siteCollectionUrl,
                                String siteCollectionObjectIdentity, String siteUrl, String siteGuid,
                                String siteServerRelativeUrl, List<String> parentSiteObjectIdentities,
                                String listUrl, String listGuid, String listObjectIdentity, String listServerRelativeUrl,
                                String listDefaultViewUrl, String listItemUrl, Integer itemId,
                                Boolean fetchChildren, Boolean fetchACLs, SharepointListItem item){
        emitListItem(ctx, id, null, webApplicationUrl, siteCollectionUrl,
                siteCollectionObjectIdentity, siteUrl, siteGuid, siteServerRelativeUrl, parentSiteObjectIdentities,
                listUrl, listGuid, listObjectIdentity, listServerRelativeUrl, listDefaultViewUrl,
                listItemUrl, itemId, null, fetchChildren, fetchACLs, item);
    }

    /**
     * Emitted under access-control with both fetch flags null and the list's server-relative and
     * default view URLs null; the non-null flag and merged item let getListItem rebuild the item
     * locally.
     */
    protected void emitListItemRoleAssignments(FetcherContext.DefaultFetchContext ctx, String id, String webApplicationUrl, String siteCollectionUrl,
                                               String siteCollectionObjectIdentity, String siteUrl, String siteObjectIdentity,
                                               String siteServerRelativeUrl, List<String> parentSiteObjectIdentities,
                                               String listUrl, String listGuid, String listObjectIdentity, String listItemUrl,
                                               Integer itemId, Boolean hasUniqueRoleAssignments, SharepointListItem item){
        emitListItem(ctx, id, "access-control", webApplicationUrl, siteCollectionUrl,
                siteCollectionObjectIdentity, siteUrl, siteObjectIdentity, siteServerRelativeUrl, parentSiteObjectIdentities,
                listUrl, listGuid, listObjectIdentity, null, null, listItemUrl, itemId,
                hasUniqueRoleAssignments, null, null, item);
    }

    /**
     * Returns empty, with a log entry, when the list is absent. Otherwise a null
     * hasUniqueRoleAssignments fetches the item through the client, and a non-null flag
     * deserializes it from the candidate's own metadata map.
     */
    protected Optional<SharepointListItem> getListItem(Map<String, Object> metadata, Optional<SharepointList> listOptional, ListItemProcess processMetadata){
        if (!listOptional.isPresent()){
            logger.error("Invalid list [{}]", processMetadata.getListGuid());
            return Optional.empty();
        }
        SharepointList list = listOptional.get();
        // Lists rebuilt by getList set both flags to false, so this check only filters lists
        // fetched from the client.
        if (list.getHidden() || list.getCatalog()) {
            logger.warn("Skipping list [{}], since It's hidden or catalog", processMetadata.getListGuid());
            return Optional.empty();
        }

        Supplier<Optional<SharepointListItem>> supplier = () -> {
            if (processMetadata.getHasUniqueRoleAssignments() == null){
                // The lookup uses the list's site URL, display form URL and object identity, and
                // the item id from the process metadata.
                return client.getListItemMetadata(processMetadata.getSiteCollectionUrl(), list.getSiteUrl(),
                        list.getDefaultDisplayFormUrl(), list.getObjectIdentity(), processMetadata.getItemId());
            } else {
                // The map is the one emitListItem produced by merging the item in, so the item's
                // fields are all present under their serialized names.
                return Optional.of(getMetadata(metadata, SharepointListItem.class));
            }
        };
        return supplier.get();
    }

    /**
     * User pages are emitted under access-control with a random id and only the site collection
     * fields and fetchChildren.
     */
    protected void emitUserPage(FetcherContext.DefaultFetchContext ctx, String _siteCollectionUrl,
                                String _siteCollectionObjectIdentity, Boolean _fetchChildren) {
        UserPageProcess processMetadata = new UserPageProcess.Builder() {{
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.fetchChildren = _fetchChildren;
        }}.create();

        emitCandidate(ctx, String.format("userPage-%s", UUID.randomUUID().toString()), "access-control", toMetadata(processMetadata), true);
    }

    /**
     * Process fields are merged after the user, so userId, delete and the site collection fields
     * override any same-named user field. Without a user, only the process fields are sent.
     */
    protected void emitUser(FetcherContext.DefaultFetchContext ctx, String candidateId, String _webApplicationUrl,
                            String _siteCollectionUrl, String _siteCollectionObjectIdentity, Integer _userId,
                            Boolean _delete, SharepointUser user){
        UserProcess userProcess = new UserProcess.Builder() {{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity =_siteCollectionObjectIdentity;
            this.userId = _userId;
            this.delete = _delete;
        }}.create();

        emitCandidateLeafNode(ctx, candidateId, "access-control", user == null ? toMetadata(userProcess) : mergeMetadata(user, userProcess), true);
    }

    /**
     * Group pages are emitted directly on the context with a random id and only the site
     * collection fields.
     */
    protected void emitGroupPage(AccessControlFetcher.FetchContext ctx, String _siteCollectionUrl,
                                 String _siteCollectionObjectIdentity, String nextPage) {
        GroupPageProcess groupPageProcessMetadata = new GroupPageProcess.Builder() {{
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
        }}.create();

        ctx.newCandidate(String.format("groupPage-%s", UUID.randomUUID().toString()))
                .withMetadata(toMetadata(groupPageProcessMetadata))
                .withTransient(true)
                .emit();
    }

    /**
     * Opposite merge order to emitUser: the group's fields come second and win on shared keys with
     * the process fields.
     */
    protected void emitGroup(FetcherContext.DefaultFetchContext ctx, String candidateId, String _webApplicationUrl,
                             String _siteCollectionUrl, String _siteCollectionObjectIdentity,
                             Integer _groupId, Boolean _delete, SharepointGroup group){
        GroupProcess groupProcess = new GroupProcess.Builder() {{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.groupId = _groupId;
            this.delete = _delete;
        }}.create();
        Map<String, Object> metadata = group == null ? toMetadata(groupProcess) : mergeMetadata(groupProcess, group);
        emitCandidateLeafNode(ctx, candidateId, "access-control", metadata, true);
    }

    /**
     * Adds all-users to the caller's outbound list before emitting, so the list must accept
     * additions and the caller sees the extra entry afterwards.
     */
    protected void newUser(AccessControlFetcher.FetchContext ctx, String id, String label, List<String> outbound){
        outbound.add("all-users");
        ((AccessControlItem.Emitter) ctx.newUser(id).withLabel(label)).withOutbound(outbound).emit();
    }

    /**
     * Role definitions are leaf candidates under access-control with a random id, carrying only
     * the web application and site collection fields.
     */
    protected void emitRoleDefinition(FetcherContext.DefaultFetchContext ctx, String _webApplicationUrl,
                                      String _siteCollectionUrl, String _siteCollectionObjectIdentity) {
        RoleDefinitionProcess processMetadata = new RoleDefinitionProcess.Builder() {{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
        }}.create();

        emitCandidateLeafNode(ctx, String.format("roleDefinitionProcess-%s", UUID.randomUUID().toString()), "access-control", toMetadata(processMetadata), true);
    }

    /**
     * An LDAP user is identified by NetBIOS domain and sAMAccountName, and emitted as an
     * access-control leaf with a random id.
     */
    protected void emitLdapUser(FetcherContext.DefaultFetchContext ctx, String _netbiosDomain, String _samAccountName){
        LdapUserProcess metadata = new LdapUserProcess.Builder() {{
            this.netbiosDomain = _netbiosDomain;
            this.samAccountName = _samAccountName;
        }}.create();

        emitCandidateLeafNode(ctx,
                String.format("ldapUser-%s", UUID.randomUUID().toString()),
                "access-control", toMetadata(metadata), true);
    }

    /**
     * An LDAP group is identified by NetBIOS domain and distinguished name, and emitted as an
     * access-control leaf with a random id.
     */
    protected void emitLdapGroup(FetcherContext.DefaultFetchContext ctx, String _netbiosDomain, String _dn){
        LdapGroupProcess processMetadata = new LdapGroupProcess.Builder() {{
            this.netbiosDomain = _netbiosDomain;
            this.dn = _dn;
        }}.create();

        emitCandidateLeafNode(ctx, String.format("ldapGroup-%s", UUID.randomUUID().toString()),
                "access-control", toMetadata(processMetadata), true);
    }

    /**
     * Unlike LDAP users and groups, group children go through emitCandidate rather than the
     * leaf-node method, still under access-control.
     */
    protected void emitLdapGroupChildren(FetcherContext.DefaultFetchContext ctx, String _netbiosDomain, String _samAccountName, String _dn){
        LdapGroupChildrenProcess processMetadata = new LdapGroupChildrenProcess.Builder() {{
            this.netbiosDomain = _netbiosDomain;
            this.samAccountName = _samAccountName;
            this.dn = _dn;
        }}.create();

        emitCandidate(ctx, String.format("ldapGroupChildren-%s", UUID.randomUUID().toString()),
                "access-control", toMetadata(processMetadata), true);
    }

    /**
     * Goes straight to the access-control context's candidate builder with a random id and no
     * phase, unlike the other LDAP emitters.
     */
    protected void emitLdapGeneric(AccessControlFetcher.FetchContext ctx, String _netbiosDomain, String _dn){
        LdapGenericProcess processMetadata = new LdapGenericProcess.Builder() {{
            this.netbiosDomain = _netbiosDomain;
            this.dn = _dn;
        }}.create();

        ctx.newCandidate(String.format("ldapGeneric-%s", UUID.randomUUID().toString()))
                .withMetadata(toMetadata(processMetadata))
                .withTransient(true)
                .emit();
    }

    /**
     * The site collection level carries the change token and the SITE_COLLECTION type name, with
     * site, list and item left null.
     */
    protected void emitSiteCollectionRoleAssignmentReIndex(ContentFetcher.FetchContext ctx, String webApplicationUrl,
                                                           String siteCollectionUrl, String siteCollectionObjectIdentity, String changeToken){
        emitRoleAssignmentReIndexProcess(ctx, webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, null,
                null, null, changeToken, SharepointObjectType.SITE_COLLECTION.getName());
    }

    /**
     * Site level: the web id fills siteObjectIdentity, and list, item and change token stay null.
     */
    protected void emitSiteRoleAssignmentReIndex(ContentFetcher.FetchContext ctx, String webApplicationUrl,
                                                 String siteCollectionUrl, String siteCollectionObjectIdentity, String webId){
        emitRoleAssignmentReIndexProcess(ctx, webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, webId,
                null, null, null, SharepointObjectType.SITE.getName());
    }

    /**
     * List level: both the web id and list id are set, while the item id and change token stay
     * null.
     */
    protected void emitListRoleAssignmentReIndex(ContentFetcher.FetchContext ctx, String webApplicationUrl, String siteCollectionUrl,
                                                 String siteCollectionObjectIdentity, String webId, String listId){
        emitRoleAssignmentReIndexProcess(ctx, webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, webId,
                listId, null, null, SharepointObjectType.LIST.getName());
    }

    /**
     * Item level: every location field down to the item id is set, and only the change token stays
     * null.
     */
    protected void emitListItemRoleAssignmentReIndex(ContentFetcher.FetchContext ctx, String webApplicationUrl, String siteCollectionUrl,
                                                     String siteCollectionObjectIdentity, String webId, String listId, Integer itemId){
        emitRoleAssignmentReIndexProcess(ctx, webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity, webId,
                listId, itemId, null, SharepointObjectType.LIST_ITEM.getName());
    }

    /**
     * One process type serves four levels. objectType names the level, and the fields below that
     * level stay null; for example, a list re-index has site and list set and itemId null.
     */
    private void emitRoleAssignmentReIndexProcess(ContentFetcher.FetchContext ctx, String _webApplicationUrl,
                                                  String _siteCollectionUrl, String _siteCollectionObjectIdentity,
                                                  String _siteObjectIdentity, String _listGuid,
                                                  Integer _itemId, String _changeToken, String _objectType){
        RoleAssignmentReIndexProcess processMetadata = new RoleAssignmentReIndexProcess.Builder() {{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.siteObjectIdentity = _siteObjectIdentity;
            this.listGuid = _listGuid;
            this.itemId = _itemId;
            this.changeToken = _changeToken;
            this.objectType = _objectType;
        }}.create();

        ctx.newCandidate(String.format("roleAssignmentReIndex-%s", UUID.randomUUID().toString()))
                .withMetadata(toMetadata(processMetadata))
                .withTransient(true)
                .emit();
    }

    /**
     * Site level of the generic re-index; unlike the role assignment re-index, there is no site
     * collection variant and no change token.
     */
    protected void emitSiteReIndex(ContentFetcher.FetchContext ctx, String webApplicationUrl, String siteCollectionUrl,
                                   String siteCollectionObjectIdentity, String webId){
        emitGenericReIndex(ctx, webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity,
                webId, null, null, SharepointObjectType.SITE.getName());
    }

    protected void emitListReIndex(ContentFetcher.FetchContext ctx, String webApplicationUrl, String siteCollectionUrl,
                                   String siteCollectionObjectIdentity, String webId, String listId){
        emitGenericReIndex(ctx, webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity,
                webId, listId, null, SharepointObjectType.LIST.getName());
    }

    protected void emitListItemReIndex(ContentFetcher.FetchContext ctx, String webApplicationUrl, String siteCollectionUrl,
                                       String siteCollectionObjectIdentity, String webId, String listId, Integer itemId){
        emitGenericReIndex(ctx, webApplicationUrl, siteCollectionUrl, siteCollectionObjectIdentity,
                webId, listId, itemId, SharepointObjectType.LIST_ITEM.getName());
    }

    /**
     * Shared by the site, list and item re-index emitters, with objectType naming the level and
     * deeper fields left null.
     */
    private void emitGenericReIndex(ContentFetcher.FetchContext ctx, String _webApplicationUrl, String _siteCollectionUrl,
                                    String _siteCollectionObjectIdentity, String _siteObjectIdentity,
                                    String _listGuid, Integer _itemId, String _objectType){
        GenericReIndexProcess processMetadata = new GenericReIndexProcess.Builder() {{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
            this.siteObjectIdentity = _siteObjectIdentity;
            this.listGuid = _listGuid;
            this.itemId = _itemId;
            this.objectType = _objectType;
        }}.create();

        ctx.newCandidate(String.format("genericReIndex-%s", UUID.randomUUID().toString()))
                .withMetadata(toMetadata(processMetadata))
                .withTransient(true)
                .emit();
    }

    /**
     * Emitted directly on the context with a random id, carrying only the web application and site
     * collection fields.
     */
    protected void emitRoleDefinitionReIndex(ContentFetcher.FetchContext ctx, String _webApplicationUrl,
                                             String _siteCollectionUrl, String _siteCollectionObjectIdentity){
        RoleDefinitionReIndexProcess processMetadata = new RoleDefinitionReIndexProcess.Builder() {{
            this.webApplicationUrl = _webApplicationUrl;
            this.siteCollectionUrl = _siteCollectionUrl;
            this.siteCollectionObjectIdentity = _siteCollectionObjectIdentity;
        }}.create();

        ctx.newCandidate(String.format("roleDefinitionReIndex-%s", UUID.randomUUID().toString()))
                .withMetadata(toMetadata(processMetadata))
                .withTransient(true)
                .emit();

    }

    /**
     * Returns the instance that stop closes, so callers should not use it after stop.
     */
    public SharepointClient getClient() {
        return client;
    }
}
