package com.ixsadex.fusion.connector.component.httpclient;

/**
 * The with-methods return the raw type, so build() on their result gives Object.
 */
public interface ConnectionManagerBuilder<T> {

  T build();
  ConnectionManagerBuilder withMaxTotal(int maxTotal);
  ConnectionManagerBuilder withDefaultMaxPerRoute(int maxPerRoute);
  ConnectionManagerBuilder ignoreSSLValidation(boolean ignoreSSLValidation);

}
