package com.ixsadex.fusion.connector.plugins.sitecore.client.feature;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This feature class is to register SitecoreFilter
 */
public class SitecoreLoggingFeature implements Feature {
    private static final Logger logger = LoggerFactory.getLogger(SitecoreLoggingFeature.class);

    @Override
    public boolean configure(final FeatureContext context) {
        // SitecoreFilter is an inner, non-static class, so it can only be created from an instance
        // of this feature. Returning true tells the JAX-RS runtime the feature was enabled.
        context.register(new SitecoreFilter());
        return true;
    }

    /**
     * This is a logging filter  for {@link javax.ws.rs.core.Configurable <Client>}
     * with methods called by jax-rs client runtime before sending {@link ClientRequestContext} and after receiving {@link ClientResponseContext}
     */
    public class SitecoreFilter implements ClientRequestFilter, ClientResponseFilter {
        @Override
        public void filter(final ClientRequestContext requestContext) throws IOException {
            // Only the method and URI are logged, at info level; headers and entity are not
            // written.
            logger.info("Sending request: [{} - {}]", requestContext.getMethod(), requestContext.getUri());
        }

        @Override
        public void filter(final ClientRequestContext requestContext, final ClientResponseContext responseContext)
                throws IOException {
            // The response filter also gets the request context, so each response line names the
            // request it answers.
            logger.info("received response, request: [{} - {}], response status: [{}]", requestContext.getMethod(),
                    requestContext.getUri(), responseContext.getStatus());
        }
    }
}
