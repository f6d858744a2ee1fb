/*
 * Lists site collections for a crawl page and emits a crawl candidate for each one whose path
 * passes the regex filter. The listing uses the search API when OAuth is active and otherwise the
 * SharePoint Online client. Afterwards it emits a SiteCollectionsCheckpointInput holding the
 * complete, unfiltered set. That is the same input type SiteCollectionsCheckpointProcessor
 * consumes and diffs new listings against. A client failure produces an error and neither
 * candidates nor checkpoint.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SiteCollectionsOAuthClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SiteCollectionsSPOnlineClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SiteCollectionsCheckpointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SiteCollectionsPageInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SiteCollectionsProcessor extends Processor<SiteCollectionsPageInput> {

  private final RegexConfigFilterer filterer;
  private final SiteCollectionsOAuthClient oAuthClient;
  private final SiteCollectionsSPOnlineClient spOnlineClient;
  private final AuthChecker authChecker;

  @Inject
  public SiteCollectionsProcessor(SiteCollectionsOAuthClient oAuthClient,
                                  SiteCollectionsSPOnlineClient spOnlineClient,
                                  AuthChecker authChecker,
                                  RegexConfigFilterer filterer) {
    this.filterer = filterer;
    this.oAuthClient = oAuthClient;
    this.spOnlineClient = spOnlineClient;
    this.authChecker = authChecker;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, SiteCollectionsPageInput input) {
    try {
      // If listing throws, control jumps straight to the catch, so nothing is emitted except the
      // error.
      Set<String> siteCollections = getSiteCollections(input);
      // The filter result goes into a separate set so the original, unfiltered set is still
      // available for the checkpoint.
      Set<String> filtered = siteCollections.stream()
          .filter(siteCollection -> filterer.isIncluded(SharePointURIs.getPath(siteCollection)))
          .collect(Collectors.toSet());
      filtered.forEach(siteCollection -> emitSiteCollectionCandidate(ctx, input, siteCollection));
      // The checkpoint uses the unfiltered set, so excluded collections are recorded as known,
      // just as in the checkpoint processor.
      emitCheckpoint(ctx, input, siteCollections);
    } catch (SharePointClientException e) {
      log.error("Problem while listing site collections, input={}", input, e);
      ctx.emitError(input, e.getMessage());
    }
    return ctx.newResult();
  }

  private Set<String> getSiteCollections(SiteCollectionsPageInput input) throws SharePointClientException {
    // The choice depends only on the auth mode. The non-OAuth branch takes no web application
    // argument.
    if (authChecker.isOAuth()) {
      return oAuthClient.getSiteCollectionsUsingSearchApi(input.webApplication());
    }
    return spOnlineClient.getSiteCollections();
  }

  private void emitSiteCollectionCandidate(TypedEmitter ctx,
                                           SiteCollectionsPageInput input,
                                           String siteCollection){
    // Unlike the checkpoint processor, this candidate does not override webApplication with the
    // site collection's root URL. It only sets the path and the same-host flag.
    SiteCollectionCrawlInput candidate = SiteCollectionCrawlInput.builder(input)
        .onSameHost(SharePointURIs.sameHost(input.webApplication(), siteCollection))
        .siteCollectionPath(SharePointURIs.getPath(siteCollection))
        .build();
    log.debug("Emitting candidate={} from site-collection={}", candidate, siteCollection);
    ctx.emitCandidate(candidate::toCandidate);
  }

  private void emitCheckpoint(TypedEmitter ctx,
                              SiteCollectionsPageInput input,
                              Set<String> siteCollections) {
    SiteCollectionsCheckpointInput checkpoint = SiteCollectionsCheckpointInput.builder(input)
        .siteCollections(siteCollections)
        .build();
    ctx.emitCheckpoint(checkpoint::toCheckpoint);
  }
}
