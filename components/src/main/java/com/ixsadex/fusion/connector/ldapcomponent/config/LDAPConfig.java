/*
 * Defines the directory connection settings as a schema model. There is one required nested
 * Properties group of 22 accessors. Each accessor carries a title, a description and an order from
 * 1 to 22, with no gaps. Some accessors also carry a default value, an encryption flag or a set of
 * allowed values.
 */
package com.ixsadex.fusion.connector.ldapcomponent.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface LDAPConfig extends Model {

  /**
   * Because required=true is set on this whole group, none of the properties inside it sets a
   * required flag of its own.
   */
  @Property(title = "Active Directory / LDAP Settings", required=true)
  Properties activeDirectoryLdapSettings();

  interface Properties extends Model {

    @Property(title = "LDAP Host",
        description = "The LDAP host of the LDAP/AD server where user information is stored.",
        order = 1)
    String ldapHost();

    /**
     * Defaults to false, and base64SSLCertificate is described as applying only when it is true.
     */
    @Property(title = "Use SSL",
        description = "Whether or not to use LDAPS secure protocol.",
        order = 2)
    @BooleanSchema(defaultValue = false)
    boolean useLdaps();

    /**
     * Defaults to 389, the standard LDAP port. Global catalog traffic goes to globalCatalogPort
     * instead, which defaults to 3268.
     */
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

    /**
     * The only setting marked encrypted = true in its StringSchema.
     */
    @Property(title = "LDAP password",
        description = "Password of the User Principal.",
        order = 5)
    @StringSchema(encrypted = true)
    String password();

    /**
     * Returns a boxed Integer, unlike ldapPort, so unboxing a null value throws
     * NullPointerException. The default of 5000 ms is five seconds.
     */
    @Property(title = "Read timeout",
        description = "The read timeout in milliseconds for an LDAP operation.",
        order = 6)
    @NumberSchema(defaultValue = 5000)
    Integer readTimeout();

    /**
     * Defaults to 3000 ms, which is shorter than the 5000 ms read timeout.
     */
    @Property(title = "Connect timeout",
        description = "If the LDAP provider cannot establish a connection within this timeout period in milliseconds, " +
            "it aborts the connection attempt.",
        order = 7)
    @NumberSchema(defaultValue = 3000)
    Integer connectTimeout();

    /**
     * By default the pool opens 1 connection, and connectionPoolMax caps it at 10.
     */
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

    @Property(title = "SSL Certificate",
        description = "For use with LDAP with SSL only, this is the Base 64 encoded SSL server certificate that will be "
            + "used to securely communicate with the LDAP server.",
        order = 10)
    String base64SSLCertificate();

    @Property(title = "Base DN",
        description = "The base Distinguished Name (DN) in LDAP directory.",
        order = 11)
    String baseDn();

    /**
     * Has no default. According to its description, leaving it empty makes user queries use
     * baseDn.
     */
    @Property(title = "User base DN",
        description = "Optional - Distinguished name (DN) in LDAP directory where user objects reside, such as " +
            "CN=Users,DC=example,DC=com. If you do not specify this, the \"Base DN\" " +
            "will be used when querying for users.",
        order = 12)
    String userBaseDn();

    /**
     * The default filter requires two things: objectclass=user and a sAMAccountName with any
     * value, since =* is a presence test.
     */
    @Property(title = "User filter",
        description = "LDAP filter used when querying to listing all user objects.",
        order = 13)
    @StringSchema(defaultValue = "(&(objectclass=user)(sAMAccountName=*))")
    String userFilter();

    @Property(title = "Group base DN",
        description = "Optional - Distinguished name (DN) in LDAP directory where group objects reside, such as " +
            "CN=Users,DC=example,DC=com. If you do not specify this, the \"Base DN\" " +
            "will be used when querying for groups.",
        order = 14)
    String groupBaseDn();

    /**
     * The default wraps a single term in (&...), so it matches any entry of objectclass group.
     */
    @Property(title = "Group filter",
        description = "LDAP filter used when listing all group objects.",
        order = 15)
    @StringSchema(defaultValue = "(&(objectclass=group))")
    String groupFilter();

    /**
     * Hidden and described as no longer used. allowedValues limits it to three strings, and the
     * default is TOKEN_GROUPS.
     */
    @Property(title = "Read Group Type (deprecated)",
        description = "No longer used.",
        order = 16,
        hints = "hidden")
    @StringSchema(defaultValue = "TOKEN_GROUPS", allowedValues = {"TOKEN_GROUPS", "IN_CHAIN", "RECURSIVE"})
    String ldapReadGroupType();

    /**
     * Defaults to true. adNetbiosDomain, useGlobalCatalog and globalCatalogPort are each described
     * as applying only when it is true.
     */
    @Property(title = "Is Active Directory",
        description = "True when we are connecting using LDAP to an Active Directory servers. False otherwise.",
        order = 17)
    @BooleanSchema(defaultValue = true)
    boolean activeDirectory();

    @Property(title = "AD Netbios Domain",
        description = "Applicable only when activeDirectory=true. Use this Active Directory netbios domain. " +
            "If not specified, the 'CN=Partitions,CN=Configuration,{dn}' will be used " +
            "to dynamically look up the netbios domain.",
        order = 18)
    String adNetbiosDomain();

    @Property(title = "Follow Referrals",
        description = "Whether or not to follow LDAP referrals when fetching ldap groups.",
        order = 19)
    @BooleanSchema
    boolean followReferrals();

    /**
     * Defaults to true, so users in child domains are searched through the catalog unless this is
     * switched off.
     */
    @Property(title = "Use Global Catalog",
        description = "Applicable only when activeDirectory=true. In the case of a multi-domain active directory forest, " +
            "user and group search queries should typically done through the global catalog so that users from " +
            "child domains are found in search results. If not selected, only the root domain will be queried " +
            "for users and groups.",
        order = 20)
    @BooleanSchema(defaultValue = true)
    boolean useGlobalCatalog();

    @Property(title = "Global Catalog Port",
        description = "Applicable only when activeDirectory=true. If global catalog querying is enabled, this is the port " +
            "that is used to connect to the Active Directory global catalog.",
        order = 21)
    @NumberSchema(defaultValue = 3268)
    int globalCatalogPort();

    /**
     * Each entry names an attribute to fetch beyond the core set. No default list is declared.
     */
    @Property(title = "Additional Attributes",
        description = "Additional attributes to fetch from LDAP besides the core properties.",
        order = 22)
    @ArraySchema
    List<String> additionalAttributes();
  }
}
