/*
 * Checkpoint request for a site collection. It holds a change token, passed up to
 * SiteCollectionProcess, together with its own timestamp and NetBIOS domain. The timestamp is
 * fixed at construction, while the domain can be replaced later through its setter. Builder
 * collects every value in public fields, and create() uses the CHECKPOINT type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class CheckpointProcess extends SiteCollectionProcess {

    private final String timestamp;
    /**
     * Not final, unlike the other fields, because setNetbiosDomain may replace it after
     * construction.
     */
    private String netbiosDomain;

    public CheckpointProcess(String webApplicationUrl,
                             String sharepointType,
                             String siteCollectionUrl,
                             String siteCollectionObjectIdentity,
                             String changeToken,
                             String timestamp,
                             String netbiosDomain) {
        // The last two SiteCollectionProcess arguments are always null here, so the change token
        // is the only extra value forwarded to that class.
        super(webApplicationUrl,
            sharepointType,
            siteCollectionUrl,
            siteCollectionObjectIdentity,
            changeToken,
            null,
            null);
        this.timestamp = timestamp;
        this.netbiosDomain = netbiosDomain;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getNetbiosDomain() {
        return netbiosDomain;
    }

    /**
     * Changes the instance in place, so every holder of the same object sees the new domain.
     */
    public void setNetbiosDomain(String netbiosDomain) {
        this.netbiosDomain = netbiosDomain;
    }

    public static class Builder extends SiteCollectionProcess.Builder {

        public String timestamp;
        public String netbiosDomain;

        @Override
        public CheckpointProcess create() {
            return new CheckpointProcess(
                    webApplicationUrl,
                    SharepointObjectType.CHECKPOINT.getName(),
                siteCollectionUrl,
                siteCollectionObjectIdentity,
                changeToken,
                timestamp,
                netbiosDomain);
        }
    }
}
