/*
 * Checkpoint request for a site collection that carries only a change token plus the inherited
 * location values. The constructor passes null for the timestamp and NetBIOS domain of
 * CheckpointProcess, so both getters return null unless setNetbiosDomain is called later. create()
 * sets the CHECKPOINT_PAGE type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class CheckpointPageProcess extends CheckpointProcess {

    public CheckpointPageProcess(String webApplicationUrl,
                                 String sharepointType,
                                 String siteCollectionUrl,
                                 String siteCollectionObjectIdentity,
                                 String changeToken) {
        super(webApplicationUrl,
            sharepointType,
            siteCollectionUrl,
            siteCollectionObjectIdentity,
            changeToken,
            null,
            null);
    }

    public static class Builder extends CheckpointProcess.Builder {

        @Override
        public CheckpointPageProcess create() {
            // Reads changeToken from SiteCollectionProcess.Builder; only the common location
            // fields and that token reach the object.
            return new CheckpointPageProcess(
                    webApplicationUrl,
                    SharepointObjectType.CHECKPOINT_PAGE.getName(),
                siteCollectionUrl,
                siteCollectionObjectIdentity,
                changeToken);
        }
    }
}
