/*
 * Immutable ACL input built from a SiteCollectionCrawlInput, mirroring the group variant but with
 * a "user-paged" id prefix. builder(input) copies the parent's inputId as parentId, along with its
 * web application and site collection path and URL, and build() then derives inputId from
 * parentId. toCandidate delegates to AclInput's default wrapper.
 */
package com.ixsadex.connector.plugins.sharepoint.input.acls;

import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class UserPageCrawlInput implements AclInput {
    String inputId;
    String parentId;
    String webAppId;
    String webApplication;
    String siteCollectionPath;
    String siteCollectionUrl;
    /**
     * Neither this field nor siteGuid is filled by builder(input); both stay null unless set
     * explicitly.
     */
    String siteCollectionObjectIdentity;
    String siteGuid;


    @Override
    public TypedCandidate toCandidate() {
        return this.toCandidate(this);
    }


    public static class UserPageCrawlInputBuilder {
        public UserPageCrawlInput build() {
            // This replaces any caller-supplied inputId, so parentId "sc_1" yields
            // "user-paged_sc_1".
            inputId(String.format("user-paged_%s", parentId));
            return new UserPageCrawlInput(inputId, parentId, webAppId, webApplication, siteCollectionPath, siteCollectionUrl, siteCollectionObjectIdentity, siteGuid);
        }

    }

    public static UserPageCrawlInput.UserPageCrawlInputBuilder builder(SiteCollectionCrawlInput input) {
        return new UserPageCrawlInputBuilder()
                .parentId(input.inputId())
                .webAppId(input.webAppId())
                .webApplication(input.webApplication())
                .siteCollectionPath(input.siteCollectionPath())
                .siteCollectionUrl(input.siteCollectionURL());
    }
}
