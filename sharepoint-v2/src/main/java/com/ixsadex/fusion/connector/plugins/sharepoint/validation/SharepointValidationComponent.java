/*
 * Validates the SharePoint connector configuration in two stages: static checks first, then live
 * checks only when the validation context is a run. The static checks require an NTLM user, a
 * SharePoint Online account or an app client id, and they require server-relative site collections
 * for web applications that don't fetch their site collections. The live checks build a client
 * from the factory and collect the site collections of every web application. They then refresh
 * the form digest of each site collection and, when LDAP is enabled, open and close the LDAP
 * component. Each stage returns at its first failure with a single ValidationError, so later
 * checks don't run.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.validation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.ldapcomponent.config.LDAPConfig;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.SharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointSecurityTrimmingConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointValidationComponent implements ValidationComponent
{

  private static final Logger logger = LoggerFactory.getLogger(SharepointValidationComponent.class);

  private final SharepointConfig config;

  private final SharepointConfig.Properties properties;

  private final SharepointSecurityTrimmingConfig.Properties securityTrimming;

  private final SharepointClientFactory clientFactory;

  /**
   * True only when an LDAP host is set to a non-blank value and security trimming is enabled. It
   * is fixed at construction.
   */
  private final boolean ldapEnabled;

  /**
   * Stays null when ldapEnabled is false, and is used only behind that flag.
   */
  private LdapComponent ldapComponent;

  @Inject
  public SharepointValidationComponent(final SharepointConfig config,
    final SharepointClientFactory clientFactory) {
    // The supplier delays building the LDAP component, so it is created only when LDAP is enabled.
    // Both the component and its connection provider take the security-trimming properties.
    this(config, clientFactory, () -> new UnboundidLdapComponent(config.properties().securityTrimmingProperties(),
        new UnboundLDAPConnectionProvider(config.properties().securityTrimmingProperties())));
  }

  @VisibleForTesting
  public SharepointValidationComponent(final SharepointConfig config,
    final SharepointClientFactory clientFactory,
    final Supplier<LdapComponent> ldapComponent) {

    this.config = config;
    this.properties = config.properties();
    this.clientFactory = clientFactory;
    this.securityTrimming = this.properties.securityTrimmingProperties();
    this.ldapEnabled = StringUtils
        .isNotBlank(this.securityTrimming.activeDirectoryLdapSettings().ldapHost()) && this.securityTrimming
        .enableSecurityTrimming();
    if (ldapEnabled) {
      // get() is called once here, and the same component is opened and closed on every run
      // validation.
      this.ldapComponent = ldapComponent.get();
    }
  }

  /*
   * Checks that NTLM or SharePoint Online credentials are given and that site collections are
   * server relative. On a run, also checks the SharePoint connection, the found site collections
   * and, when security trimming with LDAP is enabled, the LDAP connection.
   */
  @Override
  public ConnectorConfigValidationResult validateConfig(
    ValidationContext validationContext) {
    final ConnectorConfigValidationResult.Builder builder = ConnectorConfigValidationResult
        .builder(config);

    Predicate<SharepointOnlineAuthConfig.Properties> spoPredicate = p -> Strings
        .isNullOrEmpty(p.account()) && Strings.isNullOrEmpty(p.appAuthClientId());
    // If fields are null and no spo fields are filled: fails
    if (Strings.isNullOrEmpty(this.properties.ntlmProperties().user()) && spoPredicate
        .test(this.properties.sharepointOnlineAuthProperties())) {
      return builder.withErrors(new ValidationError(null, null,
          "You must specify either NTLM credentials, SharePoint Online credentials or SPO App-Only authentication"))
          .build();

    }

    Predicate<WebApplicationConfig> predicateWebAppConfig = wa -> wa
        .siteCollections().stream()
        .anyMatch(sc -> !StringUtils.startsWith(sc, "/"));

    // Only web applications with fetchSiteCollections false are checked. For example, ["/sites/a",
    // "sites/b"] fails on "sites/b". A null entry also fails, because StringUtils.startsWith(null,
    // "/") is false.
    if (this.properties.webApplications().stream().filter(w -> !w.fetchSiteCollections())
        .anyMatch(predicateWebAppConfig)) {
      return builder.withErrors(new ValidationError(null, null,
          "Site collections must be server relative urls, such as /sites/mysitecollection"))
          .build();
    }

    // These URLs become the value of each error reported on the webApplications field.
    final List<String> webApps =
        this.properties.webApplications().stream().map(w -> w.webApplicationUrl())
            .collect(Collectors.toList());

    if (validationContext.isRun()) {

      SharepointClient sharepointClient;
      
      try {

        // Any Throwable from the factory, including an Error, is logged and turned into a
        // validation error that carries its message.
        sharepointClient = this.clientFactory.get();
        
      } catch (Throwable t) {
        
          logger.error("Validation error", t);
        
        return builder
            .withErrors(new ValidationError("webApplications", webApps, t.getMessage()))
            .build();
        
      }

      try {

        // Collecting into a set merges site collections that appear under more than one web
        // application.
        Set<String> validSiteCollections =
            this.properties.webApplications().stream()
                .map(w -> sharepointClient.getSiteCollections(w)).flatMap(s -> s.stream())
                .collect(Collectors.toSet());

        if (validSiteCollections.size() == 0) {

          return builder
              .withErrors(new ValidationError("webApplications", webApps,
                  "No site collections were found, if [fetchSiteCollections] is enabled, check the credentials"))
              .build();

        } else {
          
          // The stream is lazy, so anyMatch stops requesting digests at the first site collection
          // that returns an empty Optional. The order follows the set's iteration order, which
          // toSet does not fix.
          boolean invalidCredentials = validSiteCollections.stream()
              .map(s -> sharepointClient.getUpdatedFormDigestInformation(s))
              .anyMatch(o -> !o.isPresent());
          
          if (invalidCredentials) {
            
            // The message lists every found site collection, not only the one whose digest failed.
            return builder
                .withErrors(new ValidationError(null, null,
                    String.format("Invalid credentials after validating site collections [%s]",
                        validSiteCollections.stream().collect(Collectors.joining(", ")))))
                .build();            
            
          }
        }

      } catch (Throwable t) {
        
        // Catches failures thrown by getSiteCollections or by the form digest calls.
        logger.error("Validation error", t);
        
        return builder
            .withErrors(new ValidationError("webApplications", webApps,
                t.getMessage()))
            .build();
      }

      if (this.ldapEnabled) {
        final LDAPConfig.Properties ldapProps = this.securityTrimming.activeDirectoryLdapSettings();
        try {
          ldapComponent.open();
        } catch (Exception e) {
          logger.error("LDAP validation error", e);
          // The reported port is the global catalog port when useGlobalCatalog is set, otherwise
          // ldapPort.
          return builder.withErrors(new ValidationError(
                  "securityTrimming.activeDirectoryLdapSettings",
                  String.format(
                      "Base DN: %s, LDAP Host: %s, LDAP Port: %d, LDAP user: %s",
                      ldapProps.baseDn(), ldapProps.ldapHost(),
                      ldapProps.useGlobalCatalog() ? ldapProps.globalCatalogPort() : ldapProps
                          .ldapPort(), ldapProps.userPrincipal()),
                  "Error while validating LDAP configuration")).build();
        } finally {
          try {
            // Runs whether open succeeded or failed. A failure to close is only printed and
            // doesn't change the result.
            ldapComponent.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      // Reached only when every live check has passed.
      return builder.build();
    } else {

      // Outside a run, only the static checks above apply.
      return builder.build();
    
    }
  }
}
