package com.ixsadex.fusion.connector.component.httpclient;

public interface ConnectionManagerBuilderFactory<C> {

  /**
   * Produces a connection manager builder whose build() yields C.
   */
  ConnectionManagerBuilder<C> create();

}
