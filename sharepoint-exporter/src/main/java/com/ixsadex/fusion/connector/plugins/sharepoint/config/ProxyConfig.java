/*
 * Declares the proxy option group: a required-length URL, a username and a password flagged as
 * encrypted in the schema.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface ProxyConfig extends Model {

  @Property
  Properties proxyProperties();

  @ObjectSchema(title = "Proxy options", description = "A set of options for configuring the proxy.")
  interface Properties extends Model {

    @StringSchema(minLength = 1)
    @Property(title = "Proxy URL", description = "The proxy URL")
    String url();

    /**
     * The schema gives this field an empty default and also a minimum length of 1.
     */
    @StringSchema(defaultValue = "", minLength = 1)
    @Property(title = "Proxy username", description = "Proxy username")
    String username();

    /**
     * Marked encrypted = true, as the NTLM password is.
     */
    @StringSchema(minLength = 1, encrypted = true)
    @Property(title = "Proxy password", description = "Proxy password")
    String password();
  }
}
