package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeEvent;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.property.Properties;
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
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Version-neutral access to a SharePoint farm or tenant. Sites and site collections are passed as
 * URLs. Consumer-based methods hand over results as lists, one call per batch.
 */
public interface SharepointClient {

  /**
   * A missing sharepointType key falls back to the UNKNOWN name. A key that is present with a null
   * value is passed on as null, because getOrDefault only substitutes for an absent key.
   */
  static SharepointObjectType resolveType(Map<String, Object> metadata) {
    String stringValue = (String) metadata.getOrDefault("sharepointType", SharepointObjectType.UNKNOWN.getName());
    return SharepointObjectType.fromString(stringValue);
  }

  /**
   * Fetches all the site collections from the target SharePoint site or sites, based on the account and connection config.
   */
  Set<String> getSiteCollections(WebApplicationConfig config);

  /**
   * Fetches an updated form digest value for the given site.
   */
  Optional<String> getUpdatedFormDigestInformation(String site);

  /**
   * Get metadata of a site collection
   *
   * @param siteCollection site collection url
   * @return site collection metadata
   */
  Optional<SharepointSiteCollection> getSiteCollectionMetadata(String siteCollection);

  /**
   * Get metadata of a sub site
   *
   * @param siteCollection site collection url
   * @param subSiteUrl     sub site url
   * @return site metadata
   */
  Optional<SharepointSite> getSiteMetadataForSiteUrl(String siteCollection, String subSiteUrl);

  /**
   * Get metadata of a sub site
   *
   * @param siteCollection site collection url
   * @param subSiteId      sub site guid
   * @return site metadata
   */
  Optional<SharepointSite> getSiteMetadataForSiteGuid(String siteCollection, String subSiteId);

  /**
   * Get SharePoint lists from a site collection
   *
   * @param site          site collection URL
   * @param lastCheckTime last check time
   * @param consumer      consumer for the sharepoint list descriptions
   */
  void getListsFromSite(String site, String lastCheckTime, Consumer<List<SharepointList>> consumer);

  /**
   * Get list metadata
   *
   * @param siteCollection       site collection url
   * @param site                 site url
   * @param listObjectIdentity   list object identity
   * @return list metadata
   */
  Optional<SharepointList> getListMetadataForObjectIdentity(String siteCollection, String site, String listObjectIdentity);

  /**
   * Get list metadata
   *
   * @param siteCollection       site collection url
   * @param site                 site url
   * @param listGuid             list guid
   * @return list metadata
   */
  Optional<SharepointList> getListMetadataForGuid(String siteCollection, String site, String listGuid);

  /**
   * Get last listitem id from a list. Note: this assumes that ids are always an increasing sequence and that the records with the highest ids are the newest records.
   *
   * @param siteCollection          site collection URl
   * @param siteUrl                 site URL
   * @param listObjectIdentity      list object identity (only for sp2010)
   * @param listTitle               list title
   *
   * @return last list item id
   */
  Optional<String> getLastListItemIdInList(String siteCollection, String siteUrl, String listObjectIdentity, String listTitle);

  /**
   * Get list items from a list.
   *
   * @param siteCollectionUrl site collection URl
   * @param siteUrl           site URL
   * @param listObjectIdentity list object identity (only for 2010)
   * @param listTitle          list title
   * @param position           offset to use
   * @param documentAccumulatorConsumer consumer
   * @param properties         properties
   * @return next position
   */
  Optional<String> getListItems(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String listTitle, String position, Consumer<List<SharepointListItem>> documentAccumulatorConsumer,
                                Optional<Properties> properties);

  /**
   * Get itemIds and attachment names of all items that have attachments in this site and list.
   *
   * @param siteCollectionUrl site collection URl
   * @param siteUrl           site URL
   * @param listObjectIdentity list object identity (only for 2010)
   * @param listTitle          list title
   * @param fromId             item id to start from
   * @param attachmentConsumer consumer
   */
  Optional<String> getListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String listTitle, String fromId, Consumer<List<SharepointAttachment>> attachmentConsumer);

  /**
   * Returns whether a list item has an attachments entry associated with it.
   *
   * @param site                site url
   * @param listTitle           list title
   * @param itemId              list item id
   *
   * @return whether or not an item has attachments
   */
  boolean hasListItemsAttachments(String site, String listTitle, String itemId);

  /**
   * Get the users in a site collection
   *
   * @param site site URL
   * @param fetchUsers fetch consumer for users
   */
  void getUsers(String site, Consumer<List<SharepointUser>> fetchUsers);

  /**
   * Get the groups in a site collection
   *
   * @param site site URL
   * @param fetchGroups fetch consumer for groups
   */
  void getGroups(String site, Consumer<List<SharepointGroup>> fetchGroups);

  /**
   * Get the site collection administrators in a site collection
   *
   * @param site site URL
   * @param fetchSiteCollectionAdmins fetch consumer for site collection admins
   */
  void getSiteCollectionAdmins(String site, Consumer<SharepointSecurityObject> fetchSiteCollectionAdmins);

  /**
   * Get the role definitions from a site collection
   *
   * @param siteCollectionUrl site collection url
   * @return Role definitions
   */
  List<SharepointRoleDefinition> getRoleDefinitions(String siteCollectionUrl);

  /**
   * Get all attachments from a given list item
   *
   * @param siteCollection site collection URL
   * @param siteUrl        site URL
   * @param listTitle      list Title
   * @param itemId         item ID
   * @return list of attachment URLs
   */
  List<String> getListItemAttachments(String siteCollection, String siteUrl, String listTitle, Long itemId);

  /**
   * Get a file stream
   *
   * @param fileUrl url of the file
   * @return a file stream
   */
  Optional<InputStream> getFile(String fileUrl);

  /**
   * Get the role assignments of a site
   *
   * @param siteCollectionUrl site collection url
   * @param siteUrl           site url
   * @return list of role assignments on a site
   */
  List<SharepointRoleAssignment> getSiteRoleAssignments(String siteCollectionUrl, String siteUrl);

  /**
   * Get the role assignments of a list
   *
   * @param siteCollectionUrl site collection url
   * @param listTitle         list title
   * @return list of role assignments on a list
   */
  List<SharepointRoleAssignment> getListRoleAssignments(String siteCollectionUrl, String listTitle);

  /**
   * Get the role assignments of a list item
   *
   * @param siteCollectionUrl site collection url
   * @param itemUrl           item url
   * @return list of role assignments on a list item
   */
  List<SharepointRoleAssignment> getListItemRoleAssignments(String siteCollectionUrl, String itemUrl);

  /**
   * Get attachment metadata from an attachment url
   *
   * @param attachmentUrl attachment url
   * @return an instance of {@link SharepointAttachment}
   */
  Optional<SharepointAttachment> getAttachmentMetadata(String attachmentUrl);

  /**
   * Get any changes (created, updated, or deleted) that have happened since the given change token.
   *
   * @param siteCollectionUrl       site url we're getting the changes from
   * @param changeToken             change token
   * @param sharepointChangeEventsConsumer          consumer
   * @return boolean indicating if there are more changes.
   */
  Boolean getChanges(String siteCollectionUrl,
                     String changeToken,
                     Consumer<List<SharepointChangeEvent>> sharepointChangeEventsConsumer);

  /**
   * Get metadata of a list item
   *
   * @param siteCollectionUrl  site url we're getting the changes from
   * @param relativeFileUrl    relative url of the file
   * @param listTitle          list title (only for SPO)
   * @param listObjectIdentity list object identity
   * @param itemId             item id (only for SPO)
   * @return list item metadata
   */
  Optional<SharepointListItem> getListItemMetadata(String siteCollectionUrl, String relativeFileUrl, String listTitle, String listObjectIdentity, Integer itemId);

  /**
   * Get group details for the provider object id
   *
   * @param siteUrl site collection url
   * @param id      sp online object id
   * @return sp online group details
   */
  Optional<SharepointGroup> getGroup(String siteUrl, Integer id);

  /**
   * Get user details for the provider object id
   *
   * @param siteUrl site collection url
   * @param id      sp object id
   * @return sp user details
   */
  Optional<SharepointUser> getUserById(String siteUrl, final Integer id);

  /**
   * Retrieve the Sharepoint Content Type Name of a specific a list item.
   *
   * @param siteCollectionUrl       site url we're getting the changes from
   * @param siteUrl                 site url
   * @param contentTypeId           content type id
   * @param listObjectIdentity      object identity of the list
   * @return content type name.
   */
  Optional<String> getContentTypeName(String siteCollectionUrl, String siteUrl, String contentTypeId, String listObjectIdentity);

  /**
   * Resolves the parent site of the object with the given identity, using parentWebUrl. Empty when
   * it cannot be resolved.
   */
  Optional<SharepointSite> getParentSite(String siteCollectionUrl, String objectIdentity, String parentWebUrl);

  /**
   * Get SharePoint taxonomy term groups.
   *
   * @param webApplicationUrl URL of resource to query (site URL or site collection URL)
   * @param resourceId        SPList/SPSite/SPSiteCollection object identity or taxonomy term store guid
   *
   * @return list of term groups
   */
  List<SharepointTaxonomyTermGroup> getTaxonomyTermGroups(String webApplicationUrl, String resourceId);

  /**
   * Get SharePoint taxonomy termsets.
   *
   * @param webApplicationUrl URL of resource
   * @param resourceId        SPList/SPSite/SPSiteCollection object identity or taxonomy term store guid
   * @param taxonomyTermGroupId    TermsetId
   *
   * @return list of taxonomy termsets
   */
  List<SharepointTaxonomyTermSetCollection> getTaxonomyTermSets(String webApplicationUrl, String resourceId, String taxonomyTermGroupId);

  /**
   * Get SharePoint taxonomy term
   *
   * @param webApplicationUrl URL of resource to query (site URL or site collection URL)
   * @param resourceId        SPList/SPSite/SPSiteCollection object identity or taxonomy term store guid
   * @param termSetId         Termset guid
   *
   * @return List of taxonomy terms
   */
  List<SharepointTaxonomyTerm> getTaxonomyTerms(String webApplicationUrl, String resourceId, String termSetId);

  /**
   * Used to find the deepest-nested site urls
   *
   * @param siteCollection site collection url
   * @param siteUrl        site url
   * @param parentWebUrl   parent web url
   * @param subSiteUrls    collected sub site urls
   */
  void getTopParentSites(String siteCollection, String siteUrl, String parentWebUrl, List<String> subSiteUrls);

  /**
   * Builds a guid-based change token for a site collection.
   *
   * @param siteCollectionUrl site collection url
   * @param objectIdentity    object identity
   * @return guid-based change token
   */
  String buildChangeToken(String siteCollectionUrl, String objectIdentity);

  /**
   * Releases the resources held by the client. No other method should be called afterwards.
   */
  void close();
}
