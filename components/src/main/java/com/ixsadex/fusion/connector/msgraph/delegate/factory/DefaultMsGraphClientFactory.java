/*
 * Builds an SDK client whose requests carry the headers the given provider adds, then points it at
 * the Graph root from MsGraphConstants.
 */
package com.ixsadex.fusion.connector.msgraph.delegate.factory;

import com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;

/**
 * Builds the MS Graph SDK client on the Graph root of MsGraphConstants.
 */
public class DefaultMsGraphClientFactory implements MsGraphClientFactory
{

  @Override
  public IGraphServiceClient build(IAuthenticationProvider authenticationProvider)
  {
    IGraphServiceClient client = GraphServiceClient.builder()
      .authenticationProvider(authenticationProvider)
      .buildClient();
    // Set after buildClient, replacing the SDK's default service root for every request this
    // client makes.
    client.setServiceRoot(MsGraphConstants.GRAPH_ROOT_URL);
    return client;
  }
}
