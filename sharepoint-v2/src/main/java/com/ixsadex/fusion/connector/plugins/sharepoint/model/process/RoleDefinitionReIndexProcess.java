/*
 * A role definition process that differs from its parent only in its type name. Its Builder reuses
 * the parent builder's fields and supplies ROLE_DEFINITION_RE_INDEX instead.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class RoleDefinitionReIndexProcess extends RoleDefinitionProcess {

    public RoleDefinitionReIndexProcess(String webApplicationUrl,
                                        String sharepointType,
                                        String siteCollectionUrl,
                                        String siteCollectionObjectIdentity) {
        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);
    }

    /**
     * No toString override is declared, so instances print through the inherited method, with the
     * RoleDefinitionProcess label and without the type name.
     */
    public static class Builder extends RoleDefinitionProcess.Builder {

        @Override
        public RoleDefinitionReIndexProcess create() {
            return new RoleDefinitionReIndexProcess(webApplicationUrl,
                    SharepointObjectType.ROLE_DEFINITION_RE_INDEX.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity);
        }
    }
}
