package com.ixsadex.fusion.connector.component.httpclient.config.authentication;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface BasicAuthConfig extends AuthConfig {
  @Property(title="Basic Authentication")
  Properties basicAuthProperties();

  /**
   * Both fields are required and non-empty. Only the password is flagged encrypted.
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
