package com.ixsadex.fusion.connector.component.httpclient;

import com.ixsadex.fusion.connector.component.httpclient.feature.HttpClientLoggingFeature;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Holds the Jersey client options shared by every implementation. Subclasses supply build() and
 * the with(...) overloads. Each method changes the wrapped builder and returns this, so calls can
 * be chained.
 */
public abstract class AbstractHttpClientComponentBuilder implements HttpClientComponentBuilder {

  protected final ClientBuilder builder;

  public AbstractHttpClientComponentBuilder(ClientBuilder builder) {
    this.builder = builder;
  }

  @Override
  public Configurator<Client> withBufferedRequestEntity() {
    // Sets the same property as withChunkedRequestEntity, so whichever of the two is called last
    // wins.
    builder.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
    return this;
  }

  @Override
  public Configurator<Client> withChunkedRequestEntity() {
    builder.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.CHUNKED);
    return this;
  }

  @Override
  public Configurator<Client> withJacksonFeature() {
    builder.register(new JacksonFeature());
    return this;
  }

  @Override
  public Configurator<Client> withLoggingFeature(String callerClass) {
    builder.register(new HttpClientLoggingFeature(callerClass));
    return this;
  }
}
