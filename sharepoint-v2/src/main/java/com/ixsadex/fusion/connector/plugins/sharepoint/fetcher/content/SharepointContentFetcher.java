/*
 * Drives the SharePoint content crawl one fetch call at a time. A call with no input id seeds the
 * crawl with one candidate per configured web application. Any other call reads the object type
 * from the input's metadata and hands the input to the matching process method inherited from
 * SharepointContentCrawl, which emits further candidates through the same context. Every path
 * returns an empty result from ctx.newResult(), so all output goes through emitted candidates. The
 * injected constructor builds the LDAP component supplier from the security trimming properties,
 * while the second constructor lets tests pass any supplier.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.content;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.SharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.WebAppProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharepoint Fetcher
 * <p>
 * Main point of the fetcher is to fetch Sharepoint Objects and Security ACLs(Access Control List).
 * </p>
 */
public class SharepointContentFetcher extends SharepointContentCrawl {

  private static final Logger logger = LoggerFactory.getLogger(SharepointContentFetcher.class);

  /**
   * The supplier lambda captures config and builds a new UnboundidLdapComponent and connection
   * provider on each get() call, both reading the same securityTrimmingProperties; nothing is
   * built until the superclass asks for one.
   */
  @Inject
  public SharepointContentFetcher(
          final SharepointClientFactory clientFactory,
          final SharepointConfig config,
          final Provider<Gson> gsonProvider,
          final Validator<SharepointObject, FetchInputValidationResult> validator) {
    this(clientFactory, config, gsonProvider, validator,
         () -> new UnboundidLdapComponent(config.properties().securityTrimmingProperties(),
                                         new UnboundLDAPConnectionProvider(config.properties().securityTrimmingProperties())));
  }

  /**
   * Takes the LDAP component supplier as an argument so a test can substitute a stub without a
   * directory server.
   */
  @VisibleForTesting
  public SharepointContentFetcher(final SharepointClientFactory clientFactory,
                                  final SharepointConfig config,
                                  final Provider<Gson> gsonProvider,
                                  final Validator<SharepointObject, FetchInputValidationResult> validator,
                                  final Supplier<LdapComponent> ldapComponentSupplier) {
    super(clientFactory, config, gsonProvider, validator, ldapComponentSupplier);
  }

  @Override
  public FetchResult fetch(final ContentFetcher.FetchContext ctx) {
    // determine what to fetch
    final FetchInput input = ctx.getFetchInput();
    // An input without an id marks the first call of a crawl, before any candidate carries its own
    // metadata.
    if (!input.hasId()) {
      // initial seeds, process each of the Web Applications
      properties.webApplications().forEach(
          webApp ->
          {
            // create a WebAppProcess model.
            final WebAppProcess webAppProcessMetadata = new WebAppProcess.Builder() {{
              webApplicationUrl = webApp.webApplicationUrl();
            }}.create();
            // The web application URL serves as the candidate id, and the WebAppProcess metadata
            // is what a later fetch call reads back to pick the next step for that candidate.
            ctx.newCandidate(webApp.webApplicationUrl())
              .withMetadata(toMetadata(webAppProcessMetadata))
              // always re-process
              .withTransient(true)
              .emit();
          });
      // nothing special to return
      return ctx.newResult();
    }
    // Dispatch depends only on metadata, so each candidate emitted by a process method must carry
    // metadata that resolveType can map to one of the cases below.
    final SharepointObjectType type = SharepointClient.resolveType(input.getMetadata());
    // Switching on an enum throws NullPointerException if resolveType returns null, before any
    // case or the default runs.
    switch (type) {
      case WEB_APP:
        processWebApplication(ctx, input);
        break;

      case SITE_COLLECTION:
        processSiteCollection(ctx, input);
        break;

      case SITE:
        processSite(ctx, input);
        break;

      case LIST:
        processList(ctx, input);
        break;

      case LIST_PAGE:
        processListPage(ctx, input);
        break;

      case LIST_ITEM:
        processListItem(ctx, input);
        break;

      case LIST_ITEM_PAGE:
        processListItemPage(ctx, input);
        break;

      case GENERIC_RE_INDEX:
        processGenericReIndex(ctx, input);
        break;

      case ATTACHMENT:
        processAttachment(ctx, input);
        break;

      case CHECKPOINT:
        processCheckpoint(ctx, input);
        break;

      case CHECKPOINT_PAGE:
        processCheckpointPage(ctx, input);
        break;

      case ROLE_ASSIGNMENT_RE_INDEX:
        processRoleAssignmentReIndex(ctx, input);
        break;

      case ROLE_DEFINITION_RE_INDEX:
        processRoleDefinitionReIndex(ctx, input);
        break;

      // Reached for enum constants with no case here; the input is logged and skipped with an
      // empty result instead of failing the crawl.
      default:
        logger.warn("Not recognized type [{}], skipping [{}]", type, input.getId());
        return ctx.newResult();
    }
    return ctx.newResult();
  }
}
