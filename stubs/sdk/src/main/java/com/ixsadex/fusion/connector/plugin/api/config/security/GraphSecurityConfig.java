// Stands in for the connector SDK: the mixin of a config whose access controls form a graph of users, groups and items.
package com.ixsadex.fusion.connector.plugin.api.config.security;

import com.ixsadex.fusion.schema.Model;

public interface GraphSecurityConfig extends Model {
}
