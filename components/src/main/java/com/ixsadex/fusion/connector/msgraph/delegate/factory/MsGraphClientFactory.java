package com.ixsadex.fusion.connector.msgraph.delegate.factory;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

/**
 * Builds the MS Graph client that authenticates every request through the given provider.
 */
public interface MsGraphClientFactory
{

  IGraphServiceClient build(IAuthenticationProvider authenticationProvider);
}
