/*
 * Immutable ACL input for one site collection, created from a SiteCollectionCrawlInput.
 * builder(input) copies the parent's inputId as parentId, plus its web app and site collection
 * fields, and the customised build() derives inputId from parentId. toCandidate hands the object
 * to AclInput's default wrapper.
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
public class GroupPageCrawlInput implements AclInput {
    String inputId;
    String parentId;
    String webAppId;
    String webApplication;
    String siteCollectionPath;
    /**
     * siteCollectionObjectIdentity and siteGuid are not filled by builder(input) and stay null
     * unless the caller sets them.
     */
    String siteCollectionUrl;
    String siteCollectionObjectIdentity;
    String siteGuid;


    @Override
    public TypedCandidate toCandidate() {
        return this.toCandidate(this);
    }


    public static class GroupPageCrawlInputBuilder {
        public GroupPageCrawlInput build() {
            // Any inputId the caller set is overwritten here; for example, parentId "sc_1" gives
            // "group-paged_sc_1", and a null parentId gives "group-paged_null".
            inputId(String.format("group-paged_%s", parentId));
            return new GroupPageCrawlInput(inputId, parentId, webAppId, webApplication, siteCollectionPath, siteCollectionUrl, siteCollectionObjectIdentity, siteGuid);
        }

    }

    public static GroupPageCrawlInput.GroupPageCrawlInputBuilder builder(SiteCollectionCrawlInput input) {
        return new GroupPageCrawlInputBuilder()
                .parentId(input.inputId())
                .webAppId(input.webAppId())
                .webApplication(input.webApplication())
                .siteCollectionPath(input.siteCollectionPath())
                .siteCollectionUrl(input.siteCollectionURL());
    }
}
