/*
 * Holds a request for a single LDAP group, keyed by netbiosDomain and dn. The nested Builder's
 * create() fixes the type to SharepointObjectType.LDAP_GROUP. Because the class extends
 * TypeProcess, only the type name goes to the superclass and no web-application or site-collection
 * location is kept.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class LdapGroupProcess extends TypeProcess {

    private final String netbiosDomain;
    private final String dn;

    public LdapGroupProcess(String sharepointType, String netbiosDomain, String dn) {
        super(sharepointType);
        this.netbiosDomain = netbiosDomain;
        this.dn = dn;
    }

    public String getDn() {
        return dn;
    }

    public String getNetbiosDomain() {
        return netbiosDomain;
    }

    public static class Builder extends BaseProcess.Builder {

        public String netbiosDomain;
        public String dn;

        /**
         * The builder's inherited location fields are ignored here; only netbiosDomain and dn
         * reach the object.
         */
        @Override
        public LdapGroupProcess create() {
            return new LdapGroupProcess(
                    SharepointObjectType.LDAP_GROUP.getName(),
                    netbiosDomain,
                    dn
            );
        }

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LdapGroupProcess{");
        sb.append("netbiosDomain='").append(netbiosDomain).append('\'');
        sb.append(", dn='").append(dn).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
