package com.ixsadex.fusion.connector.ldapcomponent.impl;

import com.ixsadex.fusion.connector.ldapcomponent.config.LDAPConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.util.ssl.SSLUtil;


import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides LDAPConnection instances set up with the configured LDAP connection settings.
 * Can be injected as a Provider of LDAPConnection.
 */
public class UnboundLDAPConnectionProvider implements Provider<LDAPConnection> {

  private static final Logger logger = LoggerFactory.getLogger(UnboundLDAPConnectionProvider.class);

  private LDAPConfig ldapConfig;

  @Inject
  public UnboundLDAPConnectionProvider(LDAPConfig ldapConfig) {
    this.ldapConfig = ldapConfig;
  }

  /**
   * Creates a new LDAPConnection using the configured options.
   */
  @Override
  public LDAPConnection get() {
    // Any failure below, including a bad certificate or a null timeout, surfaces as a
    // RuntimeException that carries the original cause.
    try {
      LDAPConnectionOptions ldapConnectionOptions = new LDAPConnectionOptions();

      // If the LDAP provider cannot establish a connection within this timeout period, it aborts the connection attempt.
      ldapConnectionOptions.setConnectTimeoutMillis(ldapConfig.activeDirectoryLdapSettings().connectTimeout());
      // The read timeout in milliseconds for an LDAP operation.
      ldapConnectionOptions.setResponseTimeoutMillis(ldapConfig.activeDirectoryLdapSettings().readTimeout());

      ldapConnectionOptions.setFollowReferrals(ldapConfig.activeDirectoryLdapSettings().followReferrals());
      // The cause is passed as the fifth argument only when present. With four placeholders, SLF4J
      // then logs it as a stack trace instead of dropping it.
      ldapConnectionOptions.setDisconnectHandler((connection, host, port, disconnectType, message, cause) -> {
        // Log the disconnect, including the cause when there is one.
        if (cause != null) {
          logger.info("LDAP connection disconnected. Host={}, Port={}, DisconnectType={}, Message={}",
              host, port, disconnectType, message, cause);
        } else {
          logger.info("LDAP connection disconnected. Host={}, Port={}, DisconnectType={}, Message={}",
              host, port, disconnectType, message);
        }
      });
      ldapConnectionOptions.setUseKeepAlive(true);

      // If LDAP is using SSL, then add an internal trust manager with the certificate if
      // it is provided. Otherwise use the platform's default trust managers.
      if (ldapConfig.activeDirectoryLdapSettings().useLdaps()) {
        String base64EncodedCertificateString = ldapConfig.activeDirectoryLdapSettings().base64SSLCertificate();
        if (StringUtils.isNotBlank(base64EncodedCertificateString)) {
          ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(base64EncodedCertificateString.trim().getBytes());

          KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
          // Loading with null initialises an empty store. setCertificateEntry throws
          // KeyStoreException on a store that was never loaded.
          trustStore.load(null);

          CertificateFactory cf = CertificateFactory.getInstance("X.509");
          int i = 0;
          // Reads until the stream is drained, so a value with several certificates trusts all of
          // them, under aliases "cert 0", "cert 1" and so on.
          while (byteArrayInputStream.available() > 0) {
            Certificate cert = cf.generateCertificate(byteArrayInputStream);
            trustStore.setCertificateEntry("cert " + i++, cert);
          }

          TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
          tmf.init(trustStore);

          TrustManager[] trustManagers = tmf.getTrustManagers();
          SSLUtil sslUtil = new SSLUtil(trustManagers);
          SSLSocketFactory socketFactory = sslUtil.createSSLSocketFactory();
          return new LDAPConnection(socketFactory, ldapConnectionOptions);
        } else {
          TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          // A null KeyStore makes the factory use the JVM's default trust store.
          tmf.init((KeyStore) null);
          TrustManager[] trustManagers = tmf.getTrustManagers();
          SSLUtil sslUtil = new SSLUtil(trustManagers);
          SSLSocketFactory socketFactory = sslUtil.createSSLSocketFactory();
          return new LDAPConnection(socketFactory, ldapConnectionOptions);
        }
      } else {
        // No branch sets a host or port, so every call returns a new, unconnected connection that
        // the caller must connect.
        return new LDAPConnection(ldapConnectionOptions);
      }

    } catch (Exception e) {
      throw new RuntimeException("Could not get the LDAPConnection", e);
    }
  }

}
