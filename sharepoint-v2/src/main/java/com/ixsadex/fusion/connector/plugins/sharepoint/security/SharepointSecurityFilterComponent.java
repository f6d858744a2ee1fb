/*
 * Turns a search subject into a security filter each time it is asked, with no state kept between
 * calls. The principal is first reduced to a bare account name. That name is either used as is or
 * prefixed with a NetBIOS domain looked up over a fresh LDAP connection, which is opened and
 * closed within the same call.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.security;

import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.ldapcomponent.config.LDAPConfig;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.plugin.api.security.GraphJoinSecurityFilterBuilder;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.security.Subject;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointSecurityTrimmingConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a graph-join security filter on the access-control item of the subject's account, keyed the
 * way the access-control fetcher keys users: "DOMAIN\sam" with LDAP (the NetBIOS domain read from the
 * directory), the bare account name without. Any failure denies everything.
 */
public class SharepointSecurityFilterComponent implements SecurityFilterComponent {

  private static final Logger logger = LoggerFactory.getLogger(SharepointSecurityFilterComponent.class);

  /**
   * Read from the config once, in the constructor.
   */
  private final SharepointSecurityTrimmingConfig.Properties securityTrimmingProps;
  private final GraphJoinSecurityFilterBuilder builder;

  @Inject
  public SharepointSecurityFilterComponent(SharepointConfig config, GraphJoinSecurityFilterBuilder builder) {
    this.securityTrimmingProps = config.properties().securityTrimmingProperties();
    this.builder = builder;
  }

  @Override
  public SecurityFilter buildSecurityFilter(Subject subject) {
    try {
      String samAccountName = SharepointUtil.sharepointUserToSamAccountName(subject.getPrincipal());
      LDAPConfig.Properties ldapProps = securityTrimmingProps.activeDirectoryLdapSettings();
      // With trimming disabled this still returns an access-control filter on the bare name, not
      // an allow-all filter.
      if (!securityTrimmingProps.enableSecurityTrimming() || StringUtils.isBlank(ldapProps.ldapHost())) {
        return builder.withAccessControl(samAccountName).build();
      }
      LdapComponent ldapComponent = new UnboundidLdapComponent(securityTrimmingProps, new UnboundLDAPConnectionProvider(securityTrimmingProps));
      try {
        ldapComponent.open();
        String netbiosDomain = ldapComponent.getNetbiosDomainFromDomainDn(ldapProps.baseDn());
        return builder.withAccessControl(SharepointUtil.formatSamAccountNameId(netbiosDomain, samAccountName)).build();
      } finally {
        // Closing in finally releases the connection whether the lookup succeeds or throws.
        ldapComponent.close();
      }
    } catch (Exception e) {
      // Any exception, including a failure while parsing the principal, is logged and answered
      // with a filter that denies every document.
      logger.error("Error while building the security filter of [{}]", subject.getPrincipal(), e);
      return builder.denyAll();
    }
  }
}
