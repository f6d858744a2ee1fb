/*
 * Immutable request naming a directory group whose members are to be read, identified by NetBIOS
 * domain, sAMAccountName and distinguished name. It extends TypeProcess directly, so it holds no
 * web application or site collection URLs. Builder collects the three strings in public fields,
 * and create() sets the LDAP_GROUP_CHILDREN type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class LdapGroupChildrenProcess extends TypeProcess {

    private final String netbiosDomain;
    private final String samAccountName;
    private final String dn;

    /**
     * No argument is checked, so any of the three identifiers may be null.
     */
    public LdapGroupChildrenProcess(String sharepointType,
                                    String netbiosDomain,
                                    String samAccountName,
                                    String dn) {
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

        @Override
        public LdapGroupChildrenProcess create() {
            return new LdapGroupChildrenProcess(
                    SharepointObjectType.LDAP_GROUP_CHILDREN.getName(),
                    netbiosDomain,
                    samAccountName,
                    dn);
        }
    }

    @Override
    public String toString() {
        // Output lists the three identifiers only, without the type name.
        return "LdapGroupChildrenProcess{" +
            "netbiosDomain='" + netbiosDomain + '\'' +
            ", samAccountName='" + samAccountName + '\'' +
            ", dn='" + dn + '\'' +
            '}';
    }
}
