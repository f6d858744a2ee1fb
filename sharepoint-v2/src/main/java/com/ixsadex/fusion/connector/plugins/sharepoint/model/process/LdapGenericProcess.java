/*
 * Immutable request for a directory entry identified by NetBIOS domain and distinguished name. Its
 * Builder extends BaseModel.Builder directly, not BaseProcess.Builder, so it exposes only these
 * two fields. create() sets the LDAP_GENERIC type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class LdapGenericProcess extends TypeProcess {

    private final String netbiosDomain;
    private final String dn;

    /**
     * Both identifiers are stored unchecked and may be null.
     */
    public LdapGenericProcess(String sharepointType,
                              String netbiosDomain,
                              String dn) {
        super(sharepointType);
        this.netbiosDomain = netbiosDomain;
        this.dn = dn;
    }

    public String getNetbiosDomain() {
        return netbiosDomain;
    }

    public String getDn() {
        return dn;
    }

    public static class Builder extends BaseModel.Builder {

        public String netbiosDomain;
        public String dn;

        @Override
        public LdapGenericProcess create() {
            // Has the same fields as LdapGroupProcess; only the type name set here tells the two
            // apart.
            return new LdapGenericProcess(
                    SharepointObjectType.LDAP_GENERIC.getName(),
                    netbiosDomain,
                    dn);
        }
    }

    @Override
    public String toString() {
        return "LdapGenericProcess{" +
                "netbiosDomain='" + netbiosDomain + '\'' +
                ", dn='" + dn + '\'' +
                '}';
    }
}
