/*
 * Thin facade over the cached web and list storages and the parent-web resolver. It gives the
 * change processors one injected object for looking up web metadata, list metadata and the chain
 * of parent sites. Each method forwards its arguments, and any SharePointClientException,
 * unchanged.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.changes;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.ParentWebResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.CachedListStorage;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.CachedWebStorage;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;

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
                           ParentWebResolver parentWebResolver,
                           CachedListStorage listStorage) {
        this.webStorage = webStorage;
        this.parentWebResolver = parentWebResolver;
        this.listStorage = listStorage;
    }

    public Web getWebMetadataForWebGuid(String siteCollectionUrl, String webGuid) throws SharePointClientException {
        return webStorage.getWebMetadataForWebGuid(siteCollectionUrl, webGuid);
    }

    /**
     * Builds the resolver call from the checkpoint's web application and site collection URLs plus
     * the web's server-relative URL and object identity. ListChangeProcessor appends to the
     * returned list, so the list must be modifiable.
     */
    public List<String> getTopParentSites(CheckPointInput checkPointInput, Web webMetadata) throws SharePointClientException {
        return parentWebResolver.getTopParentSites(checkPointInput.webApplicationUrl(), checkPointInput.siteCollectionUrl(), webMetadata.serverRelativeUrl, webMetadata.webObjectIdentity());
    }

    /**
     * webUrl is the web's full URL, which ListChangeProcessor builds from the web application URL
     * and the server-relative path.
     */
    public SPList getListMetadataForGuid(String siteCollectionUrl, String webUrl, String listGuid) throws SharePointClientException {
        return listStorage.getListMetadataForGuid(siteCollectionUrl, webUrl, listGuid);
    }
}
