/*
 * Declares the connector's settings as a schema model. Each accessor is one field whose title,
 * help text, display order, default and allowed values come from its annotations. Everything sits
 * under one required group returned by activeDirectoryLdapSettings, so callers read values as
 * ldapConfig.activeDirectoryLdapSettings().x(). UnboundLDAPConnectionProvider reads the timeouts,
 * the referral flag, the SSL flag and the certificate from this group each time it builds a
 * connection.
 */
package com.ixsadex.fusion.connector.ldapcomponent.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface LDAPConfig extends Model {

  @Property(title = "Active Directory / LDAP Settings", required = true)
  Properties activeDirectoryLdapSettings();

  interface Properties extends Model {

    @Property(title = "LDAP Host",
        description = "The LDAP host of the LDAP/AD server where user information is stored.",
        order = 1)
    String ldapHost();

    /**
     * When true, the connection provider wraps the connection in an SSL socket factory; when
     * false, it opens a plain connection and never reads the certificate field.
     */
    @Property(title = "Use SSL",
        description = "Whether or not to use LDAPS secure protocol.",
        order = 2)
    @BooleanSchema(defaultValue = false)
    boolean useLdaps();

    @Property(title = "LDAP Port",
        description = "The LDAP server port to use (do not set this to the global catalog port!).",
        order = 3)
    @NumberSchema(defaultValue = 389)
    int ldapPort();

    @Property(title = "LDAP User Principal",
        description = "A User Principal with permissions to access the LDAP server. A User Principal can takes the format " +
            "\"user@domain\", \"domain\\user\" or a distinguished name to the user such as \"CN=user,DC=domain,DC=com\".",
        order = 4)
    String userPrincipal();

    @Property(title = "LDAP password",
        description = "Password of the User Principal.",
        order = 5)
    @StringSchema(encrypted = true)
    String password();

    /**
     * Passed to the connection options as the response timeout in milliseconds. Because it is a
     * boxed Integer, a null value would throw a NullPointerException when it is unboxed for that
     * call.
     */
    @Property(title = "Read timeout",
        description = "The read timeout in milliseconds for an LDAP operation.",
        order = 6)
    @NumberSchema(defaultValue = 5000)
    Integer readTimeout();

    /**
     * Boxed like readTimeout, so the same null rule applies when it is handed to
     * setConnectTimeoutMillis.
     */
    @Property(title = "Connect timeout",
        description = "If the LDAP provider cannot establish a connection within this timeout period in milliseconds, it aborts the connection attempt.",
        order = 7)
    @NumberSchema(defaultValue = 3000)
    Integer connectTimeout();

    @Property(title = "Connection pool initial connections",
        description = "Number of initial connections to open in the ldap connection pool.",
        order = 8)
    @NumberSchema(defaultValue = 1)
    Integer connectionPoolInitial();

    @Property(title = "Connection pool maximum",
        description = "Maximum number of ldap connections that can be opened in the ldap connection pool.",
        order = 9)
    @NumberSchema(defaultValue = 10)
    Integer connectionPoolMax();

    /**
     * The provider trims this text and feeds its bytes to an X.509 certificate factory in a loop
     * while bytes remain. Several concatenated certificates therefore each become a trust entry,
     * named cert 0, cert 1 and so on. A blank value falls back to the platform's default trust
     * managers.
     */
    @Property(title = "SSL Certificate",
        description = "For use with LDAP with SSL only, this is the Base 64 encoded SSL server certificate that will be used to securely communicate with the LDAP server.",
        order = 10)
    String base64SSLCertificate();

    @Property(title = "Base DN",
        description = "The base Distinguished Name (DN) in LDAP directory.",
        order = 11)
    String baseDn();

    @Property(title = "User base DN",
        description = "Optional - Distinguished name (DN) in LDAP directory where user objects reside, such as " +
            "CN=Users,DC=example,DC=com. If you do not specify this, the \"Base DN\" will be used when querying " +
            "for users.",
        order = 12)
    String userBaseDn();

    @Property(title = "User filter",
        description = "LDAP filter used when querying to listing all user objects.",
        order = 13)
    @StringSchema(defaultValue = "(&(objectclass=user)(sAMAccountName=*))")
    String userFilter();

    @Property(title = "Group base DN",
        description = "Optional - Distinguished name (DN) in LDAP directory where group objects reside, such as " +
            "CN=Users,DC=example,DC=com. If you do not specify this, the \"Base DN\" will be used when querying " +
            "for groups.",
        order = 14)
    String groupBaseDn();

    @Property(title = "Group filter",
        description = "LDAP filter used when listing all group objects.",
        order = 15)
    @StringSchema(defaultValue = "(&(objectclass=group))")
    String groupFilter();

    /**
     * The allowed values match the TOKEN_GROUPS, IN_CHAIN and RECURSIVE constants in LdapUtil, so
     * adding a mode means changing both lists together.
     */
    @Property(title = "Read Group Type",
        description = "Mode for reading groups from LDAP or AD. Acceptable values are TOKEN_GROUPS, RECURSIVE, or IN_CHAIN.",
        order = 16)
    @StringSchema(defaultValue = "TOKEN_GROUPS", allowedValues = {"TOKEN_GROUPS", "IN_CHAIN", "RECURSIVE"})
    String ldapReadGroupType();

    /**
     * Handed straight to LDAPConnectionOptions.setFollowReferrals; unlike the other boolean
     * settings, it declares no default value.
     */
    @Property(title = "Follow Referrals",
        description = "Whether or not to follow LDAP referrals when fetching ldap groups.",
        order = 17)
    @BooleanSchema
    boolean followReferrals();

    @Property(title = "Use Global Catalog",
        description = "In the case of a multi-domain active directory forest, user and group search queries should typically done through the global catalog so that users from child domains are found in search results. If not selected, only the root domain will be queried for users and groups.",
        order = 18)
    @BooleanSchema(defaultValue = true)
    boolean useGlobalCatalog();

    /**
     * Kept separate from ldapPort, whose help text warns against pointing that setting at the
     * global catalog port.
     */
    @Property(title = "Global Catalog Port",
        description = "If global catalog querying is enabled, this is the port that is used to connect to the Active Directory global catalog.",
        order = 19)
    @NumberSchema(defaultValue = 3268)
    int globalCatalogPort();
  }
}
