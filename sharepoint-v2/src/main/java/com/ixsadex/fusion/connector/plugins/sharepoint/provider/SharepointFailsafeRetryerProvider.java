/*
 * Supplies a single Retryer created once in the constructor. When the config properties also
 * implement RetryConfig, the retryer follows their retry properties and gets one extra exclusion
 * pattern. Otherwise it uses the shared DEFAULT, which runs each call once. get() returns that
 * same instance every time.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.provider;

import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.retryer.SharepointFailsafeRetryer;

import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;

public class SharepointFailsafeRetryerProvider implements Provider<Retryer> {

  protected final SharepointFailsafeRetryer retryer;

  @Inject
  public SharepointFailsafeRetryerProvider(SharepointConfig connectorConfig) {
    SharepointConfig.Properties properties = connectorConfig.properties();
    if (properties instanceof RetryConfig) {
      RetryConfig.Properties retryConfig = properties.fetchRetryProperties();
      retryer = new SharepointFailsafeRetryer(retryConfig);
      // DOTALL lets .* cross line breaks, so matches() accepts multi-line messages that contain
      // the code anywhere.
      retryer.addExcludePattern(Pattern.compile(".*0x81020071.*", Pattern.DOTALL));
    } else {
      retryer = SharepointFailsafeRetryer.DEFAULT;
    }
  }

  @Override
  public Retryer get() {
    return retryer;
  }

}
