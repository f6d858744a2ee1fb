/*
 * Variant of LdapUserPageProcess that carries the same cookie byte array. Its builder sets the
 * LDAP_GROUP_PAGE type name, so the two classes differ only in type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class LdapGroupPageProcess extends LdapUserPageProcess {

    public LdapGroupPageProcess(String sharepointType,
                                byte[] cookie) {
        super(sharepointType, cookie);
    }

    public static class Builder extends LdapUserPageProcess.Builder {

        @Override
        public LdapGroupPageProcess create() {
            return new LdapGroupPageProcess(
                    SharepointObjectType.LDAP_GROUP_PAGE.getName(),
                    cookie);
        }
    }
}
