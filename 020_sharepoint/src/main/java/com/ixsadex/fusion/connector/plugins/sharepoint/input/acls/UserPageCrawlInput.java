/*
 * Immutable value for one page of user results in a site collection. It is usually started from a
 * SiteCollectionCrawlInput through builder(input), which copies the parent id, web app id and
 * collection location. The custom build() then always derives inputId from parentId, so any
 * inputId set on the builder is overwritten.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.acls;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import static java.lang.String.format;

/**
 * Defines a SharePoint "processing input" for one page of
 * user results within a site collection.
 */
@EqualsAndHashCode
@ToString
@Accessors(fluent = true)
@Builder(toBuilder = false)
public final class UserPageCrawlInput
        implements AclInput
{
    @Getter private final String inputId;
    @Getter private final String parentId;
    @Getter private final String webAppId;

    @Getter private final String webApplication;
    @Getter private final String siteCollectionPath;
    @Getter private final String siteCollectionUrl;
    @Getter private final String siteCollectionObjectIdentity;
    @Getter private final String siteGuid;

    @Override
    public TypedCandidate toCandidate() {
        // Passes itself to AclInput's default method, which yields a content-phase candidate
        // backed by these fields.
        return toCandidate(this);
    }

    public static class UserPageCrawlInputBuilder {
        public UserPageCrawlInput build(){
            // For parentId "sc_1" this gives "user-paged_sc_1", while a null parentId gives
            // "user-paged_null". Inputs with the same parent share one id.
            inputId(format("user-paged_%s", parentId));
            return new UserPageCrawlInput(inputId, parentId, webAppId,
                    webApplication, siteCollectionPath, siteCollectionUrl, siteCollectionObjectIdentity,
                    siteGuid);
        }
    }

    /**
     * siteCollectionObjectIdentity and siteGuid are not filled in here and stay null unless the
     * caller sets them before build().
     */
    public static UserPageCrawlInputBuilder builder(SiteCollectionCrawlInput input){
        return new UserPageCrawlInputBuilder()
                .parentId(input.inputId())
                .webAppId(input.webAppId())
                .webApplication(input.webApplication())
                .siteCollectionPath(input.siteCollectionPath())
                .siteCollectionUrl(input.siteCollectionURL());
    }
}
