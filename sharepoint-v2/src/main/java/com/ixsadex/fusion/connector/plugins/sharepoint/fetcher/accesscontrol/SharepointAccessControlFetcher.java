/*
 * Routes each access-control fetch input to one process method of SharepointAccessControlCrawl,
 * chosen by the SharePoint object type resolved from the input's metadata. The constructor gives
 * the parent a supplier that builds an UnboundID LDAP component from the security-trimming
 * properties, which the LDAP cases can draw on. Inputs without an id, and types with no case, do
 * no processing. Every path ends by returning ctx.newResult(), and the process methods' work is
 * carried through ctx.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.accesscontrol;

import com.google.gson.Gson;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.SharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "access-control" fetcher: runs the candidates the content fetcher targets at this phase (site
 * collections, sites, lists, items, users, groups, role definitions) and the LDAP pages they lead to
 * through {@link SharepointAccessControlCrawl}. The first input, without id, has nothing to do.
 */
public class SharepointAccessControlFetcher extends SharepointAccessControlCrawl {

  private static final Logger logger = LoggerFactory.getLogger(SharepointAccessControlFetcher.class);

  @Inject
  public SharepointAccessControlFetcher(final SharepointClientFactory clientFactory,
                                        final SharepointConfig config,
                                        final Provider<Gson> gsonProvider,
                                        final Validator<SharepointObject, FetchInputValidationResult> validator) {
    // The LDAP component is passed as a lambda, so nothing is built until the parent calls the
    // supplier. Each call creates a new component and connection provider from the same
    // security-trimming properties.
    super(clientFactory, config, gsonProvider, validator,
          () -> new UnboundidLdapComponent(config.properties().securityTrimmingProperties(),
                                          new UnboundLDAPConnectionProvider(config.properties().securityTrimmingProperties())));
  }

  @Override
  public FetchResult fetch(final FetchContext ctx) {
    final FetchInput input = ctx.getFetchInput();
    // An input without an id returns at once, without resolving a type or calling SharePoint or
    // LDAP.
    if (!input.hasId()) {
      return ctx.newResult();
    }
    final SharepointObjectType type = SharepointClient.resolveType(input.getMetadata());
    // Each case calls one process method and breaks. A SharepointObjectType value with no case
    // here falls to default and is skipped.
    switch (type) {
      case SITE_COLLECTION:
        processSiteCollection(ctx, input);
        break;

      case SITE:
        processSite(ctx, input);
        break;

      case LIST:
        processList(ctx, input);
        break;

      case LIST_ITEM:
        processListItem(ctx, input);
        break;

      case USER_PAGE:
        processUserPage(ctx, input);
        break;

      case GROUP_PAGE:
        processGroupPage(ctx, input);
        break;

      case USER:
        processUser(ctx, input);
        break;

      case GROUP:
        processGroup(ctx, input);
        break;

      case ROLE_DEFINITION_PROCESS:
        processRoleDefinition(ctx, input);
        break;

      case LDAP_USER_PAGE:
        processLdapUserPage(ctx, input);
        break;

      case LDAP_GROUP_PAGE:
        processLdapGroupPage(ctx, input);
        break;

      case LDAP_USER:
        processLdapUser(ctx, input);
        break;

      case LDAP_GROUP:
        processLdapGroup(ctx, input);
        break;

      case LDAP_GROUP_CHILDREN:
        processLdapGroupChildren(ctx, input);
        break;

      case LDAP_GENERIC:
        processLdapGeneric(ctx, input);
        break;

      default:
        // An unhandled type is only logged. The input still ends with the same ctx.newResult() as
        // a handled one, not with an error.
        logger.warn("Not recognized type [{}], skipping [{}]", type, input.getId());
        break;
    }
    return ctx.newResult();
  }
}
