/*
 * Adapts the generic NTLM settings for SharePoint on-premises sign-in, with its own schema title
 * and a user and password that may not be empty, the password being stored encrypted.
 */
package com.ixsadex.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.component.httpclient.config.authentication.NTLMConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface SharepointNTLMConfig extends NTLMConfig {

  @Override
  @Property(title = "SharePoint On-Premise Authentication Settings")
  Properties ntlmProperties();

  interface Properties extends NTLMConfig.Properties {

    /**
     * Overridden only to attach schema annotations; order 1 puts the user before the password.
     */
    @Override
    @Property(
        title = "User",
        description = "User",
        order = 1)
    @StringSchema(minLength = 1)
    String user();

    @Override
    @Property(
        title = "Password",
        description = "Password",
        order = 2)
    @StringSchema(
        minLength = 1,
        encrypted = true)
    String password();
  }
}
