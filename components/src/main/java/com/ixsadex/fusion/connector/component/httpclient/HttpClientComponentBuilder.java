package com.ixsadex.fusion.connector.component.httpclient;

import javax.ws.rs.client.Client;

/**
 * A Configurator that produces a JAX-RS Client. It adds no members.
 */
public interface HttpClientComponentBuilder extends Configurator<Client> {

}
