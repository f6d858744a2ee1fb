package com.ixsadex.fusion.connector.component.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface RedirectConfig extends Model {
  @Property(title="Redirect Settings")
  Properties redirects();

  interface Properties extends Model {
    @Property
    @NumberSchema(defaultValue = 4, minimum = 0, maximum = 20)
    int maxRedirects();

    @Property
    @BooleanSchema(defaultValue = true)
    boolean enableRedirects();
  }
}
