/*
 * Request for a page of directory users that carries only a cookie byte array and the type name;
 * create() sets LDAP_USER_PAGE.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class LdapUserPageProcess extends TypeProcess {

    /**
     * The array is kept and returned by reference, so a change to its contents by any holder is
     * seen by all. Null is allowed and is the builder default.
     */
    private final byte[] cookie;

    public LdapUserPageProcess(String sharepointType,
                               byte[] cookie) {
        super(sharepointType);
        this.cookie = cookie;
    }

    public byte[] getCookie() {
        return cookie;
    }

    public static class Builder extends BaseProcess.Builder {

        public byte[] cookie;

        @Override
        public LdapUserPageProcess create() {
            return new LdapUserPageProcess(
                    SharepointObjectType.LDAP_USER_PAGE.getName(),
                    cookie);
        }
    }

    @Override
    public String toString() {
        return "LdapUserPageProcess{" +
            "cookie='" + cookie + '\'' +
            '}';
    }
}
