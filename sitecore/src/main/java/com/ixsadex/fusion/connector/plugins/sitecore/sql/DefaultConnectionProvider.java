/*
 * Opens SQL Server JDBC connections to the Sitecore database, using the host, port, database name
 * and credentials from the Sitecore configuration properties.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.sql;

import com.ixsadex.fusion.connector.plugins.sitecore.config.SitecoreConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.inject.Inject;

public class DefaultConnectionProvider implements ConnectionProvider {

    private SitecoreConfig.Properties properties;

    @Inject
    public DefaultConnectionProvider(SitecoreConfig sitecoreConfig) {
        this.properties = sitecoreConfig.properties();
    }

    /**
     * Each call builds the URL and opens a new connection; nothing is kept here, so the caller
     * owns closing it.
     */
    @Override
    public Connection get() {
        String connectionUrl = String.format(
                "jdbc:sqlserver://%s:%d;databaseName=%s",
                properties.databaseProperties().sitecoreDatabaseHost(),
                properties.databaseProperties().sitecoreDatabasePort(),
                properties.databaseProperties().sitecoreDatabaseName()
        );

        try {
            // Loading the driver class registers it with DriverManager before the connection is
            // requested; both kinds of failure surface as an unchecked RuntimeException.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            return DriverManager.getConnection(
                    connectionUrl,
                    properties.databaseProperties().sitecoreDatabaseUsername(),
                    properties.databaseProperties().sitecoreDatabasePassword()
            );
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not find the SQL Server driver class on the classpath", e);
        }
    }

}
