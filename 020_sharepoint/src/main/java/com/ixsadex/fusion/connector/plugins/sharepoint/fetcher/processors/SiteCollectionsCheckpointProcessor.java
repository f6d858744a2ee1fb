/*
 * Lists a web application's site collections through the search API and compares them with the set
 * held in the incoming checkpoint. A crawl candidate is emitted only for a site collection that is
 * new since that checkpoint and whose path passes the regex filter. After that, a fresh checkpoint
 * carrying the full current set is emitted. The listing runs before InnerProcessor is built, so a
 * client failure emits an error and no new checkpoint.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors;

import com.google.common.collect.Sets;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SiteCollectionsOAuthClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.SiteCollectionsCheckpointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.Set;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SiteCollectionsCheckpointProcessor extends Processor<SiteCollectionsCheckpointInput> {

  private final SiteCollectionsOAuthClient siteCollectionsOAuthClient;
  private final RegexConfigFilterer filterer;

  @Inject
  public SiteCollectionsCheckpointProcessor(
      SiteCollectionsOAuthClient siteCollectionsOAuthClient,
      RegexConfigFilterer filterer
  ) {
    this.siteCollectionsOAuthClient = siteCollectionsOAuthClient;
    this.filterer = filterer;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, SiteCollectionsCheckpointInput input) {
    log.trace("Processing input.id={}", input.inputId());
    try {
      // innerProcessor performs the remote listing before process() is called, so a
      // SharePointClientException skips both candidate emission and the checkpoint.
      innerProcessor(ctx, input).process();
    } catch (SharePointClientException e) {
      log.error("Problem processing site-collections checkpoint - url={}", input.webApplication(), e);
      ctx.emitError(input, e.getMessage());
    }
    // The result is built on both the success and the error path, so an error never escapes as an
    // exception.
    return ctx.newResult();
  }

  private InnerProcessor innerProcessor(TypedEmitter ctx,
                                        SiteCollectionsCheckpointInput input)
      throws SharePointClientException {
    Set<String> siteCollections = siteCollectionsOAuthClient.getSiteCollectionsUsingSearchApi(
        input.webApplication()
    );
    return new InnerProcessor(ctx, input, siteCollections);
  }

  @RequiredArgsConstructor
  class InnerProcessor {
    private final TypedEmitter ctx;
    private final SiteCollectionsCheckpointInput input;
    private final Set<String> currentSiteCollections;

    void process() {
      // New-collection candidates are emitted before the checkpoint that records them as already
      // seen.
      processNew(currentSiteCollections);
      SiteCollectionsCheckpointInput checkpoint = SiteCollectionsCheckpointInput
          .builder(input)
          .siteCollections(currentSiteCollections)
          .build();
      // The checkpoint stores every current collection, including ones the filter rejected, so
      // those are not offered again on the next pass. A collection that vanishes drops out of the
      // checkpoint, so it would count as new if it reappears.
      ctx.emitCheckpoint(checkpoint::toCheckpoint);
    }

    // Emits candidates only for site collections not present in the previous checkpoint
    private void processNew(Set<String> currentSiteCollections) {
      // The difference keeps only current entries absent from the previous checkpoint. For
      // example, current {a, b, c} and previous {b} give {a, c}, and collections removed since
      // then are ignored.
      Set<String> toBeIndexed = Sets.difference(currentSiteCollections, input.siteCollections());
      toBeIndexed.stream()
          .filter(siteCollection -> filterer.isIncluded(SharePointURIs.getPath(siteCollection)))
          .forEach(siteCollection -> {
        // A SharepointRuntimeException escaping emitCandidate, such as the one toCandidate raises,
        // is logged, and the loop goes on with the next site collection.
        try {
          ctx.emitCandidate(() -> toCandidate(input, siteCollection));
        } catch (SharepointRuntimeException e) {
          log.error("Error while getting root URL in site collection [{}]", siteCollection, e);
        }
      });
    }

    /**
     * The checked SharePointException is rethrown unchecked because this runs inside a supplier
     * lambda. webApplication is replaced by the site collection's own root URL, while onSameHost
     * compares against the original web application.
     */
    private TypedCandidate toCandidate(SiteCollectionsCheckpointInput input, String siteCollection) {
      try {
        SiteCollectionCrawlInput candidate = SiteCollectionCrawlInput.builder(input)
                .siteCollectionPath(SharePointURIs.getPath(siteCollection))
                .onSameHost(SharePointURIs.sameHost(input.webApplication(), siteCollection))
                .webApplication(SharePointURIs.getRootUrl(siteCollection))
                .build();
        log.debug("Emitting candidate={} from content-db-processor={}", candidate, input);
        return candidate.toCandidate();
      } catch (SharePointException e) {
        throw new SharepointRuntimeException(e.getMessage());
      }

    }
  }
}
