/*
 * Immutable request for one directory group, keyed by NetBIOS domain and distinguished name. It
 * has no SharePoint URLs because it extends TypeProcess directly, and Builder's create() supplies
 * the LDAP_GROUP type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class LdapGroupProcess extends TypeProcess {

    private final String netbiosDomain;
    private final String dn;

    /**
     * Both strings are stored unchecked and may be null.
     */
    public LdapGroupProcess(String sharepointType,
                            String netbiosDomain,
                            String dn) {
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

        @Override
        public LdapGroupProcess create() {
            // The fixed enum name is the only thing that sets this request apart from
            // LdapGenericProcess, which carries the same two fields.
            return new LdapGroupProcess(
                    SharepointObjectType.LDAP_GROUP.getName(),
                    netbiosDomain,
                    dn);
        }
    }

    @Override
    public String toString() {
        return "LdapGroupProcess{" +
                "netbiosDomain='" + netbiosDomain + '\'' +
                ", dn='" + dn + '\'' +
                '}';
    }
}
