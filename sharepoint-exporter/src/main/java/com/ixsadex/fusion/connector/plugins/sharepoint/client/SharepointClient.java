/*
 * Declares the operations the exporter performs against SharePoint. These cover discovering site
 * collections, sites, lists, list items and attachments; reading users, groups, role definitions,
 * role assignments and taxonomy terms; fetching change events; and downloading files. Most methods
 * take the site collection URL first and return an Optional where a single object may be absent.
 * Bulk results are delivered through consumers or returned as lists, and getListItems and
 * getListItemsAttachments take a pagingInfo argument and return an Optional<String>.
 * Implementations are AutoCloseable, with a close that declares no checked exception.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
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
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public interface SharepointClient extends AutoCloseable {

  /**
   * Reads the sharepointType entry and parses it with SharepointObjectType.fromString, using the
   * name of UNKNOWN when the key is absent. The stored value must be a String, or the cast fails.
   */
  static SharepointObjectType resolveType(Map<String, Object> metadata) {
    String stringValue = (String) metadata.getOrDefault("sharepointType", SharepointObjectType.UNKNOWN.getName());
    return SharepointObjectType.fromString(stringValue);
  }

	Set<String> getSiteCollections(WebApplicationConfig webAppConfig);

	/**
	 * Yields the form digest that callers send as the X-RequestDigest header of ProcessQuery
	 * requests; empty means none could be obtained.
	 */
	Optional<String> getUpdatedFormDigestInformation(String siteCollectionUrl);

	Optional<SharepointSiteCollection> getSiteCollectionMetadata(String siteCollectionUrl);

	Optional<SharepointSite> getSiteMetadataForSiteUrl(String siteCollectionUrl, String siteUrl);

	Optional<SharepointSite> getSiteMetadataForSiteGuid(String siteCollectionUrl, String siteGuid);

	void getListsFromSite(String siteCollectionUrl, String siteUrl, Consumer<List<SharepointList>> listsConsumer);

	Optional<SharepointList> getListMetadataForObjectIdentity(String siteCollectionUrl, String siteUrl, String listObjectIdentity);

	Optional<SharepointList> getListMetadataForGuid(String siteCollectionUrl, String siteUrl, String listGuid);

	Optional<String> getLastListItemIdInList(String siteCollectionUrl, String siteUrl, String listObjectIdentity);

	Optional<String> getListItems(String siteCollectionUrl, String siteUrl, String listObjectIdentity, String viewQuery, String pagingInfo, Consumer<List<SharepointListItem>> listItemsConsumer, Optional<Properties> properties, boolean publish);

	Optional<String> getListItemsAttachments(String siteCollectionUrl,
	    String siteUrl,
	    String listObjectIdentity,
	    String listItemId,
	    String pagingInfo,
	    Consumer<List<SharepointAttachment>> attachmentsConsumer);

	boolean hasListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity);

	/**
	 * The 2010 implementation gathers all pages first and calls the consumer at most once, and not
	 * at all when no form digest is available.
	 */
	void getUsers(String siteCollectionUrl, Consumer<List<SharepointUser>> usersConsumer);

	void getGroups(String siteCollectionUrl, Consumer<List<SharepointGroup>> groupsConsumer);

	void getSiteCollectionAdmins(String siteCollectionUrl, Consumer<SharepointSecurityObject> adminsConsumer);

	List<SharepointRoleDefinition> getRoleDefinitions(String siteCollectionUrl);

	List<String> getListItemAttachments(String siteCollectionUrl, String sitePath, String fileUrl, Long fileSize);

	InputStream getFile(String fileUrl,
	    boolean azureBlobStorageEnabled) throws IOException, SharepointException;

	List<SharepointRoleAssignment> getSiteRoleAssignments(String siteCollectionUrl, String siteUrl);

	List<SharepointRoleAssignment> getListRoleAssignments(String siteCollectionUrl, String listObjectIdentity);

	List<SharepointRoleAssignment> getListItemRoleAssignments(String siteCollectionUrl, String listItemObjectIdentity);

	Optional<SharepointAttachment> getAttachmentMetadata(String attachmentUrl);

	Boolean getChanges(String siteCollectionUrl, String changeToken, Consumer<List<SharepointChangeEvent>> changesConsumer);

	Optional<SharepointListItem> getListItemMetadata(String siteCollectionUrl, String objectIdentity, String listItemObjectType, String listObjectIdentity, Integer listItemId);

	Optional<SharepointGroup> getGroup(String siteCollectionUrl, Integer groupId);

	/**
	 * In the 2010 client this is empty when the user is absent or the request fails, because
	 * request errors are logged rather than thrown.
	 */
	Optional<SharepointUser> getUserById(String siteCollectionUrl, Integer userId);

	/**
	 * Sharepoint2010Client uses this to classify principals and passes the site collection URL as
	 * siteUrl.
	 */
	Optional<String> getContentTypeName(String siteCollectionUrl, String siteUrl, String contentTypeId, String listObjectIdentity);

	Optional<SharepointSite> getParentSite(String siteCollectionUrl, String siteUrl, String parentSiteId);

	List<SharepointTaxonomyTermGroup> getTaxonomyTermGroups(String siteCollectionUrl, String siteUrl);

	List<SharepointTaxonomyTermSetCollection> getTaxonomyTermSets(String siteCollectionUrl, String siteUrl, String termGroupId);

	List<SharepointTaxonomyTerm> getTaxonomyTerms(String siteCollectionUrl, String siteUrl, String termSetId);

	void getTopParentSites(String siteCollectionUrl, String siteUrl, String siteCollectionGuid, List<String> topParentSiteGuids);

	List<SharepointSite> getSubSites(String siteCollectionUrl, String siteUrl);

	/**
	 * In the 2010 client the token encodes the site collection GUID and the current UTC time, and
	 * objectIdentity is ignored.
	 */
	String buildChangeToken(String siteCollectionUrl, String objectIdentity);

	/**
	 * Sharepoint2010Client reports SP_2010 here.
	 */
	SharepointVersion getSharepointVersion();

  /**
   * Narrows AutoCloseable.close so that callers, for example in try-with-resources, need not
   * handle a checked exception.
   */
  @Override
	void close();

}
