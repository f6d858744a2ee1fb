/*
 * Injectable source of JDBC Connection objects, obtained through Provider's get.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.sql;

import java.sql.Connection;

import javax.inject.Provider;

public interface ConnectionProvider extends Provider<Connection> {
}
