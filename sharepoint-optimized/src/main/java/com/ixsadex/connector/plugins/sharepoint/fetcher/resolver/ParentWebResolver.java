/*
 * Builds the chain of ancestor web identities for a web inside a site collection by walking its
 * server-relative URL upward one path segment at a time. getTopParentSites seeds a list, and
 * updateParentSites recursively adds each parent returned by getParentSite. The web's own identity
 * is appended last. Parents are looked up through CachedWebParentStorage. The walk stops at the
 * site-collection root, at a URL with no parent segment, or when a parent's URL equals the
 * child's.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.CachedWebParentStorage;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentWebResolver {
    private static final Logger logger = LoggerFactory.getLogger(ParentWebResolver.class);
    private final CachedWebParentStorage webParentStorage;

    @Inject
    public ParentWebResolver(CachedWebParentStorage webParentStorage) {
        this.webParentStorage = webParentStorage;
    }

    public List<String> getTopParentSites(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl, String webObjectIdentity)
            throws SharePointClientException {
        // Nearest parent comes first, then further ancestors, and the web itself last. For
        // example, with "/sites/a/b/c" under a collection reported at "/sites/a", the result is
        // [identity of b, identity of c].
        List<String> parentSiteObjectIdentities = new ArrayList<>();
        updateParentSites(webApplicationUrl, siteCollectionUrl, serverRelativeUrl, webObjectIdentity, parentSiteObjectIdentities);
        parentSiteObjectIdentities.add(webObjectIdentity);
        return parentSiteObjectIdentities;
    }

    private void updateParentSites(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl, String webObjectIdentity, List<String> parentSiteObjectIdentities) throws SharePointClientException {
        // The web application part of the collection URL plus the path rebuilds the web's full
        // URL; if that is the site collection itself, it has no parents to add.
        String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + serverRelativeUrl;
        if (siteUrl.equals(siteCollectionUrl)) {
            return;
        }

        Optional<Web> parentSite = getParentSite(webApplicationUrl, siteCollectionUrl, serverRelativeUrl, webObjectIdentity);

        if (!parentSite.isPresent()) {
            return;
        }
        parentSiteObjectIdentities.add(parentSite.get().webObjectIdentity());
        // Stops recursion if storage returns a parent with the same URL, which would otherwise
        // loop forever.
        if (!StringUtils.equals(serverRelativeUrl, parentSite.get().serverRelativeUrl)) {
            updateParentSites(webApplicationUrl, siteCollectionUrl, parentSite.get().serverRelativeUrl, parentSite.get().webObjectIdentity(), parentSiteObjectIdentities);
        }
    }

    public Optional<Web> getParentSite(String webApplicationUrl, String siteCollectionUrl, String serverRelativeUrl, String webObjectIdentity) throws SharePointClientException {
        // A blank path or the root "/" has no parent.
        if (StringUtils.isBlank(serverRelativeUrl) || "/".equals(serverRelativeUrl)) {
            return Optional.empty();
        }
        int lastSlashIndex = serverRelativeUrl.lastIndexOf("/");
        // An index of 0 ("/x") or -1 (no slash) leaves no parent segment.
        if (lastSlashIndex <= 0) {
            return Optional.empty();
        } else {
            // For example, "/sites/a/b" gives the parent path "/sites/a".
            String parentServerRelativeUrl = serverRelativeUrl.substring(0, lastSlashIndex);
            boolean siteCollectionByServerRelative = SharepointUtil.isSiteCollectionByServerRelative(webApplicationUrl, parentServerRelativeUrl, siteCollectionUrl);
            logger.debug("Site {} {} {} siteCollectionByServerRelative={}", webApplicationUrl, parentServerRelativeUrl, siteCollectionUrl, siteCollectionByServerRelative);
            // The walk stops at the site collection, so its identity never enters the chain.
            if (siteCollectionByServerRelative) {
                return Optional.empty();
            }
            // Optional.of throws NullPointerException if storage returns null, rather than
            // producing an empty result.
            Optional<Web> site = Optional.of(webParentStorage.getWebMetadataParent(siteCollectionUrl, parentServerRelativeUrl, serverRelativeUrl, webObjectIdentity));
            logger.debug("Site metadata for site url {} {} = {}", siteCollectionUrl, parentServerRelativeUrl, site);
            return site;
        }
    }
}
