package com.ixsadex.fusion.connector.component.httpclient;

import javax.ws.rs.client.ClientBuilder;

public interface HttpClientBuilderComponentFactory {

  /**
   * Adapts the given JAX-RS ClientBuilder to the fluent Configurator API.
   */
  HttpClientComponentBuilder create(ClientBuilder clientBuilder);

}
