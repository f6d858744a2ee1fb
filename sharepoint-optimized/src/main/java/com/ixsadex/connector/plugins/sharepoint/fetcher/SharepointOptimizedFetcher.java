/*
 * Serves as the content fetcher for the connector: start opens the local MapDB store, fetch hands
 * each input to the processor runner, and stop releases resources. start optionally schedules
 * periodic thread dumps, then opens the store, wiping and reopening it once if it reports
 * corruption. fetch brackets each processing call with a CallDeadline begin and clear. stop shuts
 * down the dump scheduler, then closes the cache manager, the HTTP client and the store, in that
 * order.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.CacheCloseableManager;
import com.ixsadex.connector.plugins.sharepoint.helper.ThreadDumpUtil;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.mapdb.SharepointMapdb;
import com.ixsadex.connector.plugins.sharepoint.retryer.CallDeadline;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mapdb.DBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointOptimizedFetcher implements ContentFetcher {
    public static final String NAME = "content";
    private static final Logger logger = LoggerFactory.getLogger(SharepointOptimizedFetcher.class);
    /**
     * Resolved once when the class loads; it is not read anywhere else in this class.
     */
    public static final String HOSTNAME;
    private final SharepointHttpClient sharepointHttpClient;
    private final SharepointConfig.Properties props;
    private final SharepointConfig config;
    private final ScheduledExecutorService dumpThreadsService;
    private final ProcessorRunner processorRunner;
    private final CacheCloseableManager closeableManager;
    private final SharepointMapdb sharepointMapdb;

    static {
        String hostname;
        try {
            // Any failure to resolve the local host, such as an UnknownHostException, falls back
            // to a fixed placeholder so class loading never fails on it.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            hostname = "(no hostname)";
        }
        HOSTNAME = hostname;
    }

    /**
     * Construct a new {@link SharepointOptimizedFetcher}.
     *
     * @param sharepointHttpClient the http client used to talk to SharePoint
     * @param config         the SharePoint optimized config
     */
    @Inject
    public SharepointOptimizedFetcher(SharepointMapdb sharepointMapdb, SharepointHttpClient sharepointHttpClient, SharepointConfig config,
                                      ProcessorRunner processorRunner, CacheCloseableManager closeableManager) {
        this.processorRunner = processorRunner;
        this.sharepointHttpClient = sharepointHttpClient;
        this.props = config.properties();
        this.config = config;
        // Created on every construction, even when no dump is scheduled, so stop must shut it down
        // to end its worker thread.
        this.dumpThreadsService = Executors.newSingleThreadScheduledExecutor();
        this.closeableManager = closeableManager;
        this.sharepointMapdb = sharepointMapdb;
    }

    @Override
    public StartResult start(StartContext context) {
        // scheduleAtFixedRate rejects a period of zero or less, so only a positive setting
        // schedules anything; with N = 30 the first dump comes after 30 seconds and then every 30
        // seconds.
        if (props.debug().logThreadDumpEveryNSeconds() > 0) {
            // log thread dump info if needed (for debugging)
            dumpThreadsService.scheduleAtFixedRate(ThreadDumpUtil::writeThreadDumpToLog,
                    props.debug().logThreadDumpEveryNSeconds(), props.debug().logThreadDumpEveryNSeconds(),
                    TimeUnit.SECONDS);
        }
        // Only DataCorruption triggers the wipe-and-reopen; if the second open also fails, the
        // exception leaves start.
        try {
            sharepointMapdb.open();
        } catch (DBException.DataCorruption e) {
            logger.warn("Corrupted db detected. Cleaning and running fresh", e);
            sharepointMapdb.clean();
            sharepointMapdb.open();
        }
        // Runs only after an open has succeeded, whether the first or the one after cleaning.
        sharepointMapdb.printSummary();
        return ContentFetcher.super.start(context);
    }

    @Override
    public FetchResult fetch(FetchContext fetchContext) {
        FetchInput input = fetchContext.getFetchInput();
        logger.trace("Fetching input={}", input);

        // Computed fresh from the config on each fetch, so every input gets its own time budget.
        final long deadline = CallDeadline.spanMillis(config);

        CallDeadline.begin(deadline);
        try {
            return processorRunner.process(fetchContext, input);
        } finally {
            // Runs in finally so that the deadline begun for this call is cleared even when
            // processing throws.
            CallDeadline.clear();
        }
    }

    @Override
    public StopResult stop(StopContext context) {
        // shutdownNow also interrupts a thread dump that is in progress, not just future runs.
        dumpThreadsService.shutdownNow();
        closeableManager.close();
        sharepointHttpClient.close();
        sharepointMapdb.close();

        logger.info("SharePoint Optimized Connector Stopped");
        return ContentFetcher.super.stop(context);
    }

}
