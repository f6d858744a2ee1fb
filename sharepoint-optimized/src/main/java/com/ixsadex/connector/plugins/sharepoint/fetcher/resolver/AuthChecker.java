/*
 * Derives four authentication-mode flags once from the SharePoint configuration at construction,
 * and the getters return them unchanged.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class AuthChecker {
    private boolean isNtlm;
    private boolean isOAuth;
    private boolean isSharepointOnline;
    private boolean isAppOnlyAuth;

    @Inject
    public AuthChecker(SharepointConfig config) {
        SharepointConfig.Properties properties = config.properties();
        // OAuth requires a client id and no base64 PKCS12 keystore; a client id with a keystore
        // yields app-only auth that is not OAuth.
        this.isOAuth = StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId())
                && StringUtils.isBlank(properties.sharepointOnlineAuthProperties().appAuthPkcs12KeystoreBase64String());
        // Either an online account or a client id marks the target as SharePoint Online.
        this.isSharepointOnline = StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().account()) || StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId());
        this.isAppOnlyAuth = StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId());
        // NTLM applies only when the online settings are absent and NTLM properties exist, so
        // online settings take precedence.
        this.isNtlm = !isSharepointOnline && properties.ntlmProperties() != null;
    }

    public boolean isNtlm() {
        return isNtlm;
    }

    public boolean isOAuth() {
        return isOAuth;
    }

    public boolean isSharepointOnline() {
        return isSharepointOnline;
    }

    public boolean isAppOnlyAuth() {
        return isAppOnlyAuth;
    }
}
