/*
 * Checked exception carrying only a message for export failures.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

public class LdapExporterException extends Exception {
    public LdapExporterException(String msg) {
        super(msg);
    }
}
