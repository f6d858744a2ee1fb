package com.ixsadex.fusion.connector.component.httpclient.config.authentication;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface NTLMConfig extends AuthConfig {
  @Property(title = "NTLM Authentication")
  Properties ntlmProperties();

  /**
   * The order values 1 to 4 fix the field order. Only user and password are required.
   */
  interface Properties extends Model {
    @Property(title = "User",
        description = "User",
        order = 1,
        required = true)
    @StringSchema(minLength = 1)
    String user();

    @Property(title="Password",
        description="Password",
        order = 2,
        required=true)
    @StringSchema(minLength = 1, encrypted = true)
    String password();

    @Property(title="Domain",
        description="Domain",
        order = 3)
    @StringSchema(minLength = 1)
    String domain();

    @Property(title="Workstation",
        description="Workstation",
        order = 4)
    @StringSchema(minLength = 1)
    String workstation();
  }
}
