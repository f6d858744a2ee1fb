/*
 * Defines the configuration schema for SharePoint security trimming. Each setting has a key
 * constant with title and description constants, and some have default constants. An annotated
 * field exposes each setting under the schema name "f." plus its key. The settings cover the LDAP
 * or Active Directory connection, the security-filter caches and the sidecar ACL collection name.
 * Every field except the ACL collection name carries UI hints that mark it hidden.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class SharepointSecurityTrimmingProps {
  /**
   * Per-datasource filter cache toggle; its field defaults to "false", so caching is off unless
   * enabled.
   */
  public static final String SP_SECURITY_FILTER_CACHE = "security_filter_cache";
  public static final String SP_SECURITY_FILTER_CACHE_TITLE = "Enable security filter cache";
  public static final String SP_SECURITY_FILTER_CACHE_DESCRIPTION = "Cache of document access control rules.";

  /**
   * Read as seconds; the field default of 7200 seconds is two hours.
   */
  public static final String SP_CACHE_EXPIRATION_TIME = "cache_expiration_time";
  public static final String SP_CACHE_EXPIRATION_TIME_TITLE = "Security cache expiration time";
  public static final String SP_CACHE_EXPIRATION_TIME_DESCRIPTION = "Time in seconds before the security filter cache expires.";

  /**
   * Entry count limit; the field default is 1000 filters.
   */
  public static final String SP_CACHE_MAX_SIZE = "cache_max_size";
  public static final String SP_CACHE_MAX_SIZE_TITLE = "Security cache max size";
  public static final String SP_CACHE_MAX_SIZE_DESCRIPTION = "Maximum number of items to hold in the security filter cache.";

  /**
   * Has no default, so the host must be configured before LDAP lookups can connect.
   */
  public static final String SP_LDAP_HOST_PROP = "ldap_host";
  public static final String SP_LDAP_HOST_TITLE = "LDAP server host";
  public static final String SP_LDAP_HOST_DESCRIPTION = "Hostname of the LDAP or AD server where user information is stored.";

  /**
   * The field defaults to 389.
   */
  public static final String SP_LDAP_PORT_PROP = "ldap_port";
  public static final String SP_LDAP_PORT_TITLE = "LDAP server port";
  public static final String SP_LDAP_PORT_DESCRIPTION = "Port for the LDAP or AD server.";

  /**
   * Independent of the port setting, so turning SSL on leaves the port at 389 unless it is
   * changed.
   */
  public static final String SP_LDAP_USE_SSL = "ldap_use_ssl";
  public static final String SP_LDAP_USE_SSL_TITLE = "LDAP server use ssl";
  public static final String SP_LDAP_USE_SSL_DESCRIPTION = "Enable to use SSL when connecting to the LDAP or AD server.";

  public static final String SP_LDAP_SEARCH_BASE = "ldap_search_base";
  public static final String SP_LDAP_SEARCH_BASE_TITLE = "LDAP search base";
  public static final String SP_LDAP_SEARCH_BASE_DESCRIPTION = "Base DN to connect to for Active Directory.";

  /**
   * Optional; when empty, the search base applies to user searches.
   */
  public static final String SP_LDAP_USER_BASE = "ldap_user_base";
  public static final String SP_LDAP_USER_BASE_TITLE = "LDAP user base";
  public static final String SP_LDAP_USER_BASE_DESCRIPTION = "If you do not want to use the base DN for user group searches you can specify a specific base DN for user group searches here.";

  /**
   * Optional; when empty, the search base applies to group searches.
   */
  public static final String SP_LDAP_GROUP_BASE = "ldap_group_base";
  public static final String SP_LDAP_GROUP_BASE_TITLE = "LDAP group base";
  public static final String SP_LDAP_GROUP_BASE_DESCRIPTION = "If you do not want to use the base DN for group group searches you can specify a specific base DN for group group searches here.";

  /**
   * The field defaults to "TOKEN_GROUPS".
   */
  public static final String SP_LDAP_READ_GROUPS_TYPE = "ldap_read_groups_type";
  public static final String SP_LDAP_READ_GROUPS_TYPE_TITLE = "LDAP read groups type";
  public static final String SP_LDAP_READ_GROUPS_TYPE_DESCRIPTION = "Mode for reading groups from LDAP or AD.";


  /**
   * Defaults are strings because the annotation's defaultValue is a string, even when the field is
   * Boolean.
   */
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING = "enable_sharepoint_security_trimming";
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING_DEFAULT = "true";
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING_TITLE = "Enable security trimming";
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING_DESCRIPTION = "Enable indexing and query-time security-trimming of Sharepoint users/groups (i.e. in addition to users/groups in Active Directory)";

  /**
   * Unlike the per-datasource cache, this one is shared across datasources; off by default.
   */
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE = "global_security_filter_cache";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE_DEFAULT = "false";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE_TITLE = "Enable global security-filter cache";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE_DESCRIPTION = "Enable shared cacheing of access-control filters across datasources.";

  /**
   * The field defaults to "true", so referrals are followed.
   */
  public static final String SP_LDAP_FOLLOW_REFERRALS = "ldap_follow_referrals";
  public static final String SP_LDAP_FOLLOW_REFERRALS_DEFAULT = "true";
  public static final String SP_LDAP_FOLLOW_REFERRALS_TITLE = "LDAP referral";
  public static final String SP_LDAP_FOLLOW_REFERRALS_DESCRIPTION = "Indicates whether or not to follow LDAP referrals. Select this checkbox to \"follow\" referrals and un-select it to \"ignore\" referrals.";

  /**
   * With the prefix, the schema name is "f.user_group_cache_collection_name", the key that
   * SharePointConnector and SharepointSecurityFilter read from the "enable_security_trimming" map.
   */
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME = "user_group_cache_collection_name";
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME_TITLE = "ACL Collection Name";
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME_DESCRIPTION = "The name of the sidecar ACLs collection used in security trimming.";
  /**
   * The same "acl" fallback is hard-coded in SharePointConnector and SharepointSecurityFilter, so
   * a change here should be matched there.
   */
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME_DEFAULT = "acl";
  /**
   * Hidden, yet it defaults to true, so trimming is on unless a value is supplied.
   */
  @Annotations.SchemaProperty(name = "f." + SP_ENABLE_SP_SECURITY_TRIMMING,
      title = SP_ENABLE_SP_SECURITY_TRIMMING_TITLE,
      description = SP_ENABLE_SP_SECURITY_TRIMMING_DESCRIPTION,
      defaultValue = SP_ENABLE_SP_SECURITY_TRIMMING_DEFAULT,
      hints = "hidden")
  private Boolean enableSecurityTrimming;

  /**
   * The "advanced" and "hidden" hints apply to this and each later field except the collection
   * name.
   */
  @Annotations.SchemaProperty(name = "f." + SP_SECURITY_FILTER_CACHE,
      title = SP_SECURITY_FILTER_CACHE_TITLE,
      description = SP_SECURITY_FILTER_CACHE_DESCRIPTION,
      defaultValue = "false",
      hints = {"advanced", "hidden"}
  )
  private Boolean securityFilterCache;

  /**
   * Long, so the seconds value is not limited to the int range.
   */
  @Annotations.SchemaProperty(name = "f." + SP_CACHE_EXPIRATION_TIME,
      title = SP_CACHE_EXPIRATION_TIME_TITLE,
      description = SP_CACHE_EXPIRATION_TIME_DESCRIPTION,
      defaultValue = "7200",
      hints = { "advanced", "hidden" }
  )
  private Long cacheExpirationTime;

  @Annotations.SchemaProperty(name = "f." + SP_CACHE_MAX_SIZE,
      title = SP_CACHE_MAX_SIZE_TITLE,
      description = SP_CACHE_MAX_SIZE_DESCRIPTION,
      defaultValue = "1000",
      hints = { "advanced", "hidden" }
  )
  private Long cacheMaxSize;

  @Annotations.SchemaProperty(name = "f." + SP_LDAP_HOST_PROP,
      title = SP_LDAP_HOST_TITLE,
      description = SP_LDAP_HOST_DESCRIPTION,
      hints = { "advanced", "hidden" }
  )
  private String ldapHost;

  /**
   * Integer port; the default "389" is parsed from the annotation string.
   */
  @Annotations.SchemaProperty(name = "f." + SP_LDAP_PORT_PROP,
      title = SP_LDAP_PORT_TITLE,
      description = SP_LDAP_PORT_DESCRIPTION,
      defaultValue = "389",
      hints = { "advanced", "hidden" }
  )
  private Integer ldapPort;

  @Annotations.SchemaProperty(name = "f." + SP_LDAP_USE_SSL,
      title = SP_LDAP_USE_SSL_TITLE,
      description = SP_LDAP_USE_SSL_DESCRIPTION,
      defaultValue = "false",
      hints = { "advanced", "hidden" }
  )
  private Boolean ldapUseSsl;

  @Annotations.SchemaProperty(name = "f." + SP_LDAP_SEARCH_BASE,
      title = SP_LDAP_SEARCH_BASE_TITLE,
      description = SP_LDAP_SEARCH_BASE_DESCRIPTION,
      hints = { "advanced", "hidden" }
  )
  private String ldapSearchBase;

  @Annotations.SchemaProperty(name = "f." + SP_LDAP_USER_BASE,
      title = SP_LDAP_USER_BASE_TITLE,
      description = SP_LDAP_USER_BASE_DESCRIPTION,
      hints = { "advanced", "hidden" }
  )
  private String ldapUserBase;

  @Annotations.SchemaProperty(name = "f." + SP_LDAP_GROUP_BASE,
      title = SP_LDAP_GROUP_BASE_TITLE,
      description = SP_LDAP_GROUP_BASE_DESCRIPTION,
      hints = { "advanced", "hidden" }
  )
  private String ldapGroupBase;

  @Annotations.SchemaProperty(name = "f." + SP_LDAP_READ_GROUPS_TYPE,
      title = SP_LDAP_READ_GROUPS_TYPE_TITLE,
      description = SP_LDAP_READ_GROUPS_TYPE_DESCRIPTION,
      defaultValue = "TOKEN_GROUPS",
      hints = { "advanced", "hidden" }
  )
  private String ldapReadGroupsType;

  /**
   * The field name says trimming, but the setting controls the global filter cache.
   */
  @Annotations.SchemaProperty(name = "f." + SP_GLOBAL_SECURITY_FILTER_CACHE,
      title = SP_GLOBAL_SECURITY_FILTER_CACHE_TITLE,
      description = SP_GLOBAL_SECURITY_FILTER_CACHE_DESCRIPTION,
      defaultValue = SP_GLOBAL_SECURITY_FILTER_CACHE_DEFAULT,
      hints = { "advanced", "hidden" }
  )
  private Boolean enableGlobalSecurityFilterTrimming;

  @Annotations.SchemaProperty(name = "f." + SP_LDAP_FOLLOW_REFERRALS,
      title = SP_LDAP_FOLLOW_REFERRALS_TITLE,
      description = SP_LDAP_FOLLOW_REFERRALS_DESCRIPTION,
      defaultValue = SP_LDAP_FOLLOW_REFERRALS_DEFAULT,
      hints = {"advanced", "hidden"}
  )
  private Boolean ldapFollowReferrals;

  /**
   * The only field with no hints and with a StringProperty annotation, so it is the one setting
   * here that is visible by default.
   */
  @Annotations.SchemaProperty(name = "f." + SP_USER_GROUP_CACHE_COLLECTION_NAME,
      title = SP_USER_GROUP_CACHE_COLLECTION_NAME_TITLE,
      description = SP_USER_GROUP_CACHE_COLLECTION_NAME_DESCRIPTION,
      defaultValue = SP_USER_GROUP_CACHE_COLLECTION_NAME_DEFAULT)
  @Annotations.StringProperty
  private String userGroupCollectionName;
}
