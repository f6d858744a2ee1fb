/*
 * Declares the operations the SharePoint connector uses to read content and security data: site
 * collections, sites, lists, list items, attachments, users, groups, role assignments, taxonomy
 * terms and change events. Single-object lookups such as site, list, item, group and user metadata
 * return Optional. Larger enumerations either return a List or push batches to a Consumer the
 * caller supplies, and change reads take a change token. The client is AutoCloseable and exposes
 * its HTTP client, authenticator and login session store, which gives callers the same
 * authentication state.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleDefinition;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSiteCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTerm;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTermGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointTaxonomyTermSetCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.PaginatedListItemsRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public interface SharepointClient extends AutoCloseable {

    /**
     * Reads the type name stored under sharepointType and maps it through
     * SharepointObjectType.fromString. A map without that key falls back to UNKNOWN's name, so
     * missing metadata resolves to UNKNOWN's mapping. A value that is not a String fails the cast
     * with ClassCastException.
     */
    static SharepointObjectType resolveType(Map<String, Object> metadata) {
        String stringValue = (String) metadata.getOrDefault("sharepointType", SharepointObjectType.UNKNOWN.getName());
        return SharepointObjectType.fromString(stringValue);
    }

    /**
     * The return type is a Set, so a site collection URL appears at most once per call.
     */
    Set<String> getSiteCollections(WebApplicationConfig webApplicationConfig);

    boolean hasListItemsAttachments(String siteUrl, String listGuid, String itemId);

    Optional<String> getUpdatedFormDigestInformation(String siteUrl);

    Optional<SharepointSiteCollection> getSiteCollectionMetadata(String siteUrl);

    Optional<SharepointSite> getSiteMetadataForSiteUrl(String webApplicationUrl, String siteUrl);

    Optional<SharepointSite> getSiteMetadataForSiteGuid(String webApplicationUrl, String siteGuid);

    /**
     * Results arrive only through listsConsumer, which takes a List each time, so one call may
     * hand over several batches.
     */
    void getListsFromSite(String webApplicationUrl, String siteUrl, Consumer<List<SharepointList>> listsConsumer);

    Optional<SharepointList> getListMetadataForObjectIdentity(String webApplicationUrl, String siteUrl, String objectIdentity);

    Optional<SharepointList> getListMetadataForGuid(String webApplicationUrl, String siteUrl, String listGuid);

    Optional<String> getLastListItemIdInList(String webApplicationUrl, String siteUrl, String listGuid);

    /**
     * Mixes both styles: list items and attachments are pushed to two separate consumers, and an
     * Optional String is also returned.
     */
    Optional<String> getListItems(PaginatedListItemsRequest request,
                                  Consumer<List<SharepointListItem>> listItemsConsumer,
                                  Consumer<List<SharepointAttachment>> attachmentsConsumer);

    void getUsers(String siteUrl, Consumer<List<SharepointUser>> usersConsumer);

    void getGroups(String siteUrl, Consumer<List<SharepointGroup>> groupsConsumer);

    void getSiteCollectionAdmins(String siteUrl, Consumer<SharepointSecurityObject> adminsConsumer);

    List<SharepointRoleDefinition> getRoleDefinitions(String webApplicationUrl);

    List<String> getListItemAttachments(String webApplicationUrl, String siteUrl, String listGuid, Long listItemId);

    List<SharepointRoleAssignment> getSiteRoleAssignments(String webApplicationUrl, String siteUrl);

    List<SharepointRoleAssignment> getListRoleAssignments(String siteUrl, String listGuid);

    List<SharepointRoleAssignment> getListItemRoleAssignments(String siteUrl, String listItemUrl);

    Optional<SharepointAttachment> getAttachmentMetadata(String attachmentUrl);

    /**
     * The boxed Boolean result means an unboxing caller gets a NullPointerException if an
     * implementation returns null.
     */
    Boolean getChanges(String siteId, String changeToken, Consumer<List<SharepointChangeEvent>> changesConsumer);

    Optional<SharepointListItem> getListItemMetadata(String webApplicationUrl, String siteUrl, String listUrl, String listGuid, Integer itemId);

    Optional<SharepointGroup> getGroup(String groupUrl, Integer groupId);

    Optional<SharepointUser> getUserById(String userUrl, Integer userId);

    Optional<String> getContentTypeName(String webApplicationUrl, String siteUrl, String listGuid, String contentTypeId);

    Optional<SharepointSite> getParentSite(String webApplicationUrl, String siteUrl, String parentSiteUrl);

    List<SharepointTaxonomyTermGroup> getTaxonomyTermGroups(String webApplicationUrl, String siteUrl);

    List<SharepointTaxonomyTermSetCollection> getTaxonomyTermSets(String webApplicationUrl, String siteUrl, String termGroupGuid);

    List<SharepointTaxonomyTerm> getTaxonomyTerms(String webApplicationUrl, String siteUrl, String termSetGuid);

    /**
     * Has no return value; the only output channel in its signature is the caller-supplied
     * topSites list.
     */
    void getTopParentSites(String webApplicationUrl, String siteUrl, String parentSiteUrl, List<String> topSites);

    List<SharepointSite> getSubSites(String webApplicationUrl, String siteUrl);

    /**
     * Derives a token string from an existing change token and a list GUID.
     */
    String buildChangeToken(String changeToken, String listGuid);

    SharepointVersion getSharepointVersion();

    /**
     * Redeclared without a throws clause, so try-with-resources over a SharepointClient needs no
     * handling for the checked Exception that AutoCloseable.close declares.
     */
    @Override
    void close();

    /**
     * These accessors expose collaborators of the same types that SharepointAuthUtil takes in its
     * constructor.
     */
    SharepointHttpClient getHttpClient();

    SharepointOnlineAuthenticator getAuthenticator();

    LoginSessionStore getLoginStore();

}
