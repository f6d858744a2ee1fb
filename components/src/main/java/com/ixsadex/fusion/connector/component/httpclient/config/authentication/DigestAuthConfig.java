package com.ixsadex.fusion.connector.component.httpclient.config.authentication;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface DigestAuthConfig extends AuthConfig {
  @Property(title="Digest Authentication")
  Properties digestAuthProperties();

  /**
   * Same shape as BasicAuthConfig: both fields are required and non-empty, and the password is
   * encrypted.
   */
  interface Properties extends Model {
    @Property(title="User",
        description="user",
        required=true)
    @StringSchema(minLength=1)
    String user();

    @Property(title="Password",
        description="password",
        required=true)
    @StringSchema(minLength=1, encrypted=true)
    String password();
  }
}
