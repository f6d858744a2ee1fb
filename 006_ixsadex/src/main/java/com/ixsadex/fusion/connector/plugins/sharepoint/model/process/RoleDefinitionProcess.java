/*
 * Carries only the web application and site collection values for processing role definitions. Its
 * Builder uses the base builder fields and always supplies the ROLE_DEFINITION_PROCESS type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class RoleDefinitionProcess extends BaseProcess {

    public RoleDefinitionProcess(String webApplicationUrl, String sharepointType, String siteCollectionUrl, String siteCollectionObjectIdentity) {
        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);
    }

    public static class Builder extends BaseProcess.Builder {

        @Override
        public RoleDefinitionProcess create() {
            // This class adds no fields, so the result depends only on the three base builder
            // values plus the fixed type name.
            return new RoleDefinitionProcess(webApplicationUrl,
                    SharepointObjectType.ROLE_DEFINITION_PROCESS.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity);
        }
    }

    @Override
    public String toString() {
        return "RoleDefinitionProcess{" +
                "webApplicationUrl='" + webApplicationUrl + '\'' +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                '}';
    }
}
