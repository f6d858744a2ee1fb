/*
 * Turns paged, callback-based Microsoft Graph collection requests into a blocking iterator in
 * which each element is one page, converted to the connector's own model list. computeNext calls
 * runQuery, which hands the current request builder and a callback to clientFunction and then
 * blocks on a latch until the callback fires or the wait time runs out. On success, the callback
 * converts the page through transform and lets the subclass's updatePagination set the next
 * builder and hasNext, which computeNext reads on its next call. A Graph 401 error triggers one
 * token refresh and a single retry.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.google.common.collect.AbstractIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODBase;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IRequestBuilder;
import com.microsoft.graph.models.generated.BaseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Response is the model returned to callers, ClientResponse the Graph entity inside a page, and
 * Builder the request builder that yields a CollectionPage; AbstractIterator calls computeNext
 * lazily from hasNext() and next().
 */
public abstract class ODBaseIterator<Response extends ODBase, ClientResponse extends BaseEntity, Builder extends IRequestBuilder, CollectionPage extends IBaseCollectionPage<ClientResponse, Builder>> extends AbstractIterator<List<Response>> {

    private static final Logger logger = LogManager.getLogger(ODBaseIterator.class);

    /**
     * Cleared by updatePagination when a page has no next link, and by the failure callback; once
     * it is false, the next computeNext ends the iteration without sending a request.
     */
    protected Boolean hasNext;

    /**
     * Request for the page the next runQuery fetches; it starts as the first-page builder and is
     * replaced after each successful page.
     */
    protected Builder nextRequestBuilder;

    /**
     * Sends the asynchronous request for the given builder; if it calls neither callback method,
     * runQuery waits out requestsWaitTime and then throws.
     */
    protected final BiConsumer<Builder, ICallback<CollectionPage>> clientFunction;

    /**
     * Maximum wait per page, in minutes; for example, 2 lets runQuery block for up to two minutes
     * before it fails with a timeout.
     */
    protected final Long requestsWaitTime;

    /**
     * Used only to refresh the access token after a 401 response.
     */
    private final OneDriveClient oneDriveClient;

    public ODBaseIterator(Builder requestBuilder, BiConsumer<Builder, ICallback<CollectionPage>> clientFunction, Long requestsWaitTime, OneDriveClient oneDriveClient) {
        this.nextRequestBuilder = requestBuilder;
        this.clientFunction = clientFunction;
        this.hasNext = true;
        this.requestsWaitTime = requestsWaitTime;
        this.oneDriveClient = oneDriveClient;
    }

    @Override
    protected List<Response> computeNext() {
        if (!hasNext) {
            return endOfData();
        }
        try {
            return runQuery();
        } catch (Throwable t) {
            // Only a GraphServiceException whose message contains the 401 text is retried; any
            // other error is rethrown as is at the end.
            if (t instanceof GraphServiceException) {
            	GraphServiceException serviceException = (GraphServiceException) t;
            	if (serviceException.getMessage().contains("401 : Unauthorized")) {
            		try {
            			logger.info("access token expired");
            			// The token is refreshed before the single retry; if the refresh or the
            			// retried query throws an Exception, it is wrapped in a RuntimeException
            			// and there is no further retry.
            			oneDriveClient.updateToken();
            			return runQuery();
            		} catch (Exception e) {
            			throw new RuntimeException("cannot get new access token", e);
            		}
            	}
            }
            throw t;
        }
    }

    /**
     * Update Iterator's builder and hasNext flag according to CollectionPage's request
     *
     * @param response CollectionPage response from MS Graph
     */
    abstract protected void updatePagination(CollectionPage response);

    /**
     * Transforms Client Entity into ODBase Entity
     *
     * @param msObject Response's input object
     * @return transformed ODBase Object
     */
    abstract public Response transform(ClientResponse msObject);

    /**
     * Set up the latch to wait a response from function
     *
     * @return List with Entities
     */
    public List<Response> runQuery() {

        // The count is one because a request runs a single callback method; both methods release
        // the latch in a finally block, so the waiting thread is freed even if conversion or
        // logging throws.
        final CountDownLatch responseLatch = new CountDownLatch(1);

        // These references carry the outcome from the callback thread back to the waiting caller;
        // values set before countDown are visible once await returns.
        AtomicReference<List<Response>> response = new AtomicReference<>();
        AtomicReference<ClientException> failure = new AtomicReference<>();
        AtomicReference<RuntimeException> callbackError = new AtomicReference<>();
        clientFunction.accept(nextRequestBuilder, new ICallback<CollectionPage>() {
            @Override
            public void success(CollectionPage collectionPage) {
                try {
                    List<Response> list = new ArrayList<>();

                    // Entities are converted in page order; an empty page yields an empty list,
                    // not null.
                    collectionPage.getCurrentPage().forEach(x -> list.add(transform(x)));

                    // The list is stored before pagination is updated; if transform throws,
                    // neither the list nor the builder and hasNext change, and runQuery rethrows
                    // the error.
                    response.set(list);

                    //Updating iterator's pagination support
                    updatePagination(collectionPage);
                } catch (RuntimeException e) {
                    // Errors are stored rather than thrown, because an exception on the callback
                    // thread would not reach the caller waiting on the latch.
                    callbackError.set(e);
                } finally {
                    responseLatch.countDown();
                }
            }

            @Override
            public void failure(ClientException ex) {

                try {
                    logger.error(String.format("Request failed: %s", ex.getMessage()), ex);
                    // Clears hasNext so that a later computeNext ends the iteration instead of
                    // resending the failed request.
                    hasNext = false;
                    failure.set(ex);
                } finally {
                    responseLatch.countDown();
                }
            }
        });

        try {
            // await returns false when the wait ran out before either callback fired.
            if (!responseLatch.await(requestsWaitTime, TimeUnit.MINUTES)) {
                throw new RuntimeException("Time out while waiting for response");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for next page");
        }

        // A request failure is reported before a conversion error; each comes from a different
        // callback method.
        if (failure.get() != null) {
            throw failure.get();
        }
        if (callbackError.get() != null) {
            throw callbackError.get();
        }

        // Reached only after a success with no conversion error, so this is the converted page
        // list.
        return response.get();
    }
}
