/*
 * Holds a request naming an LDAP group whose children are to be processed, identified by
 * netbiosDomain, samAccountName and dn. It extends TypeProcess and passes only a type name upward,
 * so it keeps no web-application or site-collection location. The nested Builder sets that type
 * from SharepointObjectType.LDAP_GROUP_CHILDREN when create() is called.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class LdapGroupChildrenProcess extends TypeProcess {

    private final String netbiosDomain;
    private final String samAccountName;
    private final String dn;

    public LdapGroupChildrenProcess(String sharepointType, String netbiosDomain, String samAccountName, String dn) {
        super(sharepointType);
        this.netbiosDomain = netbiosDomain;
        this.samAccountName = samAccountName;
        this.dn = dn;
    }

    public String getNetbiosDomain() {
        return netbiosDomain;
    }

    public String getSamAccountName() {
        return samAccountName;
    }

    public String getDn() {
        return dn;
    }

    public static class Builder extends BaseProcess.Builder {

        public String netbiosDomain;
        public String samAccountName;
        public String dn;

        /**
         * This method never reads the location fields the builder inherits from
         * BaseProcess.Builder, so setting them has no effect on the built object. Only
         * netbiosDomain, samAccountName and dn are forwarded, in the constructor's order.
         */
        @Override
        public LdapGroupChildrenProcess create() {
            return new LdapGroupChildrenProcess(
                    SharepointObjectType.LDAP_GROUP_CHILDREN.getName(),
                    netbiosDomain,
                    samAccountName,
                    dn
            );
        }

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LdapGroupChildrenProcess{");
        sb.append("netbiosDomain='").append(netbiosDomain).append('\'');
        sb.append(", samAccountName='").append(samAccountName).append('\'');
        sb.append(", dn='").append(dn).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
