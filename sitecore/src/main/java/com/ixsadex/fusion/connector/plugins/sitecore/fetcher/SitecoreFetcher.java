/*
 * Drives the Sitecore crawl as a content fetcher. start() tries one login, and fetch() seeds every
 * configured item path when the input has no id. Otherwise fetch() dispatches on the type stored
 * in metadata: an initial item is resolved from path to id, an item is emitted as a document with
 * its children queued, and a media item has its content streamed. Each initial item also gets a
 * checkpoint carrying the fetch time. On the next run that checkpoint either pulls database
 * changes since that time or walks the tree again.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.fetcher;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.processor.CheckerProcessor;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugins.sitecore.client.SitecoreClient;
import com.ixsadex.fusion.connector.plugins.sitecore.client.SitecoreParamBuilder;
import com.ixsadex.fusion.connector.plugins.sitecore.config.SitecoreConfig;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItem;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItemList;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.factory.SitecoreItemProcessorFactory;
import com.ixsadex.fusion.connector.plugins.sitecore.util.SitecoreConstants;
import com.ixsadex.fusion.connector.plugins.sitecore.util.SitecoreUtils;
import com.ixsadex.fusion.connector.plugins.sitecore.util.Type;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the Sitecore {@link ContentFetcher} implementation.
 */
public class SitecoreFetcher implements ContentFetcher {
    private static final Logger logger = LoggerFactory.getLogger(SitecoreFetcher.class);
    /**
     * Marks checkpoint ids. processItem strips the prefix to recover the Sitecore item id and uses
     * its presence to pick incremental mode.
     */
    private static final String SITECORE_CHECKPOINT_PREFIX = "sitecore_checkpoint_";

    private final SitecoreConfig config;
    private final SitecoreClient client;
    private final SitecoreItemProcessorFactory itemProcessorFactory;
    private final CheckerProcessor<SitecoreItem> checkerProcessor;

    @Inject
    public SitecoreFetcher(
            SitecoreConfig config,
            SitecoreClient client,
            SitecoreItemProcessorFactory itemProcessorFactory,
            CheckerProcessor<SitecoreItem> checkerProcessor) {

        this.config = config;
        this.client = client;
        this.itemProcessorFactory = itemProcessorFactory;
        this.checkerProcessor = checkerProcessor;
    }

    @Override
    public StartResult start(final StartContext context) {
        // Both Exceptions and other Throwables are only logged, so start() always returns a result
        // and the crawl goes on even if login failed.
        try {
            // Making the first login request
            client.login();
        } catch (Exception e) {
            logger.error("login request failed", e);
        } catch (Throwable t) {
            logger.error("Unexpected exception while running login request ", t);
        }

        return context.newResult();
    }

    @Override
    public FetchResult fetch(FetchContext context) {
        FetchInput fetchInput = context.getFetchInput();
        // The first fetch of a crawl has no id. Each configured path is emitted with type
        // INITIAL_ITEM and empty fields, and this call does nothing else.
        if (!fetchInput.hasId()) { // No id yet, adding sitecore starting items
            config.properties().itemPaths().forEach(itemPath -> context.emitCandidate(
                    itemPath, SitecoreMapBuilder.builder().build(),
                    SitecoreMapBuilder.builder().put("type", Type.INITIAL_ITEM.name()).build(),
                    true
            ));
            return context.newResult();
        }

        try {
            // Every candidate and checkpoint emitted in this class carries a "type" metadata entry
            // of INITIAL_ITEM, ITEM or MEDIA_ITEM, which drives this switch.
            Type msgType = SitecoreUtils.getType(fetchInput);
            switch (msgType) {
                case INITIAL_ITEM:
                    processInitialItem(fetchInput, context);
                    break;
                case ITEM:
                    processItem(fetchInput, context);
                    break;
                case MEDIA_ITEM:
                    processMediaItem(fetchInput, context);
                    break;
                default:
                    // Unknown type, let's leave here
                    logger.warn("Invalid input type, cannot process item, : [{}]", fetchInput.toString());
                    break;
            }
        } catch (Throwable t) {
            // Any failure, including unchecked ones from the client, becomes a single error for
            // this id while a result is still returned, so one bad item does not stop the crawl.
            logger.error("Cannot process item: [{}]", fetchInput.toString(), t);
            context.emitError(String.format("Error processing item: [%s], error: [%s]",
                    fetchInput.getId(), t.getMessage()));
        }
        return context.newResult();
    }

    private void processInitialItem(FetchInput fetchInput, FetchContext context) throws Exception {
        String itemPath = fetchInput.getId();
        // Only ItemID is requested because the path is used just to learn the id; the full item is
        // fetched by id afterwards.
        SitecoreItem itemData = client.getItemByPath(
                itemPath,
                SitecoreParamBuilder.builder()
                        .put("fields", "ItemID") // To fetch only the item id
                        .build()
        );

        // IsInitialItem=true travels with the candidate, so processItem later emits a checkpoint
        // for this root.
        ImmutableMap.Builder<String, Object> metadataMapBuilder = SitecoreMapBuilder.builder()
                .put("IsInitialItem", true)
                .put("type", Type.ITEM.name());

        /* For the traversal process of this connector, we need to fetch all the Sitecore Items by ID
         * we cannot use paths for calling the Sitecore API endpoints */
        context.emitCandidate(
                itemData.getItemId(), SitecoreMapBuilder.builder().build(),
                metadataMapBuilder.build(),
                true);
    }

    private void processItem(FetchInput fetchInput, FetchContext context) throws Exception {
        // Captured before any request, so changes made while this traversal runs fall after the
        // stored checkpoint time and are picked up on the next run.
        OffsetDateTime now = OffsetDateTime.now();
        // First we check if item is possibly a checkpoint
        String itemId = fetchInput.getId().replace(SITECORE_CHECKPOINT_PREFIX, "");
        // For example, "sitecore_checkpoint_{ABC}" gives itemId "{ABC}" and isCheckpoint true,
        // while a plain id passes through unchanged.
        boolean isCheckpoint = fetchInput.getId().startsWith(SITECORE_CHECKPOINT_PREFIX);

        SitecoreItem itemData = client.getItemById(itemId, SitecoreParamBuilder.builder()
                .put("includeMetadata", "true")
                .put("includeStandardTemplateFields", "true").build());

        // Boolean.TRUE.equals treats a missing flag as false, and emitItemChildCandidate sets it
        // to false explicitly.
        boolean isInitialItem = Boolean.TRUE.equals(fetchInput.getMetadata().get("IsInitialItem"));
        String previousFetchTimeUTCString = (String) fetchInput.getMetadata().get("FetchTimeUtc");
        // A checkpoint without a stored time is treated like a normal item and gets a full
        // traversal. So is one when no database host is set: updates are then done by a recrawl.
        boolean hasDatabase = config.properties().databaseProperties() != null
                && !Strings.isNullOrEmpty(config.properties().databaseProperties().sitecoreDatabaseHost());
        if (isCheckpoint && !Strings.isNullOrEmpty(previousFetchTimeUTCString) && hasDatabase) {
            // Parsed with the same formatter that writes it in the checkpoint below, so the two
            // must stay in step; a malformed string throws and is reported by fetch's catch block.
            OffsetDateTime fetchTimeUTC = OffsetDateTime.parse(previousFetchTimeUTCString, SitecoreConstants.UTC_FORMATTER);
            logger.info("Fetch item changes for initial item [{}, {}] since {}", itemData.getItemId(), itemData.getItemPath(), fetchTimeUTC);
            // try to fetch all changes from last Fetch time for the initial item (as root item)
            client.processChangesSince(itemData.getItemPath(), fetchTimeUTC,
                    change -> {
                        logger.debug("Incremental change found from sitecore server for initial item  [{}, {}] = {}",
                                itemData.getItemId(), itemData.getItemPath(), change);
                        // Created, VersionAdded and Saved queue the changed item as an ITEM
                        // candidate to be fetched and indexed again. Deleted removes it, and every
                        // other action is ignored.
                        switch (change.getAction()) {
                            case Created:
                            case VersionAdded:
                            case Saved:
                                emitItemChildCandidate(context, change.getItemId());
                                break;
                            case Deleted:
                                context.emitDelete(change.getItemId().toLowerCase(), Sets.newHashSet("Deleted from Sitecore."));
                                break;
                            default:
                                break;
                        }
                    }
            );
        } else { // Non checkpoint item, process normally
            // Read before the checks because it controls child traversal even when the item itself
            // is skipped.
            boolean hasChildren = itemData.hasChildren();
            // Process item via checkerProcessor to see if it will be skipped or not
            CheckerResult result = checkerProcessor.process(itemData);
            if (result.passed()) {
                Map<String, Object> processedFields;
                // The factory returns a processor for this item, and its field map becomes the
                // emitted document under the item id.
                processedFields = itemProcessorFactory.create(itemData).process();
                context.emitDocument(itemData.getItemId(), processedFields);
                // A childless item that passes the checks may be a media item; if so, its media
                // URL is queued for content fetching.
                if (!hasChildren) {
                    logger.info("Item [{}, {}] doesn't have children", itemData.getItemId(), itemData.getItemPath());
                    if (SitecoreUtils.isMediaItem(itemData)) {
                        handleMediaItem(itemData, context);
                    }
                }
            } else { // Skipping the item
                // Falls back to an empty set when the result carries no failure details.
                Set<String> skipConditions = Optional.ofNullable(result)
                        .flatMap(CheckerResult::getFailedResult)
                        .map(FailedCheckerResult::getFailures)
                        .orElse(Collections.emptySet());
                logger.warn("Item will be skipped: [{}, {}], due to: {}", itemData.getItemId(), itemData.getItemPath(), skipConditions);
                // Skips use the stripped itemId from the input, while documents use the id
                // returned by Sitecore.
                context.emitSkip(itemId, skipConditions);
            }

            // Children are queued even when the parent was skipped, so checks that reject a folder
            // still let its descendants be crawled.
            if (hasChildren) {
                logger.info("Item [{}, {}] has children", itemData.getItemId(), itemData.getItemPath());
                // Only ItemID is requested for the children; each child is fetched in full when
                // its own ITEM candidate is processed.
                SitecoreItemList children = client.getItemChildren(itemId, SitecoreParamBuilder.builder().put("fields", "ItemID").build());

                children.getItemsList()
                        .forEach(child -> context.emitCandidate(
                                child.getItemId(), SitecoreMapBuilder.builder().build(),
                                SitecoreMapBuilder.builder().put("type", Type.ITEM.name()).build(),
                                true));
            }
        }
        // Runs after both branches, so each initial item, incremental or not, records a checkpoint
        // with the new time and IsInitialItem true, keeping later runs on the checkpoint path.
        if (isInitialItem) {
            // now let's set the checkpoint
            context.emitCheckpoint(
                    SITECORE_CHECKPOINT_PREFIX + itemId,
                    SitecoreMapBuilder.builder()
                            .put("FetchTimeUtc", SitecoreConstants.UTC_FORMATTER.format(now))
                            .put("type", Type.ITEM.name())
                            .put("IsInitialItem", true)
                            .build());
        }
    }

    /**
     * Candidates from incremental changes set IsInitialItem to false, so they never emit a
     * checkpoint of their own.
     */
    private void emitItemChildCandidate(FetchContext context, String childItemId) {
        context.emitCandidate(childItemId, SitecoreMapBuilder.builder().build(),
                SitecoreMapBuilder.builder().put("type", Type.ITEM.name())
                        .put("IsInitialItem", false).build()
                , true);
    }

    private void handleMediaItem(SitecoreItem itemData, FetchContext context) {
        String mediaItemURL = itemData.getMediaItemURL();
        try {
            // The cleaned URL serves as both the candidate id and the ItemPath field, which lets
            // processMediaItem use the id itself as the download URL.
            String cleanMediaItemURL = SitecoreUtils.removeParameters(SitecoreUtils.removeParameters(mediaItemURL));
            context.emitCandidate(
                    cleanMediaItemURL, SitecoreMapBuilder.builder()
                            .put("parentItem", itemData.getItemId())
                            .put("parentItemPath", itemData.getItemPath())
                            .put("ItemPath", cleanMediaItemURL).build(),
                    SitecoreMapBuilder.builder().put("type", Type.MEDIA_ITEM.name()).build(),
                    true);
        } catch (Exception e) {
            // A bad URL only emits an error tied to the parent item, whose document has already
            // been emitted.
            context.emitError(itemData.getItemId(), String.format("Invalid media item URL: [%s]", mediaItemURL));
        }
    }

    private void processMediaItem(final FetchInput fetchInput, final FetchContext context) {
        String mediaItemURL = fetchInput.getId();
        // The download is wrapped in a lambda rather than run here, and the fields set in
        // handleMediaItem travel with the content.
        context.emitContent(mediaItemURL,
                () -> client.getMediaItemData(mediaItemURL),
                fetchInput.getFields(), SitecoreMapBuilder.builder().build());
    }

}
