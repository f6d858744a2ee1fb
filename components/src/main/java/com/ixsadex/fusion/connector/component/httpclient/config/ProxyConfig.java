/*
 * Describes the HTTP client's proxy settings as a schema model: one proxyProperties object holding
 * a proxy URL, username and password.
 */
package com.ixsadex.fusion.connector.component.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface ProxyConfig extends Model {
  @Property
  Properties proxyProperties();

  @ObjectSchema(title="Proxy options", description="A set of options for configuring the proxy.")
  interface Properties extends Model {

    @Property(title = "Proxy URL",
        description = "The proxy URL")
    @StringSchema(minLength = 1)
    String url();

    @Property(title = "Proxy username",
        description = "Proxy username")
    @StringSchema(minLength = 1)
    String username();

    /**
     * Like the other two strings it needs at least one character, and it is also flagged as
     * encrypted in the schema.
     */
    @Property(title = "Proxy password",
        description = "Proxy password")
    @StringSchema(minLength = 1, encrypted = true)
    String password();
  }
}
