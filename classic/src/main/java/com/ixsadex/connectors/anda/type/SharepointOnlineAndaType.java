/*
 * Specializes the SharePoint data source for SharePoint Online. It inherits the fetcher class, the
 * property lists, the static settings and security trimming from SharepointAndaType. It replaces
 * only the descriptive text, the schema class, the input check and the Authentication group. That
 * group adds AD, ADFS and app-auth credentials and omits fba_enabled and validate_on_save.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.config.SharepointOnlineConfig;
import com.ixsadex.connectors.suggester.Suggester;

import java.util.LinkedHashMap;

public class SharepointOnlineAndaType extends SharepointAndaType {

  public SharepointOnlineAndaType() {
    super("Repository", "A crawler for Sharepoint online - Using sharepoint Rest", "Sharepoint Online (v1 optimized)");
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(SharepointOnlineConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.SHAREPOINT_ONLINE.test(input);
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    // This map replaces the parent's groups outright instead of merging with them, so a group
    // added to SharepointAndaType has to be repeated here.
    return new LinkedHashMap<String, String[]>() {{
      put("Authentication", new String[]{"username", "password", "adUsername", "adPassword", "domain",
          "dnsSuffix", "adfsStsIssuerURI", "user_agent", "app_auth_client_id", "app_auth_pfx",
          "app_auth_pfx_password", "app_auth_client_secret", "app_auth_refresh_token", "app_auth_tenant",
          "app_auth_azure_login_endpoint", "loginCookieRefreshRateMs", "avoid_ssl_hostname_verification",
          "sharepoint_services_timeout", "enable_http_headers_debugging", "remove_prepended_ids",
          "log_sharepoint_xml", "replace_invalid_xml_entities", "proxyType", "proxyHost", "proxyPort"});
    }};
  }
}
