/*
 * Finds the chain of parent webs between a web and its site collection root. getTopParentSites
 * starts a recursion that repeatedly cuts the last segment from the server-relative URL and asks
 * getParentSite for that parent. getParentSite returns nothing once the parent is the site
 * collection itself, and otherwise reads the parent's metadata from the cached web parent storage.
 * The identities gathered along the way form the result.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.CachedWebParentStorage;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ParentWebResolver {

    private final CachedWebParentStorage webParentStorage;

    @Inject
    public ParentWebResolver(CachedWebParentStorage webParentStorage) {
        this.webParentStorage = webParentStorage;
    }

    /**
     * The result lists parent identities nearest first and ends with the web's own identity. For
     * example, a web at "/sites/a/b/c" under collection "/sites/a" gives the identity of b, then
     * of c.
     */
    public List<String> getTopParentSites(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl, String webObjectIdentity) throws SharePointClientException {
        List<String> parentSiteObjectIdentities = new ArrayList<>();
        updateParentSites(webApplicationUrl, siteCollectionUrl, serverRelativeUrl, webObjectIdentity, parentSiteObjectIdentities);
        parentSiteObjectIdentities.add(webObjectIdentity);
        return parentSiteObjectIdentities;
    }

    private void updateParentSites(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl, String webObjectIdentity, List<String> parentSiteObjectIdentities) throws SharePointClientException {
        String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + serverRelativeUrl;
        // The site collection root itself has no parents to add.
        if (siteUrl.equals(siteCollectionUrl)) {
            return;
        }
        Optional<Web> parentSite = getParentSite(webApplicationUrl, siteCollectionUrl, serverRelativeUrl, webObjectIdentity);
        if (!parentSite.isPresent()) {
            return;
        }

        parentSiteObjectIdentities.add(parentSite.get().webObjectIdentity());
        // Recursion stops when the parent reports the same server-relative URL as the child, so a
        // self-referencing entry cannot loop forever.
        if (!StringUtils.equals(serverRelativeUrl, parentSite.get().serverRelativeUrl)) {
            updateParentSites(webApplicationUrl, siteCollectionUrl, parentSite.get().serverRelativeUrl, parentSite.get().webObjectIdentity(), parentSiteObjectIdentities);
        }
    }

    public Optional<Web> getParentSite(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl, String webObjectIdentity) throws SharePointClientException {
        // Cuts everything from the last slash, e.g. "/sites/a/b" becomes "/sites/a"; a URL with no
        // slash makes lastIndexOf return -1 and substring throw.
        String parentServerRelativeUrl = serverRelativeUrl.substring(0, serverRelativeUrl.lastIndexOf("/"));
        boolean siteCollectionByServerRelative = SharepointUtil.isSiteCollectionByServerRelative(webApplicationUrl, parentServerRelativeUrl, siteCollectionUrl);
        logger.debug("Site {} {} {} siteCollectionByServerRelative={}", webApplicationUrl, parentServerRelativeUrl, siteCollectionUrl, siteCollectionByServerRelative);
        if (siteCollectionByServerRelative) {
            return Optional.empty();
        }
        Optional<Web> site = Optional.of(webParentStorage.getWebMetadataParent(siteCollectionUrl, parentServerRelativeUrl, serverRelativeUrl, webObjectIdentity));
        logger.debug("Site metadata for site url {} {} = {}", siteCollectionUrl, parentServerRelativeUrl, site);
        return site;
    }
}
