/*
 * Works out the authentication mode once, from the configuration given at construction, and
 * exposes the results as boolean getters.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;

import javax.inject.Inject;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public class AuthChecker {

    private boolean isNtlm;
    private boolean isOAuth;
    private boolean isSharepointOnline;
    private boolean isAppOnlyAuth;

    @Inject
    public AuthChecker(SharepointConfig config) {
        SharepointConfig.Properties properties = config.properties();
        // OAuth needs a client id and no PKCS12 keystore; a client id together with a keystore
        // gives app-only and online but not OAuth.
        isOAuth = StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId()) && StringUtils.isBlank(properties.sharepointOnlineAuthProperties().appAuthPkcs12KeystoreBase64String());
        isSharepointOnline = StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().account()) || StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId());
        isAppOnlyAuth = StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId());
        // NTLM is chosen only when no online account or client id is set and NTLM properties
        // exist.
        isNtlm = !isSharepointOnline && properties.ntlmProperties() != null;
    }
}
