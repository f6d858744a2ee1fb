/*
 * Declares the security trimming settings for the SharePoint connector, whose properties combine
 * the generic trimming fields with the LDAP connection fields.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.ldapcomponent.config.LDAPConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SecurityTrimmingProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface SharepointSecurityTrimmingConfig extends SecurityTrimmingProperties {
    @SchemaAnnotations.Property(required = true)
    @Override
    Properties securityTrimmingProperties();

    /**
     * Adds no members of its own, so one object carries both inherited sets of properties.
     */
    interface Properties extends SecurityTrimmingProperties.Properties, LDAPConfig {
    }
}
