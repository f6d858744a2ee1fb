/*
 * Finds the object that a list or web takes its permissions from and describes it as a
 * PermissionsObject, without fetching role assignments or emitting anything. A list with unique
 * assignments points to itself; otherwise the web is checked, then its ancestors are walked
 * through ParentWebResolver until one with unique assignments is found. When no such ancestor
 * exists, the site collection from the checkpoint input is the source.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.ParentWebResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePermissionResolver {

  private static final Logger logger = LoggerFactory.getLogger(ChangePermissionResolver.class);

  private final ParentWebResolver parentWebResolver;

  @Inject
  public ChangePermissionResolver(ParentWebResolver parentWebResolver) {
    this.parentWebResolver = parentWebResolver;
  }

  public PermissionsObject resolveListPermissions(
      Web web, SPList list, CheckPointInput checkPointInput) throws SharePointClientException {
    // A list with unique assignments uses its relative path for both url and relativeUrl.
    if (list.hasUniqueRoleAssignments()) {
      return PermissionsObject.builder()
          .type(SharepointObjectType.LIST)
          .url(list.listRelativePath())
          .inheritsRolesFrom(list.listObjectIdentity())
          .relativeUrl(list.listRelativePath())
          .build();
    }
    return resolveWebInheritedPermissions(web, checkPointInput);
  }

  public PermissionsObject resolveWebInheritedPermissions(
      Web web, CheckPointInput checkPointInput) throws SharePointClientException {
    if (web.hasUniqueRoleAssignments()) {
      return PermissionsObject.builder()
          .type(SharepointObjectType.SITE)
          .url(web.serverRelativeUrl)
          .inheritsRolesFrom(web.webObjectIdentity())
          .relativeUrl(web.serverRelativeUrl)
          .build();
    }

    // The walk starts at this web's own path; the parent lookup is done inside the recursive
    // helper.
    Optional<Web> parentWeb =
        parenWebUniquePermission(
            checkPointInput.webApplicationUrl(),
            checkPointInput.siteCollectionUrl(),
            web.serverRelativeUrl,
            web.webObjectIdentity());

    // Empty means either that the web is the site collection root or that no ancestor has unique
    // assignments, so the site collection itself becomes the source.
    if (parentWeb.isEmpty()) {
      return PermissionsObject.builder()
          .type(SharepointObjectType.SITE)
          .url(checkPointInput.siteCollectionInput().siteCollectionURL())
          .inheritsRolesFrom(checkPointInput.siteCollectionObjectIdentity())
          .relativeUrl(checkPointInput.siteCollectionInput().siteCollectionPath())
          .build();
    }
    Web parent = parentWeb.get();
    return PermissionsObject.builder()
        .type(SharepointObjectType.SITE)
        .url(parent.serverRelativeUrl)
        .inheritsRolesFrom(parent.webObjectIdentity())
        .relativeUrl(parent.serverRelativeUrl)
        .build();
  }

  /**
   * Recursion stops when the web is the site collection root, when no parent is found, when a
   * parent has unique assignments, or when the parent reports the same path. For example, web
   * application W, path "/sites/a/b" and site collection "W/sites/a": the parent "/sites/a" has no
   * unique assignments, so the next call builds "W/sites/a", matches the collection and returns
   * empty.
   */
  private Optional<Web> parenWebUniquePermission(
      String webApplicationUrl,
      String siteCollectionUrl,
      String serverRelativeUrl,
      String webObjectIdentity)
      throws SharePointClientException {

    String siteUrl = String.format("%s%s", webApplicationUrl, serverRelativeUrl);
    if (siteUrl.equals(siteCollectionUrl)) {
      return Optional.empty();
    }
    Optional<Web> parentSite =
        parentWebResolver.getParentSite(
            webApplicationUrl, siteCollectionUrl, serverRelativeUrl, webObjectIdentity);
    if (parentSite.isEmpty()) {
      return Optional.empty();
    } else if (parentSite.get().hasUniqueRoleAssignments()) {
      return parentSite;
    } else if (!StringUtils.equals(serverRelativeUrl, parentSite.get().serverRelativeUrl)) {
      return parenWebUniquePermission(
          webApplicationUrl,
          siteCollectionUrl,
          parentSite.get().serverRelativeUrl,
          parentSite.get().webObjectIdentity());
    }
    return Optional.empty();
  }
}
