// Stands in for the SQL Server JDBC driver: no SQL Server runs here, so each
// {@code jdbc:sqlserver://host:port;databaseName=name} connection is handed on to the H2 database (MS SQL Server
// mode) that the Sitecore stand-in serves over TCP at that host and port. The one T-SQL form H2 spells otherwise,
// a recursive common table expression, gets H2's {@code RECURSIVE} keyword.
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver {
    private static final Pattern URL = Pattern.compile("jdbc:sqlserver://([^:;]+):(\\d+);databaseName=([^;]*).*");

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            return null;
        }
        Connection h2 = new org.h2.Driver().connect(String.format("jdbc:h2:tcp://%s:%s/mem:%s;MODE=MSSQLServer;IFEXISTS=TRUE",
                m.group(1), m.group(2), m.group(3)), info);
        return (Connection) Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("prepareStatement")) {
                        args[0] = ((String) args[0]).replaceFirst("(?im)^\\s*WITH\\s", "WITH RECURSIVE ");
                    }
                    try {
                        return method.invoke(h2, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith("jdbc:sqlserver:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
