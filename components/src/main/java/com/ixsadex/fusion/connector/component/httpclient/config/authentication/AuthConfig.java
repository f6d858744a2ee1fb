package com.ixsadex.fusion.connector.component.httpclient.config.authentication;

import com.ixsadex.fusion.schema.Model;

/**
 * Marker for authentication configs. It declares no members of its own.
 */
public interface AuthConfig extends Model {
}
