/*
 * Declares the configuration schema for the OneDrive connector: the root type pairs a required
 * parser identifier with a required properties block. The properties block combines the shared
 * security-trimming, item-limit, name-pattern and size-limit settings with sign-in values and a
 * request timeout. The Graph client formats the tenant identifier into its token URL and hands the
 * whole config to the token-parameter builder. The schema annotations supply titles, required
 * flags, defaults and the encrypted flag.
 */
package com.ixsadex.fusion.connector.plugins.onedrive;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SecurityTrimmingProperties;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

@RootSchema(
        name = "ixsadex.onedrive",
        title = "SDK - OneDrive",
        description = "Connector for OneDrive file systems",
        category = "File System"
)
public interface OneDriveConfig extends ConnectorConfig<OneDriveConfig.Properties> {

  @Override
  @Property(
          title = "OneDrive properties",
          required = true
  )
  Properties properties();

  /**
   * Define a parser identifier from a supported parsers list for OneDrive files.
   *
   * @return a parser identifier
   */
  @Property(required = true)
  String parserId();

  interface Properties
          extends ConnectorPluginProperties, SecurityTrimmingProperties, MaximumItemLimitConfig, NamePatternConfig,
                  SizeLimitConfig {

    /**
     * This value fills the OAuth token URL template in MsGraphOneDriveClient.updateToken, so it
     * picks the endpoint that tokens are requested from.
     */
    @Property(
            title = "Tenant identifier",
            description =
                    "Allowed values are common, organizations, consumers or identifiers (i.e. 8eaef023-2b34-4da1-9baa-8bc8c9d6a490 or example.onmicrosoft.com). For more details see: https://docs.microsoft.com/en-us/azure/active-directory/develop/active-directory-v2-protocols#endpoints",
            required = true
    )
    @StringSchema()
    String tenantIdentifier();

    @Property(title = "Client Id", description = "Client Id", required = true)
    @StringSchema()
    String clientId();

    /**
     * This is the only property here flagged as encrypted in the schema.
     */
    @Property(title = "Client Secret",
              description = "Client secret",
              required = true
    )
    @StringSchema(encrypted = true)
    String clientSecret();

    /**
     * Every paging iterator the client builds receives this value unchanged. The description gives
     * the unit as minutes, and the schema default is 5 when nothing is set.
     */
    @Property(title = "Requests wait timeout",
              description = "Time (in minutes) to wait before canceling a request to OneDrive API"
    )
    @NumberSchema(defaultValue = 5.0)
    Long requestsWaitTimeout();
  }

}
