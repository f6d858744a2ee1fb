/*
 * Immutable request for one directory user, identified by NetBIOS domain and sAMAccountName. It
 * has no SharePoint location fields because it extends TypeProcess. Its Builder derives from
 * BaseModel.Builder, and create() sets the LDAP_USER type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class LdapUserProcess extends TypeProcess {

    private final String netbiosDomain;
    private final String samAccountName;

    /**
     * Stored without checks; either identifier may be null.
     */
    public LdapUserProcess(String sharepointType,
                           String netbiosDomain,
                           String samAccountName) {
        super(sharepointType);
        this.netbiosDomain = netbiosDomain;
        this.samAccountName = samAccountName;
    }

    public String getNetbiosDomain() {
        return netbiosDomain;
    }

    public String getSamAccountName() {
        return samAccountName;
    }

    public static class Builder extends BaseModel.Builder {

        public String netbiosDomain;
        public String samAccountName;

        @Override
        public LdapUserProcess create() {
            return new LdapUserProcess(
                    SharepointObjectType.LDAP_USER.getName(),
                    netbiosDomain,
                    samAccountName);
        }
    }

    @Override
    public String toString() {
        // Omits the type name, and prints a null field as the text null inside quotes.
        return "LdapUserProcess{" +
                "netbiosDomain='" + netbiosDomain + '\'' +
                ", samAccountName='" + samAccountName + '\'' +
                '}';
    }
}
