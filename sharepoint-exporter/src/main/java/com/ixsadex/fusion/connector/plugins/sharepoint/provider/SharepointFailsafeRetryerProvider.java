/*
 * Supplies one retryer built at injection time from the connector's retry settings, or the shared
 * default retryer when the settings carry none. get returns that same instance every time.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.provider;

import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportStats;
import com.ixsadex.fusion.connector.plugins.sharepoint.retryer.SharepointFailsafeRetryer;

import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;

public class SharepointFailsafeRetryerProvider implements Provider<Retryer> {

  protected final SharepointFailsafeRetryer retryer;

  @Inject
  public SharepointFailsafeRetryerProvider(SharepointConfig connectorConfig, SharepointExportStats stats) {
    SharepointConfig.Properties properties = connectorConfig.properties();
    // Only property objects that implement RetryConfig carry retry settings.
    if(properties instanceof RetryConfig) {
      RetryConfig.Properties retryConfig = ((RetryConfig)properties).fetchRetryProperties();
      this.retryer = new SharepointFailsafeRetryer(retryConfig, stats);
      // DOTALL lets the pattern match messages that span several lines.
      this.retryer.addExcludePattern(Pattern.compile(".*0x81020071.*", Pattern.DOTALL));

    } else {
      // A static instance shared across all callers, and it never retries.
      this.retryer = SharepointFailsafeRetryer.DEFAULT;
    }
  }

  @Override
  public Retryer get() {
    return retryer;
  }

}
