/*
 * Immutable input tied to a CheckPointInput, which it keeps as a field. builder(input) copies the
 * checkpoint's inputId as parentId along with its webAppId, and build() names the input after the
 * checkpoint's siteCollectionObjectIdentity.
 */
package com.ixsadex.connector.plugins.sharepoint.input.acls;

import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class SiteAdminInput implements SharePointInput {
    String inputId;
    String parentId;
    String webAppId;
    CheckPointInput checkPointInput;

    public static class SiteAdminInputBuilder {
        public SiteAdminInput build() {
            // checkPointInput must be set before build(), otherwise this line throws
            // NullPointerException; identity "abc" gives "site-admin-inc_abc".
            inputId(String.format("site-admin-inc_%s", checkPointInput.siteCollectionObjectIdentity()));
            return new SiteAdminInput(inputId,parentId, webAppId, checkPointInput);
        }

    }

    public static SiteAdminInput.SiteAdminInputBuilder builder(CheckPointInput input) {
        return new SiteAdminInputBuilder()
                .parentId(input.inputId())
                .webAppId(input.webAppId())
                .checkPointInput(input);
    }
}
