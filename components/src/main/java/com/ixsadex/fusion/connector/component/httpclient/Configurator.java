package com.ixsadex.fusion.connector.component.httpclient;

import com.ixsadex.fusion.connector.component.httpclient.config.AuthScopeConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.CookieConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.ProxyConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.RedirectConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.TimeoutsConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.authentication.BasicAuthConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.authentication.DigestAuthConfig;
import com.ixsadex.fusion.connector.component.httpclient.config.authentication.NTLMConfig;

/**
 * Fluent setup for a T. Each with-method returns the configurator for chaining, and build()
 * produces the result.
 */
public interface Configurator<T> {

  T build();

  Configurator<T> with(TimeoutsConfig.Properties timeouts);

  Configurator<T> with(RedirectConfig.Properties redirects);

  Configurator<T> with(CookieConfig.Properties cookies);

  Configurator<T> with(BasicAuthConfig.Properties basicAuth);

  /**
   * The two-argument auth overloads pair credentials with an auth scope. The single-argument forms
   * take credentials alone.
   */
  Configurator<T> with(AuthScopeConfig.Properties authScope, BasicAuthConfig.Properties basicAuth);

  /**
   * The parameter is named basicAuth but has the digest type.
   */
  Configurator<T> with(DigestAuthConfig.Properties basicAuth);

  Configurator<T> with(AuthScopeConfig.Properties authScope, DigestAuthConfig.Properties basicAuth);

  Configurator<T> with(NTLMConfig.Properties ntlm);

  Configurator<T> with(AuthScopeConfig.Properties authScope, NTLMConfig.Properties ntlm);

  Configurator<T> with(ProxyConfig.Properties proxy);

  Configurator<T> withJacksonFeature();

  Configurator<T> withLoggingFeature(String callerClass);

  /**
   * In AbstractHttpClientComponentBuilder, this and withChunkedRequestEntity write the same
   * property, so the later call wins.
   */
  Configurator<T> withBufferedRequestEntity();

  Configurator<T> withChunkedRequestEntity();

  /**
   * Accepts a wildcard builder, so any connection manager type can be passed.
   */
  Configurator<T> withConnManager(ConnectionManagerBuilder<?> connectionManagerBuilder);
}
