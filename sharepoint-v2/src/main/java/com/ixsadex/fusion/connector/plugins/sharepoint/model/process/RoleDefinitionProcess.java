/*
 * Carries only the BaseProcess location: web application URL, site collection URL and object
 * identity. Its Builder fixes the type to SharepointObjectType.ROLE_DEFINITION_PROCESS. It adds no
 * fields of its own, so all of its state lives in the superclass, and create() simply forwards the
 * builder's inherited location fields.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class RoleDefinitionProcess extends BaseProcess {

    public RoleDefinitionProcess(String webApplicationUrl,
                                 String sharepointType,
                                 String siteCollectionUrl,
                                 String siteCollectionObjectIdentity) {
        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);
    }

    public static class Builder extends BaseProcess.Builder {

        @Override
        public RoleDefinitionProcess create() {
            return new RoleDefinitionProcess(
                    webApplicationUrl,
                    SharepointObjectType.ROLE_DEFINITION_PROCESS.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity
            );
        }

    }

    @Override
    public String toString() {
        // sharepointType is not printed; the type shows only through the RoleDefinitionProcess
        // prefix.
        final StringBuilder sb = new StringBuilder("RoleDefinitionProcess{");
        sb.append("webApplicationUrl='").append(webApplicationUrl).append('\'');
        sb.append(", siteCollectionUrl='").append(siteCollectionUrl).append('\'');
        sb.append(", siteCollectionObjectIdentity='").append(siteCollectionObjectIdentity).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
