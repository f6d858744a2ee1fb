/*
 * Extends the shared NTLM configuration and re-declares its property group under an on-premise
 * title. The user and password are overridden to require at least one character, and the password
 * is marked encrypted.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.component.httpclient.config.authentication.NTLMConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface SharepointNTLMConfig extends NTLMConfig {

  @Property(title = "SharePoint On-Premise Authentication Settings")
  SharepointNTLMConfig.Properties ntlmProperties();

  public interface Properties extends NTLMConfig.Properties {

    @StringSchema(minLength = 1)
    @Property(title = "User", description = "User", order = 1)
    @Override
    String user();

    @StringSchema(minLength = 1, encrypted = true)
    @Property(title = "Password", description = "Password", order = 2)
    @Override
    String password();
  }
}
