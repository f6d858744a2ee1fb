/*
 * Thin lookup facade used by ListChangeProcessor: it fetches web metadata by web GUID and list
 * metadata by list GUID from their cached storages, and asks the parent web resolver for the
 * parent sites of a web. Each method only forwards its arguments and any
 * SharePointClientException.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ParentWebResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.CachedListStorage;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.CachedWebStorage;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangesProvider {

    private final CachedWebStorage webStorage;
    private final CachedListStorage listStorage;
    private final ParentWebResolver parentWebResolver;

    @Inject
    public ChangesProvider(CachedWebStorage webStorage,
                           ParentWebResolver parentWebResolver,CachedListStorage listStorage) {
        this.webStorage = webStorage;
        this.parentWebResolver = parentWebResolver;
        this.listStorage = listStorage;
    }

    public Web getWebMetadataForWebGuid(String siteCollectionUrl, String webGuid) throws SharePointClientException {
        return webStorage.getWebMetadataForWebGuid(siteCollectionUrl, webGuid);
    }

    public List<String> getTopParentSites(CheckPointInput input, Web web) throws SharePointClientException {
        // The web application and site collection URLs come from the checkpoint; the web's
        // server-relative URL and object identity come from the web found earlier.
        return parentWebResolver.getTopParentSites(input.webApplicationUrl(), input.siteCollectionUrl(), web.serverRelativeUrl, web.webObjectIdentity());
    }

    /**
     * The site URL is the full URL of the web that holds the list, not the site collection URL.
     */
    public SPList getListMetadataForGuid(String siteCollectionUrl, String siteUrl, String listGuid) throws SharePointClientException {
   return listStorage.getListMetadataForGuid(siteCollectionUrl, siteUrl, listGuid);
 }
}
