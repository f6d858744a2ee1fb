package com.ixsadex.fusion.connector.component.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface AuthScopeConfig extends Model {
  @Property(title="Auth scope settings")
  Properties authScopeConfig();

  interface Properties extends Model {
    @Property(title="Authentication Scheme",
        description="The type of HTTP authentication scheme.")
    @StringSchema(allowedValues={"basic","digest", "ntlm"})
    String scheme();

    @Property(title = "Host",
        description = "Host")
    @StringSchema()
    String host();

    @Property(title = "Port",
        description = "Port")
    @NumberSchema(defaultValue = -1d)
    Integer port();

    @Property(title = "Realm",
        description = "Realm")
    @StringSchema()
    String realm();
  }
}
