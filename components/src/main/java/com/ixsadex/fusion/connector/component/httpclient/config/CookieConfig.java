package com.ixsadex.fusion.connector.component.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface CookieConfig extends Model {
  @Property(title="Cookie Settings")
  Properties cookies();

  interface Properties extends Model {
    @Property(title="Cookie Policy")
    @StringSchema(defaultValue="IGNORE", allowedValues={"DEFAULT", "IGNORE"})
    String policy();
  }

  enum Policies {
    DEFAULT, IGNORE
  }
}
