/*
 * Decides which object a SharePoint list or site takes its permissions from, and returns a
 * PermissionsObject naming that source by URL and object identity. A list with unique role
 * assignments is its own source. Otherwise its web is checked, and a web without unique
 * assignments is resolved by walking up through ParentWebResolver one parent at a time until a web
 * with unique assignments turns up. When the walk reaches the site collection, finds no parent or
 * stops advancing, the site collection from the checkpoint input is used instead.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ParentWebResolver;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ChangePermissionResolver {

  private final ParentWebResolver parentWebResolver;

  @Inject
  public ChangePermissionResolver(final ParentWebResolver parentWebResolver) {

    this.parentWebResolver = parentWebResolver;
  }


  public PermissionsObject resolveListPermissions(final Web web, final SPList list,
                                                   final CheckPointInput checkPointInput)
          throws SharePointClientException {

    // A list with its own role assignments is its own permission source, and its relative path
    // fills both url and relativeUrl.
    if (list.hasUniqueRoleAssignments()) {
      return PermissionsObject.builder().type(SharepointObjectType.LIST)
              .url(list.listRelativePath())
              .inheritsRolesFrom(list.listObjectIdentity())
              .relativeUrl(list.listRelativePath())
              .build();
    }

    // An inheriting list takes whatever source its web resolves to.
    return resolveWebInheritedPermissions(web, checkPointInput);
  }

  public PermissionsObject resolveWebInheritedPermissions(final Web web,
                                                          final CheckPointInput checkPointInput)
          throws SharePointClientException {

    //has unique permission
    if (web.hasUniqueRoleAssignments()) {
      return PermissionsObject.builder().type(SharepointObjectType.SITE)
              .url(web.serverRelativeUrl)
              .inheritsRolesFrom(web.webObjectIdentity())
              .relativeUrl(web.serverRelativeUrl)
              .build();
    }

    // find unique permission parent site
    // if none is found, fall back to the site collection
    Optional<Web> parentWeb = parenWebUniquePermission(checkPointInput.webApplicationUrl(),
            checkPointInput.siteCollectionUrl(), web.serverRelativeUrl, web.webObjectIdentity());

    // Empty means no parent with unique assignments was found, so the site collection is the
    // source; here url gets the full collection URL and relativeUrl gets its path, unlike the web
    // branches where both hold the server-relative URL.
    if (parentWeb.isEmpty()) {
      return PermissionsObject.builder().type(SharepointObjectType.SITE)
              .url(checkPointInput.siteCollectionInput().siteCollectionURL())
              .inheritsRolesFrom(checkPointInput.siteCollectionObjectIdentity())
              .relativeUrl(checkPointInput.siteCollectionInput().siteCollectionPath())
              .build();
    }

    //has parent unique permission
    Web parent = parentWeb.get();
    return PermissionsObject.builder().type(SharepointObjectType.SITE)
            .url(parent.serverRelativeUrl)
            .inheritsRolesFrom(parent.webObjectIdentity())
            .relativeUrl(parent.serverRelativeUrl)
            .build();

  }

  /**
   * Recursive: each call fetches the parent of the given web, then returns that parent, recurses
   * with the parent's URL and identity, or returns empty.
   */
  private Optional<Web> parenWebUniquePermission(final String webApplicationUrl,
                                                 final String siteCollectionUrl,
                                                 final String serverRelativeUrl,
                                                 final String webObjectIdentity)
          throws SharePointClientException {

    // Plain concatenation with no separator added, so the equality check below matches only when
    // both strings are written the same way, including slashes and case.
    String siteUrl = String.format("%s%s", webApplicationUrl, serverRelativeUrl);

    // current web is site collection
    if (siteUrl.equals(siteCollectionUrl)) {
      return Optional.empty();
    }

    // walk up the parent sites until one with unique permissions is found
    Optional<Web> parentSite = parentWebResolver
            .getParentSite(webApplicationUrl, siteCollectionUrl, serverRelativeUrl, webObjectIdentity);

    if (!parentSite.isPresent()) {
      return Optional.empty();
    }

    if (parentSite.get().hasUniqueRoleAssignments()) {
      return parentSite;
    }

    // Recurses only when the parent's URL differs from the current one, so a resolver that hands
    // back the same web cannot make the walk loop forever.
    if (!StringUtils.equals(serverRelativeUrl, parentSite.get().serverRelativeUrl)) {
      return parenWebUniquePermission(webApplicationUrl, siteCollectionUrl,
              parentSite.get().serverRelativeUrl, parentSite.get().webObjectIdentity());
    }

    // The parent has the same URL as the current web, so the walk stops and the caller falls back
    // to the site collection.
    return Optional.empty();

  }

}
